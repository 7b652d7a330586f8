package com.ralverio.companionutil;

/**
 * The session service as its clients in this process see it: commands by number, and callbacks
 * for what the console and discovery report.
 */
interface ICompanionUtilSessionService {
	void registerCallback(ICompanionUtilSessionServiceCallback callback);

	void unregisterCallback(ICompanionUtilSessionServiceCallback callback);

	/** Runs a service command; returns its result data (never null unless the command has none). */
	String[] serviceCommand(int command, Object dataObject);
}
