/*
 * Unchecked exception carrying an integer error code next to its message; getError returns the
 * code it was constructed with.
 */
package com.ralverio.companionutil;

public class CompanionUtilDiscoveryException extends RuntimeException {
	private static final long serialVersionUID = 4222532350328211595L;

	public static final int ERROR_ALREADY_RUNNING = 1;

	public CompanionUtilDiscoveryException(String message,int error) {
		super(message);
		_error = error;
	}

	public int getError() {
		return _error;
	}

	private int _error = 0;
}
