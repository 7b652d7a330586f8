package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * Starts a game on the console (BootRequest, or BootRequest2 which can close what is in the way),
 * cancels the console's confirmation dialog, and reports the results.
 */
final class BootProcess extends CompanionProcess {
	@Override
	@SuppressWarnings("unchecked")
	void handleCommand(int command, Object param) {
		if (handleStateCommand(command) || state == -1) {
			return;
		}
		switch (command) {
		case 10: // boot one of the titles
			try {
				send(new CompanionUtilPacketBootRequest((ArrayList<String>) param));
			} catch (CompanionUtilPacketCreateException e) {
				callback.bootResultCallback(new CompanionUtilPacketBootResult(CompanionUtilPacket.OCCP_INVALID_PARAMETER));
			}
			break;
		case 11: // boot with BootRequest2
			send((CompanionUtilPacketBootRequest2) param);
			break;
		case 13: // cancel the console's boot dialog
			send((CompanionUtilPacketBootDialogCancel2) param);
			break;
		default: // 12: reset, nothing is waiting for the console
			break;
		}
	}

	@Override
	void handlePacket(CompanionUtilPacket packet) {
		switch (packet.getID()) {
		case CompanionUtilPacket.ID_BOOT_RESULT:
			callback.bootResultCallback((CompanionUtilPacketBootResult) packet);
			break;
		case CompanionUtilPacket.ID_BOOT_RESULT2:
			callback.bootResult2Callback((CompanionUtilPacketBootResult2) packet);
			break;
		default:
			break;
		}
	}
}
