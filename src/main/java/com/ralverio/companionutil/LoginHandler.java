package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Logs in to the console: hello (each side sends a random seed), session keys, login request
 * (again with a PIN or pass code when the console asks for one), and logout.
 * The session keys of each direction are derived from both seeds with SHA-256: they give each
 * session its own key stream; they do not keep the session secret from someone who sees the hello.
 */
final class LoginHandler extends CompanionProcess {
	static final int HELLO_VERSION = 0x00020000;
	private static final int STATE_WAIT_SHELLO = 1;
	private static final int STATE_WAIT_RESULT = 2;

	private int mVersion = HELLO_VERSION;
	private final byte[] mClientSeed = new byte[CompanionUtilPacketCHello.SEED_ID_LEN];

	/** The key (first 16 bytes) and IV (last 16 bytes) of one direction of the session. */
	static byte[] sessionKey(byte[] clientSeed, byte[] serverSeed, String direction) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(direction.getBytes());
			digest.update(clientSeed);
			digest.update(serverSeed);
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	void handleCommand(int command, Object param) {
		switch (command) {
		case 10: // connected: say hello
			new SecureRandom().nextBytes(mClientSeed);
			try {
				send(new CompanionUtilPacketCHello(mVersion, ByteBuffer.wrap(mClientSeed)));
				state = STATE_WAIT_SHELLO;
			} catch (CompanionUtilPacketCreateException e) {
				CompanionUtilLogWriter.error("LoginHandler CHello " + e.getMessage());
			}
			break;
		case 11: // session stopped
			state = -1;
			break;
		case 12: // application version from the debug settings
			mVersion = (Integer) param;
			break;
		case 13: // login again with the PIN or pass code now in the account store
			if (state == STATE_WAIT_RESULT) {
				sendLoginRequest();
			}
			break;
		case 14: // logout
			if (state == 0) {
				send(new CompanionUtilPacketLogoutRequest());
			}
			break;
		default:
			handleStateCommand(command);
			break;
		}
	}

	@Override
	void handlePacket(CompanionUtilPacket packet) {
		switch (packet.getID()) {
		case CompanionUtilPacket.ID_SHELLO:
			if (state == STATE_WAIT_SHELLO) {
				CompanionUtilPacketSHello hello = (CompanionUtilPacketSHello) packet;
				if (hello.getResult() != CompanionUtilPacket.OCCP_OK) {
					state = -1;
					callback.loginResultCallback(new CompanionUtilPacketLoginResult(hello.getResult(), 0));
					break;
				}
				byte[] serverSeed = new byte[CompanionUtilPacketSHello.SEED_ID_LEN];
				hello.getSeed().get(serverSeed);
				byte[] send = sessionKey(mClientSeed, serverSeed, "c2s");
				byte[] recv = sessionKey(mClientSeed, serverSeed, "s2c");
				sender.setSendKeys(Arrays.copyOf(send, 16), Arrays.copyOfRange(send, 16, 32));
				sender.setRecvKeys(Arrays.copyOf(recv, 16), Arrays.copyOfRange(recv, 16, 32));
				sender.setEncryptoMode(true);
				state = STATE_WAIT_RESULT;
				sendLoginRequest();
			}
			break;
		case CompanionUtilPacket.ID_LOGIN_RESULT:
			if (state == STATE_WAIT_RESULT) {
				CompanionUtilPacketLoginResult result = (CompanionUtilPacketLoginResult) packet;
				if (result.getResult() == CompanionUtilPacket.OCCP_OK) {
					for (CompanionProcess handler : procList) {
						handler.handleCommand(0, null);
					}
				}
				callback.loginResultCallback(result);
			}
			break;
		case CompanionUtilPacket.ID_LOGOUT_RESULT:
			callback.logoutResultCallback((CompanionUtilPacketLogoutResult) packet);
			break;
		default:
			break;
		}
	}

	private void sendLoginRequest() {
		CompanionUtilStoreAplicationInfo application = CompanionUtilStoreAplicationInfo.getInstance();
		CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
		try {
			send(new CompanionUtilPacketLoginRequest(application.getInfo(), account.getmAccountId(),
					application.getName(), application.getOsVersion(), application.getModelName(),
					account.getPassCode(), account.getPinCode()));
		} catch (CompanionUtilPacketCreateException e) {
			CompanionUtilLogWriter.error("LoginHandler LoginRequest " + e.getMessage());
			callback.loginResultCallback(new CompanionUtilPacketLoginResult(CompanionUtilPacket.OCCP_INVALID_PARAMETER, 0));
		}
	}
}
