/* Stand-in for the Facebook SDK 3 Graph error (com.facebook.FacebookRequestError): the error answer's body. */
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {
	private final JSONObject mBody;

	FacebookRequestError(JSONObject body) {
		mBody = body;
	}

	public JSONObject getRequestResultBody() {
		return mBody;
	}
}
