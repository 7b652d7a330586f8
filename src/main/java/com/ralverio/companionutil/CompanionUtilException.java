package com.ralverio.companionutil;

/**
 * Thrown when the library is used in a state that does not allow the call, such as without a
 * bound service.
 */
public class CompanionUtilException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilException(String detailMessage) {
		super(detailMessage);
	}
}
