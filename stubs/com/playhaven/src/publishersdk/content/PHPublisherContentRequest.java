/*
 * Stand-in for the PlayHaven SDK's content request (com.playhaven.src.publishersdk.content.
 * PHPublisherContentRequest), an ad service. The placements it has content for are the setting
 * "playhaven.placements" (a system property, comma-separated). Sending a request for one of them
 * shows its content and closes it SHOWN_MS later, calling the content delegate in that order; for
 * any other placement it calls the failure delegate.
 */
package com.playhaven.src.publishersdk.content;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.playhaven.src.common.PHAPIRequest;

import java.util.Arrays;
import java.util.Hashtable;

public class PHPublisherContentRequest extends PHAPIRequest {
	public static final long SHOWN_MS = 3000;

	public enum PHDismissType {
		CloseButton
	}

	public interface ContentDelegate extends PHAPIRequest.Delegate {
		void willGetContent(PHPublisherContentRequest request);

		void willDisplayContent(PHPublisherContentRequest request, PHContent content);

		void didDisplayContent(PHPublisherContentRequest request, PHContent content);

		void didDismissContent(PHPublisherContentRequest request, PHDismissType type);
	}

	public interface FailureDelegate {
		void didFail(PHPublisherContentRequest request, String error);

		void contentDidFail(PHPublisherContentRequest request, Exception e);
	}

	public interface RewardDelegate {
		void unlockedReward(PHPublisherContentRequest request, PHReward reward);
	}

	public interface PurchaseDelegate {
		void shouldMakePurchase(PHPublisherContentRequest request, PHPurchase purchase);
	}

	private final ContentDelegate mDelegate;
	private final String mPlacement;
	private final Hashtable<String, String> mParams = new Hashtable<String, String>();

	public PHPublisherContentRequest(Activity activity, ContentDelegate delegate, String placement) {
		mDelegate = delegate;
		mPlacement = placement;
	}

	public void preload() {
		mParams.put("preload", "1");
	}

	public Hashtable<String, String> getAdditionalParams(Context context) {
		return mParams;
	}

	@Override
	public void send() {
		if (!Arrays.asList(System.getProperty("playhaven.placements", "").split(",")).contains(mPlacement)) {
			if (mDelegate instanceof FailureDelegate) {
				((FailureDelegate) mDelegate).didFail(this, "no content for placement " + mPlacement);
			}
			return;
		}
		PHContent content = new PHContent();
		mDelegate.willGetContent(this);
		mDelegate.willDisplayContent(this, content);
		mDelegate.didDisplayContent(this, content);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				mDelegate.didDismissContent(PHPublisherContentRequest.this, PHDismissType.CloseButton);
			}
		}, SHOWN_MS);
	}
}
