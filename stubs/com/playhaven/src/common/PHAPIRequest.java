/*
 * Stand-in for the PlayHaven SDK's request base (com.playhaven.src.common.PHAPIRequest), an ad
 * service: a request that is sent, and the delegate that hears how it went.
 */
package com.playhaven.src.common;

import org.json.JSONObject;

public abstract class PHAPIRequest {
	public interface Delegate {
		void requestSucceeded(PHAPIRequest request, JSONObject responseData);

		void requestFailed(PHAPIRequest request, Exception error);
	}

	public abstract void send();
}
