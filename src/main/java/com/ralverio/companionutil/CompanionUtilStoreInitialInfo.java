package com.ralverio.companionutil;

/**
 * Holds the initial information the application gave the library (client id and secret, server,
 * scope), which is set once.
 */
public class CompanionUtilStoreInitialInfo {
	private static CompanionUtilStoreInitialInfo instance = null;
	private CompanionUtilInitialInfo info = null;

	private CompanionUtilStoreInitialInfo() {
		super();
	}

	public static synchronized CompanionUtilStoreInitialInfo getInstance() {
		if (instance == null) {
			instance = new CompanionUtilStoreInitialInfo();
		}
		return instance;
	}

	protected synchronized void clear() {
		info = null;
	}

	protected synchronized boolean hasInitialData() {
		return info != null;
	}

	protected synchronized void setInitialInfo(CompanionUtilInitialInfo info) {
		this.info = info;
	}

	protected synchronized String getClientId() {
		return info.getClientId();
	}

	protected synchronized String getClientSecret() {
		return info.getClientSecret();
	}

	protected synchronized int getServer() {
		return info.getServer();
	}

	protected synchronized String getServerName() {
		return info.getServerName();
	}

	protected synchronized boolean getSigninType() {
		return info.getSigninType();
	}

	public synchronized String getScope() {
		return info.getScope();
	}
}
