/*
 * Stand-in for the push service: Google Services Framework's GCM registration service together
 * with Google's GCM servers. A registration gets an id made for that app and sender, or the error
 * the servers give (INVALID_SENDER for a sender that is not a project number, SERVICE_NOT_AVAILABLE
 * without a network); an unregistration is confirmed. send() pushes a message to an app, as the
 * servers do for the app's own server.
 */
package com.google.android.gsf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String app = ((PendingIntent) intent.getParcelableExtra("app")).getCreatorPackage();
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app).addCategory(app);
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if ("com.google.android.c2dm.intent.UNREGISTER".equals(intent.getAction())) {
			answer.putExtra("unregistered", app);
		} else if (network == null || !network.isConnected()) {
			answer.putExtra("error", "SERVICE_NOT_AVAILABLE");
		} else if (intent.getStringExtra("sender") == null || !intent.getStringExtra("sender").matches("\\d+")) {
			answer.putExtra("error", "INVALID_SENDER");
		} else {
			answer.putExtra("registration_id", registrationId(app, intent.getStringExtra("sender")));
		}
		sendBroadcast(answer);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private static String registrationId(String app, String sender) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((app + ":" + sender).getBytes());
			return "APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Pushes a message (its data as extras) to an app. */
	public static void send(Context context, String app, Bundle data) {
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app).addCategory(app).putExtras(data));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
