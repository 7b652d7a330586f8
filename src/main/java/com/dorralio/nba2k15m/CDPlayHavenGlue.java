/*
 * Wraps the PlayHaven SDK so game code can show SDK content tied to named events. initGlue sets
 * the static config and sends an open request, and onResume and onPause register and unregister
 * the activity with the session. checkForEvent works in two steps: the first check for an event
 * preloads a content request into requestMap, and a later check sends it once its additional
 * params mark it preloaded. While adDisplayed is true no new check starts anything; the delegate
 * callbacks clear it and forward each event to native code as a string.
 */
package com.dorralio.nba2k15m;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.common.PHSession;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.content.PHReward;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

import java.util.Hashtable;

import org.json.JSONObject;

public class CDPlayHavenGlue implements PHPublisherContentRequest.ContentDelegate, PHPublisherContentRequest.FailureDelegate, PHPublisherContentRequest.RewardDelegate, PHPublisherContentRequest.PurchaseDelegate {

	private static final String TAG = "CDPlayHavenGlue";
	private static final boolean DEBUG = false;
	
	private Activity activity;
	private boolean adDisplayed;
	private String currentEventName;
	private Hashtable<String, PHPublisherContentRequest> requestMap;
	/**
	 * Set only by the one-minute watchdog in checkForEvent; from then on every check returns false
	 * until onCreate resets it.
	 */
	private boolean playHavenBad;
	/**
	 * System.nanoTime() of the last send, or 0 once didDisplayContent reports the content on
	 * screen; a value of 0 turns the watchdog off.
	 */
	private long timeSinceSend;
	
	public CDPlayHavenGlue() {
		playHavenBad = false;
		timeSinceSend = 0;
	}
	
	public void onCreate(Activity me, Bundle bundle) {
		activity = me;
		adDisplayed = false;
		requestMap = new Hashtable<String, PHPublisherContentRequest>();
		playHavenBad = false;
		timeSinceSend = 0;
	}
	
	public void onResume() {
		PHSession.register(activity);
	}
	
	public void onPause() {
		PHSession.unregister(activity);
	}
	
	/**
	 * PHConfig fields are static, so the token and secret apply to every later request; they are
	 * set on the UI thread before the open request is built and sent there.
	 */
	public void initGlue(final String playHavenToken, final String playHavenSecret) {
		final String fplayHavenToken = playHavenToken;
		final String fplayHavenSecret = playHavenSecret;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PHConfig.token = fplayHavenToken;
				PHConfig.secret = fplayHavenSecret;
				PHPublisherOpenRequest request = new PHPublisherOpenRequest(activity);
				request.send();
			}
		});
	}

	/**
	 * Returns true only when this call sent a preloaded request for eventName; with fromTick true
	 * the call can send an existing preload but never starts a new one.
	 */
	public boolean checkForEvent(String eventName, boolean fromTick) {
		
		if(playHavenBad == true) return false;
		if(adDisplayed == true) {
			// A zero stamp means the content is already showing, so the watchdog is skipped and
			// the check waits for a dismiss or failure callback.
			if(timeSinceSend == 0) return false;
			long now = System.nanoTime();
			// Nanoseconds divided by 1e6 gives milliseconds, so 60000 is one minute: a send made
			// 61 seconds ago gives 61000 and trips the watchdog.
			double timeDiff = (double)(now - timeSinceSend) / 1e6;
			// give up on Play Haven if an ad was sent over a minute ago and never displayed
			if(timeDiff > 60000) {
				Log.e("DorraLio", "CDPlayHavenGlue: Play Haven not responding, disabling!");
				playHavenBad = true;
				adDisplayed = false;
			}
			return false;
		}
		
		boolean ret = false;
		boolean foundRequest = false;
		String feventName = eventName;
		
		//check local map
		if(requestMap.containsKey(eventName)) {
			//check the additional params
			boolean performSend = false;
			final PHPublisherContentRequest frequest = requestMap.get(eventName);
			synchronized(this) {
				
				if(frequest != null) {
					foundRequest = true;
					Hashtable<String, String> params = frequest.getAdditionalParams(activity);
					if(params != null) {
						// Only preload equal to "1" triggers a send; any other value leaves the
						// entry in the map, and because foundRequest is then true no new preload
						// is started either.
						String preload = params.get("preload");
						if(preload != null) {
							if(preload.equals("1")) {
								requestMap.remove(eventName);
								performSend = true;
							}
						}
					}
				}
			}
			
			if(performSend == true) {
				// Flag and stamp are set before posting the send, so the very next check already
				// blocks and the watchdog has a start time.
				adDisplayed = true;
				timeSinceSend = System.nanoTime();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						frequest.send();
					}
				});
				ret = true;
			}
		}
		
		// no request yet: preload one so a later check can send it
		if(foundRequest == false && fromTick == false) {
			// The request is created, preloaded and stored on the UI thread; until that Runnable
			// runs, checks for this event still see no map entry.
			final CDPlayHavenGlue fglue = this;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					PHPublisherContentRequest request = new PHPublisherContentRequest(activity, (PHPublisherContentRequest.ContentDelegate) fglue, feventName);
					request.preload();
					requestMap.put(feventName, request);
				}
			});
		}
		
		return ret;
	}
	
	public boolean isShowingAd() {
		return adDisplayed;
	}
	
	@Override
	public void requestSucceeded(PHAPIRequest request, JSONObject responseData) {
	}

	@Override
	public void requestFailed(PHAPIRequest request, Exception error) {
	}
	
	@Override
	public void willGetContent(PHPublisherContentRequest request) {
	}

	@Override
	public void willDisplayContent(PHPublisherContentRequest request,
			PHContent content) {
	}

	@Override
	public void didDisplayContent(PHPublisherContentRequest request,
			PHContent content) {
		// Zeroing the stamp once content is on screen keeps the watchdog from disabling the SDK
		// while the user is viewing it.
		CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_PLAYHAVEN_STRING, "didDisplayContent");
		timeSinceSend = 0;
	}

	@Override
	public void didDismissContent(PHPublisherContentRequest request,
			PHPublisherContentRequest.PHDismissType type) {
		// Clearing the flag lets the next checkForEvent send or preload again.
		adDisplayed = false;
		CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_PLAYHAVEN_STRING, "didDismissContent");
	}

	@Override
	public void didFail(PHPublisherContentRequest request, String error) {
		// A failure ends the cycle just like a dismiss, each reported to native code under its own
		// string.
		adDisplayed = false;
		CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_PLAYHAVEN_STRING, "didFail");
	}

	@Override
	public void contentDidFail(PHPublisherContentRequest request, Exception e) {
		adDisplayed = false;
		CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_PLAYHAVEN_STRING, "contentDidFail");
	}
	
	@Override
	public void shouldMakePurchase(PHPublisherContentRequest request,
			PHPurchase purchase) {
	}
	
	@Override
	public void unlockedReward(PHPublisherContentRequest request, PHReward reward) {
	}
	

	
}
