package com.ralverio.companionutil;

/**
 * An error answer of the account information server.
 */
public class CompanionUtilHttpResponseLoginException extends CompanionUtilHttpResponseException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilHttpResponseLoginException(int statusCode, int errorCode, String detailMessage) {
		super(statusCode, errorCode, detailMessage);
	}

	public CompanionUtilHttpResponseLoginException(int statusCode, String detailMessage) {
		super(statusCode, detailMessage);
	}
}
