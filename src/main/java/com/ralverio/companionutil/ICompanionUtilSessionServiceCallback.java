package com.ralverio.companionutil;

/**
 * Receives the session service's results and notifications, by code.
 */
interface ICompanionUtilSessionServiceCallback {
	void onResultReady(int notifyCode, Object arg1);
}
