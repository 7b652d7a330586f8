/*
 * Parses the 20-byte status packet that carries a status int, a port int and an option bit field
 * at offsets 8, 12 and 16; it has only a parsing constructor. The getters split the option word
 * into packed subfields. Bit 8, read by isSupportHostInfomation, gates language, time format,
 * summertime, date format and time zone offset, which return 0 when it is clear, while orientation
 * is read regardless.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketHttpdStatus extends CompanionUtilPacket {
	public static final int STATUS_STOPPED      	= 0x0000;
	public static final int STATUS_SUSPENDED    	= 0x0001;
	public static final int STATUS_NOT_PERMITED 	= 0x0002;
	public static final int STATUS_ACCESSIBLE   	= 0x0003;

	public static final int OPTION_DEFAULT = 0;
	public static final int OPTION_PORTRAIT = 1;
	public static final int OPTION_LANDSCAPE = 2;

	/**
	 * The language subfield is six bits wide, so it can carry 0 to 63 although the constants stop
	 * at 20.
	 */
	public static final int OPTION_LANGUAGE_0 = 0;
	public static final int OPTION_LANGUAGE_1 = 1;
	public static final int OPTION_LANGUAGE_2 = 2;
	public static final int OPTION_LANGUAGE_3 = 3;
	public static final int OPTION_LANGUAGE_4 = 4;
	public static final int OPTION_LANGUAGE_5 = 5;
	public static final int OPTION_LANGUAGE_6 = 6;
	public static final int OPTION_LANGUAGE_7 = 7;
	public static final int OPTION_LANGUAGE_8 = 8;
	public static final int OPTION_LANGUAGE_9 = 9;
	public static final int OPTION_LANGUAGE_10 = 10;
	public static final int OPTION_LANGUAGE_11 = 11;
	public static final int OPTION_LANGUAGE_12 = 12;
	public static final int OPTION_LANGUAGE_13 = 13;
	public static final int OPTION_LANGUAGE_14 = 14;
	public static final int OPTION_LANGUAGE_15 = 15;
	public static final int OPTION_LANGUAGE_16 = 16;
	public static final int OPTION_LANGUAGE_17 = 17;
	public static final int OPTION_LANGUAGE_18 = 18;
	public static final int OPTION_LANGUAGE_19 = 19;
	public static final int OPTION_LANGUAGE_20 = 20;

	public static final int OPTION_TIME_FORMAT_12 = 0;
	public static final int OPTION_TIME_FORMAT_24 = 1;

	public static final int OPTION_SUMMERTIME_DISABLE = 0;
	public static final int OPTION_SUMMERTIME_ENABLE = 1;

	public static final int OPTION_DATE_FORMAT_YMD = 0;
	public static final int OPTION_DATE_FORMAT_DMY = 1;
	public static final int OPTION_DATE_FORMAT_MDY = 2;
	
	CompanionUtilPacketHttpdStatus(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer = buffer;
		super.checkPacket();
		if (buffer.limit() != SIZE_PACKET) {
			throw new CompanionUtilPacketCreateException("illegal packet size[" + buffer.limit() + "]");
		}
		if (getID() != ID_HTTPD_STATUS) {
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
	}

	public int getStatus() {
		return byteBuffer.getInt(POSITION_STATUS);
	}
	public int getPort() {
		return byteBuffer.getInt(POSITION_PORT);
	}
	public int getOption() {
		return byteBuffer.getInt(POSITION_OPTION);
	}

	public boolean isSupportHostInfomation() {
		if ((getOption() & 0x00000100) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Masks to the low two bits, which covers exactly the four STATUS_ values; getStatus keeps the
	 * full int.
	 */
	public int getStatusHttpd() {
		return getStatus() & 0x00000003;
	}

	/**
	 * Bits 0-1, read whether or not the host-information bit is set.
	 */
	public int getOptionOrientation() {
		return getOption() & 0x00000003;
	}

	/**
	 * Bits 2-7. For example, option 0x114 has bit 8 set and yields (0x14 & 0xfc) >>> 2 = 5, while
	 * its orientation is 0x114 & 3 = 0.
	 */
	public int getOptionLanguage() {
		if (isSupportHostInfomation()) {
			return (getOption() & 0x000000fc) >>> 2;
		} else {
			return 0;
		}
	}

	/**
	 * Single bit 9, shifted down to 0 or 1.
	 */
	public int getOptionTimeFormat() {
		if (isSupportHostInfomation()) {
			return (getOption() & 0x00000200) >>> 9;
		} else {
			return 0;
		}
	}

	/**
	 * Single bit 10, shifted down to 0 or 1.
	 */
	public int getOptionSummertimeSetting() {
		if (isSupportHostInfomation()) {
			return (getOption() & 0x00000400) >>> 10;
		} else {
			return 0;
		}
	}

	public int getOptionDateFormat() {
		if (isSupportHostInfomation()) {
			// Bits 11-12 give 0 to 3, though only 0 to 2 have constants.
			return (getOption() & 0x00001800) >>> 11;
		} else {
			return 0;
		}
	}

	public int getOptionTimeZoneOffset() {
		if (isSupportHostInfomation()) {
			// Bits 13-23 hold an 11-bit two's-complement number with range -1024 to 1023.
			int z = (getOption() & 0x00ffe000) >>> 13;
			// Values from 0x400 up wrap negative, so a field of 0x7c4 (1988) gives 1988 - 2048 =
			// -60.
			if (z >= 0x0400) {
				z -= 0x0800;
			}
			return z;
		} else {
			return 0;
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("status[" + getStatus() + "],");
		buffer.append("port[" + getPort() + "],");
		buffer.append("option[" + getOption() + "]");
		return buffer.toString();
	}

	static final int SIZE_PACKET = 
				POSITION_ID + 4 +			// 8
				4 +							// status				12
				4 +							// port					16
				4 +							// option				20
				0;
	
	static final int POSITION_STATUS = POSITION_ID + 4;
	static final int POSITION_PORT = POSITION_STATUS + 4;
	static final int POSITION_OPTION = POSITION_PORT + 4;
}
