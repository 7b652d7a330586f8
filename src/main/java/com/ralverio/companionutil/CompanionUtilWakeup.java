package com.ralverio.companionutil;

/**
 * Wakes a console in standby: sends it WAKEUP with the signed-in user's account id until stopped.
 */
final class CompanionUtilWakeup {
	private final LaunchSender mSender;

	CompanionUtilWakeup(String ipAddress, int port, String accountId) {
		mSender = new LaunchSender(ipAddress, port,
				"WAKEUP * HTTP/1.1\nclient-type:a\nauth-type:C\nuser-credential:" + accountId + "\n");
	}

	void startWakeup() {
		mSender.start();
	}

	void stopWakeup() {
		mSender.stop();
	}
}
