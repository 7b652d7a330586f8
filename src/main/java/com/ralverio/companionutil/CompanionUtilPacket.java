/*
 * Describes the layout every packet class here shares: a little-endian 4-byte total length at
 * offset 0, then a 4-byte message ID at offset 4. It also holds the ID, error and result-code
 * constants that subclasses compare against. Each subclass either allocates and fills byteBuffer
 * or adopts a received buffer. On the receive path it calls checkPacket before reading any field,
 * because the getters use absolute offsets and expect little-endian order.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class CompanionUtilPacket {

	static final int ID_INVALID = 0x0000;
	static final int ID_BUFFER_SIZE_REQUEST = 0x0002;
	static final int ID_BUFFER_SIZE_RESULT = 0x0003;
	static final int ID_BYE = 0x0004;

	static final int ID_LOGIN_REQUEST = 0x0006;
	static final int ID_LOGIN_RESULT = 0x0007;
	static final int ID_LOGIN_REQUEST2 = 0x001e;

	static final int ID_LOGOUT_REQUEST = 0x0022;
	static final int ID_LOGOUT_RESULT = 0x0023;

	static final int ID_BOOT_REQUEST = 0x000a;
	static final int ID_BOOT_RESULT = 0x000b;
	static final int ID_BOOT_REQUEST2 = 0x0024;
	static final int ID_BOOT_RESULT2 = 0x0025;
	
	static final int ID_BOOT_DIALOG_CANCEL2 = 0x0028;

	static final int ID_OSK_START_REQUEST = 0x000c;
	static final int ID_OSK_START_RESULT = 0x000d;
	static final int ID_OSK_CHANGE_STRINGS = 0x000e;
	static final int ID_OSK_CONTROL = 0x0010;

	static final int ID_SCREEN_SHOT_REQUEST = 0x0008;
	static final int ID_SCREEN_SHOT_RESULT = 0x0009;

	static final int ID_RC_STATUS = 0x001c;
	static final int ID_STANDBY_REQUEST = 0x001a;
	static final int ID_STANDBY_RESULT = 0x001b;

	static final int ID_HTTPD_STATUS = 0x0016;
	static final int ID_SCREEN_STATUS = 0x0018;
	
	static final int ID_CLIENT_STATUS = 0x0014;
	static final int ID_SERVER_STATUS = 0x0012;
	
	static final int ID_SEND_KEY_STATUS = 0x0020;
	
	static final int ID_CLIENT_APP_INFO_STATUS = 0x0026;

	static final int ERR_NO_NETWORK = 0x0801;
	static final int ERR_NO_RESPONSE = 0x0802;
	static final int ERR_NETWORK_DISCONNECTED = 0x0803;

	/**
	 * Both hello IDs hold the same value, so getID alone cannot tell a client hello from a server
	 * hello.
	 */
	static final int ID_CHELLO = 0x6f636370;
	static final int ID_SHELLO = 0x6f636370;

	static final int OCCP_OK = 0;
    static final int OCCP_BUSY = 1;
    static final int OCCP_CLIENT_MUST_UPDATE = 2;
    static final int OCCP_SERVER_OBSOLETE = 3;
    static final int OCCP_DENIED = 4;
    static final int OCCP_NO_MEMORY = 5;
    static final int OCCP_AUTH_FAILURE = 6;
    static final int OCCP_MAX_USER = 7;
    static final int OCCP_ALREADY_CONNECTED_SYSCOMP = 8;
    static final int OCCP_PROHIBITED = 9;
    static final int OCCP_ALREADY_RUNNING = 10;
    static final int OCCP_NOT_AUTHENTICATED = 11;
    static final int OCCP_NO_SUCH_GAME = 12;
    static final int OCCP_DOWNLOADING = 13;
    static final int OCCP_INVALID_PARAMETER = 14;
    static final int OCCP_NO_CLIENT = 15;
    static final int OCCP_BOOTING = 16;
    static final int OCCP_ALREADY_CONNECTED_GAMECOMP = 17;
    static final int OCCP_ANOTHER_USER_IS_ACTIVE = 18;
    static final int OCCP_OSK_USED_BY_ANOTHER_USER = 19;
    static final int OCCP_PIN_IS_NEEDED = 20;
    static final int OCCP_NO_LOCAL_ACCOUNT = 21;
    static final int OCCP_PASSCODE_IS_NEEDED = 22;
    static final int OCCP_PIN_IS_UNMATCHED = 23;
	static final int OCCP_PASSCODE_IS_UNMATCHED = 24;    
    static final int OCCP_STANDBY_IS_DISABLED = 25;    
    static final int OCCP_TOO_MANY_REGISTERED_DEVICES = 26;    
    static final int OCCP_ALREADY_LOGGED_OUT = 27;    
    static final int OCCP_LOGOUT_FAILED = 28;    
    static final int OCCP_LOGIN_MGR_BUSY = 30;    
    static final int OCCP_ANOTHER_GAME_IS_ACTIVE = 31;    

	/**
	 * Fixed header offsets: length int at 0 and ID int at 4, so subclass fields start at offset 8.
	 */
	static final int POS_LENGTH = 0;
	static final int POSITION_ID = 4;

	/**
	 * Holds the whole packet. The getters use absolute indexes, which leave its position
	 * untouched, and they depend on little-endian order having been set.
	 */
	ByteBuffer byteBuffer;
	int getID() {
		return byteBuffer.getInt(POSITION_ID);
	}
	int length() {
		return byteBuffer.getInt(POS_LENGTH);
	}

	/**
	 * Returns the backing array itself rather than a copy, so writing to it changes this packet.
	 * For a buffer made with allocate(size), the array is exactly size bytes.
	 */
	byte[] getByte() {
		byte[] buffer = byteBuffer.array();
		return buffer;
	}

	/**
	 * Sets little-endian order before length() decodes the header. It then requires the 8 header
	 * bytes and a length field equal to the limit, so a 12-byte buffer whose first int reads 20 is
	 * rejected.
	 */
	void checkPacket() throws CompanionUtilPacketCreateException {
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		if (byteBuffer.limit() < 8) {
			throw new CompanionUtilPacketCreateException("Packet is too short: less than 8 byte");
		}
		if (byteBuffer.limit() != length()) {
			throw new CompanionUtilPacketCreateException("Packet length differ to Length value");
		}
	}
}
