package com.ralverio.companionutil;

/**
 * Holds the console's last screen status (remote control and on-screen keyboard availability).
 */
public class CompanionUtilStoreScreenStatus {
	private static CompanionUtilStoreScreenStatus instance = null;
	private int status = 0;

	private CompanionUtilStoreScreenStatus() {
		super();
	}

	public static synchronized CompanionUtilStoreScreenStatus getInstance() {
		if (instance == null) {
			instance = new CompanionUtilStoreScreenStatus();
		}
		return instance;
	}

	protected synchronized void clear() {
		status = 0;
	}

	protected synchronized void setStatus(int status) {
		this.status = status;
	}

	public synchronized int getStatus() {
		return status;
	}
}
