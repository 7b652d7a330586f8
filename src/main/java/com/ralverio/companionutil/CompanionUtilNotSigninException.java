package com.ralverio.companionutil;

/**
 * Thrown when a call needs a signed-in user and there is none.
 */
public class CompanionUtilNotSigninException extends CompanionUtilException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilNotSigninException(String detailMessage) {
		super(detailMessage);
	}
}
