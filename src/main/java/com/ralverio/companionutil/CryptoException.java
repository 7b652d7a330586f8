package com.ralverio.companionutil;

/**
 * Thrown when the session's packets cannot be encrypted or decrypted.
 */
class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	CryptoException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
