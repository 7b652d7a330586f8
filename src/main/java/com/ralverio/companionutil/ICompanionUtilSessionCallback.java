package com.ralverio.companionutil;

/**
 * Receives what the console session reports: the answers to its requests, the console's status
 * packets, and the end of the connection.
 */
interface ICompanionUtilSessionCallback {
	void loginResultCallback(CompanionUtilPacketLoginResult packet);

	void logoutResultCallback(CompanionUtilPacketLogoutResult packet);

	void bootResultCallback(CompanionUtilPacketBootResult packet);

	void bootResult2Callback(CompanionUtilPacketBootResult2 packet);

	void oskStartResultCallback(CompanionUtilPacketOSKStartResult packet);

	void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings packet);

	void oskControlCallback(CompanionUtilPacketOSKControl packet);

	void standbyResultCallback(CompanionUtilPacketStandbyResult packet);

	void httpdStatusCallback(CompanionUtilPacketHttpdStatus packet);

	void screenStatusCallback(CompanionUtilPacketScreenStatus packet);

	void socketCloseCallback();

	CompanionUtilDebugSetting loadDebugSettings();
}
