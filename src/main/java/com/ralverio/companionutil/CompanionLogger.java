package com.ralverio.companionutil;

/**
 * Holds the library's logging level: the higher the level, the more detail is logged.
 */
final class CompanionLogger {
	private static final CompanionLogger INSTANCE = new CompanionLogger();
	private volatile int mLevel = 0;

	private CompanionLogger() {
	}

	static CompanionLogger getInstance() {
		return INSTANCE;
	}

	void setLevel(int level) {
		mLevel = level;
	}

	/** Whether detail of the given level is to be logged. */
	boolean isVerbose(int level) {
		return level <= mLevel;
	}
}
