/*
 * Stand-in for the Facebook SDK 3 web dialog (com.facebook.widget.WebDialog), a sign-in service's
 * page. It shows the request's message with Send (android.R.id.button1) and Cancel
 * (android.R.id.button2): Send completes with a new request id for an open session, or with an
 * error without one; Cancel, or backing out, completes as cancelled.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	private static int sRequests = 0;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context mContext;
		private final Session mSession;
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			mContext = context;
			mSession = session;
			mParameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	private WebDialog(final Builder builder) {
		super(builder.mContext);
		LinearLayout layout = new LinearLayout(builder.mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(builder.mContext);
		message.setText(builder.mParameters.getString("message"));
		layout.addView(message);
		Button send = new Button(builder.mContext);
		send.setId(android.R.id.button1);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setOnCancelListener(null);
				dismiss();
				if (builder.mSession == null || !builder.mSession.isOpened()) {
					builder.mListener.onComplete(null, new FacebookException("Attempted to use a session that was not open."));
					return;
				}
				Bundle values = new Bundle();
				values.putString("request", String.valueOf(1000 + ++sRequests));
				values.putString("to[0]", builder.mParameters.getString("to"));
				builder.mListener.onComplete(values, null);
			}
		});
		layout.addView(send);
		Button cancel = new Button(builder.mContext);
		cancel.setId(android.R.id.button2);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				builder.mListener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog."));
			}
		});
	}
}
