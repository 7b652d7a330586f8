package com.ralverio.companionutil;

/**
 * An error answer of the sign-in (OAuth token) server.
 */
public class CompanionUtilHttpResponseSigninException extends CompanionUtilHttpResponseException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilHttpResponseSigninException(int statusCode, int errorCode, String detailMessage) {
		super(statusCode, errorCode, detailMessage);
	}

	public CompanionUtilHttpResponseSigninException(int statusCode, String detailMessage) {
		super(statusCode, detailMessage);
	}
}
