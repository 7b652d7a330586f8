/*
 * Finds hosts on the local network by broadcasting a fixed UDP probe from one socket and turning
 * each text reply into a CompanionUtilServerData that is reported to a callback. startDiscovery
 * resolves a broadcast address, opens the socket and starts a send thread and a receive thread.
 * The two threads share that socket, the volatile stopped flag and two concurrent maps keyed by
 * host id. The receive thread adds or refreshes a host and its time-to-live, while the send thread
 * resends the probe about once a second, counts every time-to-live down and deletes hosts that
 * reach zero. setCallback must come before startDiscovery, because address resolution already
 * calls the callback; stopDiscovery closes the socket and joins both threads.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilDiscovery {

	//MODE
	static final int MODE_DISCOVERY = 0;
	static final int MODE_WAKEUP = 1;
	static final int MODE_LAUNCH = 2;

	//STATUS
	static final int STATUS_UNKNOWN = 0;
	static final int STATUS_RUNNING = 1;
	static final int STATUS_STANDBY = 2;

	/**
	 * Time-to-live counted in send-loop ticks; each tick is one send plus a SEND_INTERVAL_MILLIS
	 * sleep, so a host that stops replying is dropped after roughly ten seconds.
	 */
	private final static int SEARCH_TTL_DEFAULT = 10;// 10s
	/**
	 * Applied while searchMode is MODE_WAKEUP, so silent hosts stay listed far longer than in
	 * plain discovery.
	 */
	private final static int SEARCH_TTL_WAKEUP = 180;// 180s

	private ICompanionUtilDiscoveryCallback callback;

	private int searchMode;

	private final static int DEFAULT_RETRY_COUNT = 10;
	private final static int DISCOVERY_PORT = 987;
	/**
	 * Replies longer than this are truncated by DatagramSocket.receive, so later key lines in a
	 * long reply would be lost.
	 */
	private final static int PACKET_BUFFER_SIZE = 1024;
	private final static int SEND_INTERVAL_MILLIS = 1000;

	/**
	 * Read by both worker threads without locking; stopDiscovery sets it before closing the
	 * socket, so the loops see it once their blocking call fails.
	 */
	private volatile boolean stopped = false;

	/**
	 * Non-null exactly while discovery is running; isDiscovery and the double-start check in
	 * startDiscovery rely on this.
	 */
	private DatagramSocket socket = null;
	private UdpReceiveThread receiveThread = null;
	private UdpSendThread sendThread = null;

	private boolean isEmulator = false;

	private String filter = null;

	private InetAddress broadcastAddress = null;


	/**
	 * Private copy of the list given to startDiscovery, matched against each reply's running title
	 * id; null means no matching.
	 */
	private List<String> targetHosts = null;

	/**
	 * Holds one entry per host in serversById; the receive thread resets the value on every reply
	 * and the send thread decrements it.
	 */
	private ConcurrentHashMap<String, Integer> ttlByHostId = new ConcurrentHashMap<String, Integer>();
	private ConcurrentHashMap<String, CompanionUtilServerData> serversById = new ConcurrentHashMap<String, CompanionUtilServerData>();

	private String broadcastAddressText;

	/**
	 * Start of the current search; in wake-up mode, standby hosts are re-reported once 30 seconds
	 * have passed since this time.
	 */
	private long lastSearchTime = 0;

	CompanionUtilDiscovery(boolean bIsEmulator, String strBroadcastAddress) {
		isEmulator = bIsEmulator;
		broadcastAddressText = strBroadcastAddress;
		CompanionUtilLogWriter.verbose("######### isEmulator " + bIsEmulator);
		CompanionUtilLogWriter.verbose("######### broadcastAddress " + strBroadcastAddress);
	}

	/**
	 * Loops on the shared socket until stopped is set, parsing each reply and adding the host or
	 * updating it through the callback.
	 */
	final class UdpReceiveThread extends Thread {
		private CompanionUtilDiscovery owner;

		private UdpReceiveThread() {
			owner = CompanionUtilDiscovery.this;
		}
		@Override
		public final void run() {
			byte[] buffer = new byte[PACKET_BUFFER_SIZE];
			DatagramPacket packet = new DatagramPacket(buffer, PACKET_BUFFER_SIZE);
			while(owner.stopped == false){
				try{
					// setData also resets the packet length to the full buffer, so a short earlier
					// reply does not cap the size of the next one.
					packet.setData(buffer);
					// Blocks for at most the 2000 ms timeout set in startDiscovery; the timeout
					// exception is caught below, so stopped is re-checked at least every two
					// seconds.
					owner.socket.receive(packet);
					// Hex dump of the raw reply, eight bytes per row, only at verbose level 2.
					if(CompanionLogger.getInstance().isVerbose(2) == true){
						byte[] recvdata;
						int packetLength = 0;
						recvdata = packet.getData();
						packetLength = packet.getLength();
						CompanionUtilLogWriter.verbose("packetLength:" + packetLength);
						for (int index = 0; index < packetLength; index++) {
							System.out.print(String.format("%02x ", recvdata[index]));
							if (index % 8 == 7)
							{
								CompanionUtilLogWriter.verbose("");
							}
						}
						CompanionUtilLogWriter.verbose("");
						CompanionUtilLogWriter.verbose("----------------------------");
					}
					long time = System.currentTimeMillis();
					String peerAddress = packet.getAddress().getHostAddress();
					String res = new String(packet.getData(), 0,packet.getLength());
					CompanionUtilLogWriter.verbose(res);

					// Each value is the text after its key up to the line end, taken verbatim; a
					// missing key yields null.
					String name   = owner.searchItem(res,"host-name:");
					String id	  = owner.searchItem(res,"host-id:");
					String port   = owner.searchItem(res,"host-request-port:");
					String runningApp = owner.searchItem(res,"running-app-name:");
					String runningAppTitleId = owner.searchItem(res,"running-app-titleid:");
					// Example: a reply with running-app-titleid ABCD12345 matches a target entry
					// ABCD12345_00, which is then stored as the connectable title id.
					String connectableTitleId = owner.findTargetHost(runningAppTitleId);
					// A reply without a numeric host-request-port throws NumberFormatException
					// here, and the catch below drops the packet.
					int intPort   = Integer.parseInt(port);
					int status	  = owner.getStatus(res);

					CompanionUtilServerData data;

					// filter
					if (null != filter && null != name && name.contains(filter) == false) {
						CompanionUtilLogWriter.debug("ignore:" + name);
						continue;
					}

					// A first reply from an id is reported to the callback before its time-to-live
					// and data are stored.
					if (serversById.containsKey(id) == false) {
						data = new CompanionUtilServerData(id, name, peerAddress, intPort, status);
						data.setRunningAppName(runningApp);
						data.setConnectableGameNpTitleId(connectableTitleId);
						owner.callback.addServer(data);
						owner.putTtl(id, new Integer(owner.getSearchTtl()));
						owner.putServer(id, data);
					} else {
						// Any reply from a known host restores its full time-to-live for the
						// current mode, which postpones deletion by the send thread.
						ttlByHostId.put(id, new Integer(owner.getSearchTtl()));
						data = serversById.get(id);
						String oldRunningApp = data.getRunningAppName();
						String oldConnectableTitleId = data.getConnectableGameNpTitleId();
						data.setRunningAppName(runningApp);
						data.setConnectableGameNpTitleId(connectableTitleId);
						boolean change = false;
						// At most one changeServer per reply: a status change is checked first,
						// then the running app name, then the title id, with null and non-null
						// counted as different.
						if (data.getStatus() != status) {
							data.setStatus(status);
							change = true;
						} else if ((oldRunningApp != null && runningApp != null && oldRunningApp.equals(runningApp) == false) ||
								   (oldRunningApp != null && runningApp == null) ||
								   (oldRunningApp == null && runningApp != null)) {
							change = true;
						} else if ((oldConnectableTitleId != null && connectableTitleId != null && oldConnectableTitleId.equals(connectableTitleId) == false) ||
								   (oldConnectableTitleId != null && connectableTitleId == null) ||
								   (oldConnectableTitleId == null && connectableTitleId != null)) {
							 change = true;
						}
						else if (data.getStatus() == STATUS_STANDBY &&
								   owner.searchMode == MODE_WAKEUP &&
								   time - owner.lastSearchTime >= 30 * 1000) {
							change = true;
						}
						if (change) {
							owner.callback.changeServer(data);
						}
					}
				} catch (Exception e ) {
					CompanionUtilLogWriter.debug("UdpRecieveThread Exception["+String.valueOf(e.getClass())+"]");
				}
			}
		}
	}

	/**
	 * Sends the probe once per interval and ages the hosts until stopped is set or sleep is
	 * interrupted.
	 */
	final class UdpSendThread extends Thread {
		private CompanionUtilDiscovery owner;

		private UdpSendThread() {
			owner = CompanionUtilDiscovery.this;
		}

		@Override
		public final void run() {
			try {
				byte[] data = {
					0x53,0x52,0x43,0x48,0x20,0x2a,0x20,0x48,
					0x54,0x54,0x50,0x2f,0x31,0x2e,0x31,0x0a,
					0x64,0x65,0x76,0x69,0x63,0x65,0x2d,0x64,
					0x69,0x73,0x63,0x6f,0x76,0x65,0x72,0x79,
					0x2d,0x70,0x72,0x6f,0x74,0x6f,0x63,0x6f,
					0x6c,0x2d,0x76,0x65,0x72,0x73,0x69,0x6f,
					0x6e,0x3a,0x30,0x30,0x30,0x32,0x30,0x30,
					0x32,0x30,0x0a
				};
				CompanionUtilLogWriter.debug("UDP Broadcast = " + owner.broadcastAddress.getHostAddress());
				// Built once and resent unchanged to the resolved broadcast address on every tick.
				DatagramPacket packet = new DatagramPacket(data, data.length,owner.broadcastAddress,DISCOVERY_PORT);
				while(true) {
					if (owner.stopped == true) {
						break;
					}
					try {
						owner.socket.send(packet);
						CompanionUtilLogWriter.debug("Send " + "Search");
					} catch (IOException e) {
						// Not sent this time (no network for now): the next interval tries again, and hosts still expire.
					}
					// stopDiscovery interrupts this sleep; the InterruptedException reaches the
					// outer catch and ends the thread.
					sleep(SEND_INTERVAL_MILLIS);
					// Ids to delete are collected first and removed after the loop. Example: a
					// host at 1 drops to 0 on this tick and is deleted, while one at 10 is stored
					// back as 9.
					ArrayList<String> del = new ArrayList<String>();
					for(Map.Entry<String, Integer> m:ttlByHostId.entrySet()){
						int ttl = m.getValue();
						ttl--;
						if (ttl <= 0) {
							del.add(m.getKey());
						}
						else {
							ttlByHostId.put(m.getKey(),new Integer(ttl));
						}
					}
					for(String id : del)
					{
						// The callback receives the host's data before the host is removed from
						// both maps.
						owner.callback.deleteServer(serversById.get(id));
						ttlByHostId.remove(id);
						serversById.remove(id);
						CompanionUtilLogWriter.verbose("UdpSendThread del["+id+"]");
					}
				}
			} catch (Exception e ) {
				CompanionUtilLogWriter.debug("UdpSendThread Exception["+String.valueOf(e.getClass())+"]");
			}
		}
	}

	private void putServer(String key, CompanionUtilServerData value) {
		serversById.put(key, value);
	}

	private void putTtl(String key, Integer value) {
		ttlByHostId.put(key, value);
	}

	/**
	 * Modes other than discovery and wake-up, such as MODE_LAUNCH, fall back to the default
	 * time-to-live.
	 */
	private int getSearchTtl() {
		int ttl = SEARCH_TTL_DEFAULT;
		switch (searchMode) {
		case MODE_DISCOVERY:
			ttl = SEARCH_TTL_DEFAULT; //10s
			break;
		case MODE_WAKEUP:
			ttl = SEARCH_TTL_WAKEUP; //180s
			break;
		default:
			break;
		}
		return ttl;
	}

	/**
	 * Picks the broadcast address of the interface whose IPv4 address equals the Wi-Fi address
	 * from the callback, or of any non-loopback IPv4 interface if that address is null; later
	 * matches overwrite earlier ones. Returns false if nothing was found or a name lookup failed.
	 */
	private boolean resolveBroadcastAddress() {

		CompanionUtilLogWriter.verbose("---getBroadCastAddress start----------------------");
		try {
			// Android Issue 34022 Androidのバグ対応
			String wifiIpAddress = callback.getWifiIpAddress();
			String wifiBroadcastAddress = null;

			if ( wifiIpAddress != null && wifiIpAddress.contains(",")) {
				String [] wifiAddrs = wifiIpAddress.split(",");
				wifiIpAddress = wifiAddrs[0];
				wifiBroadcastAddress = wifiAddrs[1];
			}

			CompanionUtilLogWriter.debug("wifiIpAddress = " + wifiIpAddress + ", wifiBroadcast=" + wifiBroadcastAddress);

			Enumeration<NetworkInterface> interfaces = null;

			broadcastAddress = null;
			try {
				interfaces = NetworkInterface.getNetworkInterfaces();
			} catch (SocketException e) {
				// Android Issue 34022
				if(wifiBroadcastAddress != null) {
					CompanionUtilLogWriter.info("Android Issue 34022, use wifiBroadCastAddress");
					broadcastAddress = InetAddress.getByName(wifiBroadcastAddress);
				} else {
					CompanionUtilLogWriter.error("Android Issue 34022, No wifiBroadCastAddress");
				}
			}

			if(interfaces != null) {
				while (interfaces.hasMoreElements()) {
					NetworkInterface ninterface = interfaces.nextElement();
					Enumeration<InetAddress> addresses = ninterface
							.getInetAddresses();

					InetAddress i = null;

					List<InterfaceAddress> infs = ninterface.getInterfaceAddresses();

					// Only the last non-null broadcast address among the interface's addresses is
					// kept.
					for (int index = 0; index < infs.size(); index++) {
						if(infs.get(index).getBroadcast() != null) {
							i = infs.get(index).getBroadcast();
						}
					}

					// Interfaces without a broadcast address, such as loopback, cannot carry the
					// probe and are skipped.
					if(i == null) {
						CompanionUtilLogWriter.debug(
								ninterface.getDisplayName()
								+ " Broadcast:" + "null");
						continue;
					}

					while (addresses.hasMoreElements()) {
						InetAddress ip = addresses.nextElement();
						if (ip instanceof Inet4Address) {
							String addr = ip.getHostAddress();

							CompanionUtilLogWriter.verbose(
									ninterface.getDisplayName()
									+ " Broadcast:" + i.getHostAddress() + " addr:"+addr);

							if("127.0.0.1".equals(addr)){
								// local host skip.
							}else if(null != wifiIpAddress && false == wifiIpAddress.equals(addr)){
								// Other ip skip.
							}else{
								broadcastAddress = i;
							}
						}
					}
				}
			}

			// On an emulator, a non-empty configured address replaces whatever the interface scan
			// chose.
			if (isEmulator == true && broadcastAddressText.equals("") == false) {
				broadcastAddress = InetAddress.getByName(broadcastAddressText);
			}

			if (broadcastAddress == null) {
				CompanionUtilLogWriter.error("Can not find BroadCastAddress");
				return false;
			}

		} catch (UnknownHostException e) {
			CompanionUtilLogWriter.error("UnknownHostException : BroadCastAddress getByName");
			return false;
		}

		CompanionUtilLogWriter
				.verbose("---getBroadCastAddress end------------------------");
		return true;
	}

	/**
	 * Returns the target entry equal to the title id plus the suffix _00, or null if there are no
	 * targets, no title id or no match.
	 */
	private String findTargetHost(String titleId) {
		if (null == targetHosts || null == titleId) {
			return null;
		}
		for (int i = 0; i < targetHosts.size(); i++) {
			String jsTitleId = targetHosts.get(i);
			if (jsTitleId.equals(titleId + "_00")) {
				return jsTitleId;
			}
		}
		return null;
	}

	/**
	 * Returns the text after the first occurrence of target, up to the first newline, or up to the
	 * first carriage return if one follows. For example, "host-name:PC\r\n" yields "PC". Returns
	 * null if the key is missing or no line end follows it.
	 */
	String searchItem(String search, String target) {
		String result = null;
		if (search.contains(target)) {
			String work = search.substring(search.indexOf(target)
					+ target.length());
			if (work.indexOf('\n') >= 0)
				result = work.substring(0, work.indexOf('\n'));
			if (work.indexOf('\r') >= 0)
				result = work.substring(0, work.indexOf('\r'));
		}
		return result;
	}

	void setCallback(ICompanionUtilDiscoveryCallback icompanionUtilDiscoveryCallback) {
		this.callback = icompanionUtilDiscoveryCallback;
	}

	void setFilter(String filter) {
		// An empty filter is stored as null, so no hosts are filtered out.
		if (null == filter || filter.isEmpty()) {
			this.filter = null;
		} else {
			this.filter = filter;
		}
	}

	/**
	 * Resets every stored time-to-live to the new mode's value, so switching to wake-up at once
	 * extends all listed hosts to the longer window and restarts the 30-second standby timer.
	 */
	void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
		for(Map.Entry<String, Integer> m:ttlByHostId.entrySet()){
			ttlByHostId.put(m.getKey(),new Integer(getSearchTtl()));
		}
		if (this.searchMode == MODE_WAKEUP) {
			lastSearchTime = System.currentTimeMillis();
		}
	}

	synchronized boolean isDiscovery() {
		return (null != socket);
	}

	// return false : error
	synchronized boolean startDiscovery() {
		return startDiscovery(null);
	}

	/**
	 * The order matters: it refuses a second start, resolves the address, clears the host tables
	 * and resets the mode to discovery, then opens the socket, copies the targets and starts both
	 * threads. It returns false on any failure, leaving socket null.
	 */
	synchronized boolean startDiscovery(List<String> targets) {
		CompanionUtilLogWriter.debug("startDiscovery called");
		if (socket != null) {
			CompanionUtilLogWriter.error("startDiscovery called twice");
			return false;
		}
		if (resolveBroadcastAddress() == false) {
			CompanionUtilLogWriter.warn("Can not get BroadCastAddress");
			return false;
		}
		lastSearchTime = System.currentTimeMillis();
		ttlByHostId.clear();
		serversById.clear();
		searchMode = MODE_DISCOVERY;
		try {
			socket = new DatagramSocket();
			// The two-second receive timeout keeps the receive thread from blocking forever, so it
			// can notice stopped.
			socket.setSoTimeout(2000);
			socket.setBroadcast(true);
		} catch (SocketException e) {
			CompanionUtilLogWriter.error("startDiscovery Exception["+String.valueOf(e.getClass())+"]");
			socket = null;
			return false;
		}

		targetHosts = null;
		if (targets != null) {
			targetHosts = new ArrayList<String>(targets);
		}

		sendThread = new UdpSendThread();
		receiveThread = new UdpReceiveThread();

		// After a previous stop this flag is still true, so it must be cleared before the threads
		// start, or they would exit at once.
		stopped = false;
		sendThread.start();
		receiveThread.start();
		return true;
	}

	/**
	 * Sets stopped, interrupts both threads and closes the socket to unblock receive, then waits
	 * for both threads to end; a second call returns at once.
	 */
	synchronized void stopDiscovery() {
		CompanionUtilLogWriter.debug("stopDiscovery called");
		if (stopped == true) {
			CompanionUtilLogWriter.debug("stopDiscovery called twice (but no problem)");
			return;
		}

		stopped = true;

		if (sendThread != null) {
			sendThread.interrupt();
		}
		if (receiveThread != null) {
			receiveThread.interrupt();
		}
		if (socket != null) {
			socket.close();
		}
		try {
			if (sendThread != null) {
				sendThread.join();
			}
			if (receiveThread != null) {
				receiveThread.join();
			}
		} catch (InterruptedException e) {
			;
		}
		// Cleared only after both threads have ended, so isDiscovery stays true until the threads
		// are gone.
		socket = null;
	}

	/**
	 * Reads the text after HTTP/1.1 up to the line end. Containing 200 gives STATUS_RUNNING;
	 * otherwise 620 gives STATUS_STANDBY, OK gives STATUS_RUNNING, and anything else gives
	 * STATUS_UNKNOWN.
	 */
	int getStatus(String data) {
		int st = STATUS_RUNNING;
		String result = searchItem(data, "HTTP/1.1").trim();

		if (false == result.contains("200")) {
			if (result.contains("620")) {
				st = STATUS_STANDBY;
			} else if (false == result.contains("OK")) {
				st = STATUS_UNKNOWN;
			}
		}
		return st;
	}
}
