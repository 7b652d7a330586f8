package com.ralverio.companionutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends a device discovery protocol request to a console every second until stopped: by default
 * LAUNCH, which asks the console to open its session port.
 */
final class LaunchSender {
	private static final int SEND_INTERVAL_MILLIS = 1000;
	private final String mAddress;
	private final int mPort;
	private final String mRequest;
	private volatile boolean mRunning = false;
	private Thread mThread;

	LaunchSender(String address, int port) {
		this(address, port, "LAUNCH * HTTP/1.1\n");
	}

	LaunchSender(String address, int port, String request) {
		mAddress = address;
		mPort = port;
		mRequest = request + "device-discovery-protocol-version:00020020\n";
	}

	synchronized void start() {
		if (mRunning) {
			return;
		}
		mRunning = true;
		mThread = new Thread("LaunchSender") {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					byte[] data = mRequest.getBytes("UTF-8");
					DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(mAddress), mPort);
					while (mRunning) {
						socket.send(packet);
						Thread.sleep(SEND_INTERVAL_MILLIS);
					}
				} catch (IOException e) {
					CompanionUtilLogWriter.warn("LaunchSender " + e);
					mRunning = false;
				} catch (InterruptedException e) {
					CompanionUtilLogWriter.debug("LaunchSender stopped");
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		};
		mThread.setDaemon(true);
		mThread.start();
	}

	synchronized void stop() {
		mRunning = false;
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}
}
