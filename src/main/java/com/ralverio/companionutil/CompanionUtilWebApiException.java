package com.ralverio.companionutil;

/**
 * An error answer of a PSN web API; a rate-limited answer says when the next request may be made.
 */
public class CompanionUtilWebApiException extends CompanionUtilHttpResponseException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilWebApiException(String detailMessage, int statusCode) {
		super(statusCode, detailMessage);
	}

	public CompanionUtilWebApiException(String detailMessage, int statusCode, String nextAvailable) {
		super(statusCode, detailMessage + " (next available: " + nextAvailable + ")");
	}

	public CompanionUtilWebApiException(String detailMessage, int statusCode, int errorCode, String summaryMessage,
			String nextAvailable) {
		super(statusCode, errorCode, detailMessage + ": " + summaryMessage + " (next available: " + nextAvailable + ")");
	}
}
