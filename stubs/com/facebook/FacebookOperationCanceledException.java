/* Stand-in for the Facebook SDK 3 cancel error (com.facebook.FacebookOperationCanceledException). */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
