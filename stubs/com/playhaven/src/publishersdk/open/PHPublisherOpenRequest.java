/*
 * Stand-in for the PlayHaven SDK's open request (com.playhaven.src.publishersdk.open.
 * PHPublisherOpenRequest), an ad service. Sending it opens the game's session with the configured
 * token, which it logs (tag "PlayHaven").
 */
package com.playhaven.src.publishersdk.open;

import android.app.Activity;
import android.util.Log;

import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConfig;

public class PHPublisherOpenRequest extends PHAPIRequest {
	public PHPublisherOpenRequest(Activity activity) {
	}

	@Override
	public void send() {
		Log.i("PlayHaven", "open token=" + PHConfig.token);
	}
}
