package com.ralverio.companionutil;

/**
 * Thrown when a packet cannot be built or read.
 */
public class CompanionUtilPacketCreateException extends Exception {
	private static final long serialVersionUID = 1L;

	public CompanionUtilPacketCreateException(String detailMessage) {
		super(detailMessage);
	}
}
