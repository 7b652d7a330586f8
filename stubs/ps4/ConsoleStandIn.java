/*
 * Stand-in for a PlayStation 4 console (a device), run on this machine for the companion library.
 * It answers discovery on UDP port 987 (SRCH, and WAKEUP from a registered account; LAUNCH is
 * noted) with its name, id, session port, status (200 running, 620 standby) and running title,
 * and serves the session on a TCP port of its own:
 *  - hello (both sides send a 16-byte seed; the session keys are SHA-256 of direction and both
 *    seeds, the way the library's LoginHandler makes them), then AES/CTR both ways;
 *  - login: an account it does not know must bring the PIN the console was given (20 PIN needed,
 *    23 wrong PIN), which registers it; then the pass code if it has one (22 needed, 24 wrong);
 *    on success it sends its
 *    HTTP server status (not permitted: it runs none) and its screen status;
 *  - boot (BootRequest2): starts the first requested title it has installed (12 if none); while
 *    other applications run it answers 31 with their names and a dialog id, and a second request
 *    with that dialog id closes them; BootDialogCancel2 cancels the dialog;
 *  - standby (answers, goes to standby and drops the session a second later), logout, ServerStatus for each ClientStatus
 *    (unless silenced), the on-screen keyboard (start, text changes, return/close) and the remote
 *    control status.
 * What it was sent is kept in events() for a run to print or check.
 */
package ps4;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ConsoleStandIn implements Closeable {
	public static final int DISCOVERY_PORT = 987;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int HELLO_ID = 0x6f636370;
	/** How long the console takes to go to standby and drop the session after answering. */
	private static final int STANDBY_DELAY_MILLIS = 1000;

	private final String mName;
	private final String mHostId;
	private final String mPin;
	private final String mPassCode;
	private final Map<String, String> mInstalled = new LinkedHashMap<String, String>();
	private final Set<String> mAccounts = new HashSet<String>();
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mOthersRunning = new ArrayList<String>();
	private volatile String mRunningId;
	private volatile boolean mStandby;
	private volatile boolean mSilent;
	private int mDialogId;
	private final StringBuilder mOskText = new StringBuilder();
	private DatagramSocket mUdp;
	private ServerSocket mTcp;
	private final List<Socket> mSessions = Collections.synchronizedList(new ArrayList<Socket>());

	/** A console with its name, the PIN that registers a phone, and a pass code ("" for none). */
	public ConsoleStandIn(String name, String pin, String passCode) {
		mName = name;
		mPin = pin;
		mPassCode = passCode;
		mHostId = String.format("%012X", name.hashCode() & 0xffffffffL);
	}

	/** Installs a game the console can start. */
	public synchronized void install(String titleId, String titleName) {
		mInstalled.put(titleId, titleName);
	}

	/** Registers a phone's account, as a PIN login did before. */
	public synchronized void register(String accountId) {
		mAccounts.add(accountId);
	}

	/** Runs an installed game, as if the user had started it on the console. */
	public synchronized void run(String titleId) {
		mRunningId = titleId;
	}

	/** Other applications that are running and must be closed before a game can start. */
	public synchronized void runOthers(String... names) {
		mOthersRunning.clear();
		mOthersRunning.addAll(Arrays.asList(names));
	}

	public void setStandby(boolean standby) {
		mStandby = standby;
	}

	/** Stops (or resumes) answering the phone's keep-alive. */
	public void setSilent(boolean silent) {
		mSilent = silent;
	}

	public List<String> events() {
		synchronized (mEvents) {
			return new ArrayList<String>(mEvents);
		}
	}

	/** The TCP port of the console's session. */
	public int sessionPort() {
		return mTcp.getLocalPort();
	}

	public synchronized String oskText() {
		return mOskText.toString();
	}

	public void start() throws IOException {
		mTcp = new ServerSocket(0);
		mUdp = new DatagramSocket(null);
		mUdp.setReuseAddress(true);
		mUdp.bind(new InetSocketAddress(DISCOVERY_PORT));
		thread("ps4-discovery", this::serveDiscovery);
		thread("ps4-sessions", this::acceptSessions);
	}

	@Override
	public void close() {
		mUdp.close();
		try {
			mTcp.close();
			synchronized (mSessions) {
				for (Socket socket : mSessions) {
					socket.close();
				}
			}
		} catch (IOException e) {
			// already closed
		}
	}

	private interface Job {
		void run() throws IOException;
	}

	private static void thread(String name, final Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (IOException e) {
				// the socket was closed
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	private void serveDiscovery() throws IOException {
		byte[] buffer = new byte[1024];
		while (!mUdp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			mUdp.receive(packet);
			String request = new String(packet.getData(), 0, packet.getLength(), UTF8);
			if (request.startsWith("SRCH")) {
				byte[] reply = searchReply().getBytes(UTF8);
				mUdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} else if (request.startsWith("WAKEUP")) {
				String account = item(request, "user-credential:");
				if (mAccounts.contains(account)) {
					mStandby = false;
				}
				mEvents.add("wakeup " + account);
			} else if (request.startsWith("LAUNCH")) {
				if (!mEvents.contains("launch")) {
					mEvents.add("launch");
				}
			}
		}
	}

	private static String item(String text, String key) {
		int at = text.indexOf(key);
		return at < 0 ? null : text.substring(at + key.length(), text.indexOf('\n', at)).trim();
	}

	private synchronized String searchReply() {
		StringBuilder reply = new StringBuilder(mStandby ? "HTTP/1.1 620 Server Standby\n" : "HTTP/1.1 200 Ok\n");
		reply.append("host-id:").append(mHostId).append("\nhost-type:PS4\nhost-name:").append(mName)
				.append("\nhost-request-port:").append(mTcp.getLocalPort())
				.append("\ndevice-discovery-protocol-version:00020020\n");
		if (!mStandby && mRunningId != null) {
			reply.append("running-app-name:").append(mInstalled.get(mRunningId)).append("\nrunning-app-titleid:")
					.append(mRunningId).append('\n');
		}
		return reply.toString();
	}

	private void acceptSessions() throws IOException {
		while (!mTcp.isClosed()) {
			final Socket socket = mTcp.accept();
			mSessions.add(socket);
			thread("ps4-session", () -> {
				try {
					new Session(socket).serve();
				} finally {
					mSessions.remove(socket);
					socket.close();
				}
			});
		}
	}

	static byte[] sessionKey(byte[] clientSeed, byte[] serverSeed, String direction) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(direction.getBytes(UTF8));
			digest.update(clientSeed);
			digest.update(serverSeed);
			return digest.digest();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode, byte[] keyAndIv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, new SecretKeySpec(keyAndIv, 0, 16, "AES"), new IvParameterSpec(keyAndIv, 16, 16));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ByteBuffer packet(int size, int id) {
		ByteBuffer packet = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		return packet.putInt(size).putInt(id);
	}

	private static String text(ByteBuffer packet, int offset, int length) {
		byte[] bytes = new byte[length];
		packet.position(offset);
		packet.get(bytes);
		int end = 0;
		while (end < length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, UTF8);
	}

	private static void put(ByteBuffer packet, int offset, String text) {
		packet.position(offset);
		packet.put(text.getBytes(UTF8));
	}

	/** One connected phone. */
	private final class Session {
		private final Socket mSocket;
		private final DataInputStream mIn;
		private final OutputStream mOut;
		private Cipher mDecrypt;
		private Cipher mEncrypt;
		private boolean mLoggedIn;

		Session(Socket socket) throws IOException {
			mSocket = socket;
			mIn = new DataInputStream(socket.getInputStream());
			mOut = socket.getOutputStream();
		}

		private ByteBuffer read() throws IOException {
			byte[] head = new byte[4];
			mIn.readFully(head);
			if (mDecrypt != null) {
				head = mDecrypt.update(head);
			}
			int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
			byte[] data = new byte[length];
			System.arraycopy(head, 0, data, 0, 4);
			mIn.readFully(data, 4, length - 4);
			if (mDecrypt != null) {
				System.arraycopy(mDecrypt.update(data, 4, length - 4), 0, data, 4, length - 4);
			}
			return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		}

		private synchronized void write(ByteBuffer packet) throws IOException {
			byte[] data = packet.array();
			mOut.write(mEncrypt != null ? mEncrypt.update(data) : data);
			mOut.flush();
		}

		void serve() throws IOException {
			ByteBuffer hello = read();
			if (hello.getInt(4) != HELLO_ID) {
				return;
			}
			byte[] clientSeed = Arrays.copyOfRange(hello.array(), 12, 28);
			byte[] serverSeed = new byte[16];
			new SecureRandom().nextBytes(serverSeed);
			ByteBuffer reply = packet(36, HELLO_ID).putInt(hello.getInt(8)).putInt(0).putInt(0);
			reply.put(serverSeed);
			write(reply);
			mDecrypt = cipher(Cipher.DECRYPT_MODE, sessionKey(clientSeed, serverSeed, "c2s"));
			mEncrypt = cipher(Cipher.ENCRYPT_MODE, sessionKey(clientSeed, serverSeed, "s2c"));
			while (!mSocket.isClosed()) {
				ByteBuffer packet = read();
				int id = packet.getInt(4);
				if (id == 30) {
					login(packet);
				} else if (mLoggedIn && !handle(id, packet)) {
					return;
				}
			}
		}

		private void login(ByteBuffer request) throws IOException {
			String passCode = text(request, 8, 4);
			String account = text(request, 16, 64);
			String pin = text(request, 368, 16);
			int result = 0;
			synchronized (ConsoleStandIn.this) {
				if (!mAccounts.contains(account)) {
					result = pin.isEmpty() ? 20 : pin.equals(mPin) ? 0 : 23;
					if (result == 0) {
						mAccounts.add(account);
					}
				}
				if (result == 0 && !mPassCode.isEmpty()) {
					result = passCode.isEmpty() ? 22 : passCode.equals(mPassCode) ? 0 : 24;
				}
			}
			mEvents.add("login " + account + " " + result);
			write(packet(16, 7).putInt(result).putInt(0));
			mLoggedIn = result == 0;
			if (mLoggedIn) {
				write(packet(20, 22).putInt(2).putInt(0).putInt(0));
				sendScreenStatus();
			}
		}

		private void sendScreenStatus() throws IOException {
			write(packet(12, 24).putInt(mRunningId != null ? 0x31 : 0x01));
		}

		/** Handles a packet of a logged-in phone; false ends the session. */
		private boolean handle(int id, ByteBuffer packet) throws IOException {
			switch (id) {
			case 20: // client status
				mEvents.add("keep-alive");
				if (!mSilent) {
					write(packet(12, 18).putInt(0));
				}
				break;
			case 0x24: // boot request 2
				boot(packet);
				break;
			case 0x28: // boot dialog cancel 2
				synchronized (ConsoleStandIn.this) {
					mEvents.add("dialog-cancel " + packet.getInt(8));
					mDialogId = 0;
				}
				break;
			case 34: // logout
				mEvents.add("logout");
				write(packet(12, 35).putInt(0));
				mLoggedIn = false;
				break;
			case 26: // standby
				mEvents.add("standby");
				write(packet(12, 27).putInt(0));
				synchronized (ConsoleStandIn.this) {
					mStandby = true;
					mRunningId = null;
				}
				try {
					Thread.sleep(STANDBY_DELAY_MILLIS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return false;
			case 0x0c: // on-screen keyboard start
				oskStart();
				break;
			case 14: // on-screen keyboard text change
				oskChange(packet);
				break;
			case 16: // on-screen keyboard return or close
				mEvents.add((packet.getInt(8) == 0 ? "osk-return " : "osk-close ") + oskText());
				break;
			case 0x1c: // remote control status
				mEvents.add("rc " + packet.getInt(8));
				break;
			default:
				break;
			}
			return true;
		}

		private void boot(ByteBuffer request) throws IOException {
			int dialogId = request.getInt(8);
			List<String> titles = new ArrayList<String>();
			for (int at = 92; at + 16 <= request.limit(); at += 16) {
				titles.add(text(request, at, 16));
			}
			mEvents.add("boot " + titles);
			ByteBuffer result = packet(280, 37);
			synchronized (ConsoleStandIn.this) {
				if (!mOthersRunning.isEmpty() && (mDialogId == 0 || dialogId != mDialogId)) {
					mDialogId = 1 + new SecureRandom().nextInt(0x7ffffff);
					result.putInt(31).putInt(1).putInt(mDialogId);
					put(result, 32, mOthersRunning.get(0));
					if (mOthersRunning.size() > 1) {
						put(result, 160, mOthersRunning.get(1));
					}
				} else {
					String booted = null;
					for (String title : titles) {
						String id = title.endsWith("_00") ? title.substring(0, title.length() - 3) : title;
						if (booted == null && mInstalled.containsKey(id)) {
							booted = id;
						}
					}
					if (booted == null) {
						result.putInt(12);
					} else {
						mOthersRunning.clear();
						mDialogId = 0;
						mRunningId = booted;
						result.putInt(0);
						put(result, 20, booted);
						put(result, 32, mInstalled.get(booted));
					}
				}
			}
			write(result);
			sendScreenStatus();
		}

		private void oskStart() throws IOException {
			String text = oskText();
			byte[] initial = text.getBytes(Charset.forName("UTF-16LE"));
			ByteBuffer result = packet(20 + initial.length, 13).putInt(mRunningId != null ? 0 : 19).putInt(0).putInt(256);
			result.put(initial);
			mEvents.add("osk-start");
			write(result);
		}

		private void oskChange(ByteBuffer change) {
			int editIndex = change.getInt(20);
			int lengthChange = change.getInt(24);
			byte[] bytes = Arrays.copyOfRange(change.array(), 28, change.limit());
			String inserted = new String(bytes, Charset.forName("UTF-16LE"));
			synchronized (ConsoleStandIn.this) {
				mOskText.replace(editIndex, editIndex + inserted.length() - lengthChange, inserted);
			}
		}
	}
}
