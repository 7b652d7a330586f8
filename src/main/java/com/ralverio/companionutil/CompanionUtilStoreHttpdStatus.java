package com.ralverio.companionutil;

/**
 * Holds what the console last reported of its built-in HTTP server and its settings.
 */
public class CompanionUtilStoreHttpdStatus {
	private static CompanionUtilStoreHttpdStatus instance = null;
	private int status;
	private int port;
	private int orientation;
	private boolean supportHostInfomation;
	private int language;
	private int dateFormat;
	private int timeFormat;
	private int timeZone;
	private int summertime;

	private CompanionUtilStoreHttpdStatus() {
		super();
	}

	public static synchronized CompanionUtilStoreHttpdStatus getInstance() {
		if (instance == null) {
			instance = new CompanionUtilStoreHttpdStatus();
		}
		return instance;
	}

	protected synchronized void clear() {
		status = 0;
		port = 0;
		orientation = 0;
		supportHostInfomation = false;
		language = 0;
		dateFormat = 0;
		timeFormat = 0;
		timeZone = 0;
		summertime = 0;
	}

	protected synchronized void setStatus(int status) {
		this.status = status;
	}

	protected synchronized void setPort(int port) {
		this.port = port;
	}

	protected synchronized void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	protected synchronized void setSupportHostInfomation(boolean supportHostInfomation) {
		this.supportHostInfomation = supportHostInfomation;
	}

	protected synchronized void setLanguage(int language) {
		this.language = language;
	}

	protected synchronized void setDateFormat(int dateFormat) {
		this.dateFormat = dateFormat;
	}

	protected synchronized void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}

	protected synchronized void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
	}

	protected synchronized void setSummertime(int summertime) {
		this.summertime = summertime;
	}

	public synchronized int getStatus() {
		return status;
	}
}
