/*
 * Keeps a session alive by sending periodic client status packets and watching for server status
 * replies. Command 10 sends a status packet while enabled. Once more than statusTimeoutMillis (60
 * s) pass without a server status, it asks the sender to close the session. handlePacket resets
 * that clock on each server status packet.
 */
package com.ralverio.companionutil;

final public class ProcStatusHandler extends CompanionProcess {

	private long lastServerStatusTime = 0;
	private static int	statusIntervalSeconds = 10;
	private static int	statusTimeoutMillis = 60000;
	
	private static int	initialState	= -1;
	private static int	lastStatus;
	
	@Override
	final void handleCommand(int command, Object param) {
		switch(command) {
		case 0: // enable
			if (state == -1) {
				state = 0;
				CompanionUtilLogWriter.debug("ProcStatus STATE_COMMAND_ENABLE");
			}
			break;
		case -1: // disable
			state = -1;
			CompanionUtilLogWriter.debug("ProcStatus STATE_COMMAND_DISABLE");
			break;
		case 10: // periodic client status
			if(state == 0) {
				CompanionUtilLogWriter.debug("ProcStatus PacketClientStatus send");
				CompanionUtilPacketClientStatus packet = new CompanionUtilPacketClientStatus(0);
				sender.write(packet.getByte());
				// The first tick only starts the clock, so the timeout counts from the first tick
				// or from the latest server status. For example, a last server status at t and a
				// tick at t+61000 ms triggers the close.
				if (lastServerStatusTime == 0) {
					lastServerStatusTime = System.currentTimeMillis();
				} else {
					// no server status received within the timeout: close the session
					if ((System.currentTimeMillis() - lastServerStatusTime) > statusTimeoutMillis) {
						sender.onServerTimeout();
					}
				}
				
			}
			break;
		}
	}

	@Override
	final void handlePacket (CompanionUtilPacket packet) {
		switch(packet.getID()) {
		case CompanionUtilPacket.ID_SERVER_STATUS:
			CompanionUtilPacketServerStatus serverStatus = (CompanionUtilPacketServerStatus)packet;
			lastServerStatusTime = System.currentTimeMillis();
			CompanionUtilLogWriter.debug("procCommand recv, ID_SERVER_STATUS:" + serverStatus.getStatus() + ":" + lastServerStatusTime);
			
		}
	}
}
