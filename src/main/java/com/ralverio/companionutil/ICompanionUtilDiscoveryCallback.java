package com.ralverio.companionutil;

/**
 * Receives the consoles that discovery finds, loses and sees change, and gives it the Wi-Fi
 * address ("ip,broadcast") to search from.
 */
interface ICompanionUtilDiscoveryCallback {
	void addServer(CompanionUtilServerData serverData);

	void deleteServer(CompanionUtilServerData serverData);

	void changeServer(CompanionUtilServerData serverData);

	String getWifiIpAddress();
}
