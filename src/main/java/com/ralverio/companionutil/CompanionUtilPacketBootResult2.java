/*
 * Parses and builds the second boot result, a fixed 280-byte packet. Integer fields are read on
 * demand at absolute offsets. The four text fields are decoded once in the buffer constructor and
 * cached, each left null when its first byte is zero. Text fields share bytes: the boot title name
 * reads the same 128 bytes as the obstruction title name, the boot title ID reads the 12 bytes at
 * offset 20, and the second obstruction name joins the 116 bytes at 160 with those same 12.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketBootResult2 extends CompanionUtilPacket {
	public static final int OBSTRUCTION_TYPE_NONE = 0;
	public static final int OBSTRUCTION_TYPE_EXIT = 1;
	public static final int OBSTRUCTION_TYPE_REBOOT = 2;
	public static final int OBSTRUCTION_TYPE_SUSPEND = 3;

	CompanionUtilPacketBootResult2(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer = buffer;
		super.checkPacket();
		if (buffer.limit() != SIZE_PACKET) {
			throw new CompanionUtilPacketCreateException("illegal packet size[" + buffer.limit() + "]");
		}
		if (getID() != ID_BOOT_RESULT2) {
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}

		byte[] buf;
		buf = new byte[OBSTRUCTION_TITLE_NAME_LEN];
		// The relative get advances the position, so each block ends with clear() to put the
		// position back at 0 before the next block sets its own.
		byteBuffer.position(POSITION_OBSTRUCTION_TITLE_NAME);
		byteBuffer.get(buf, 0, buf.length);
		byteBuffer.clear();
		// A zero first byte leaves the String null. Otherwise all 128 bytes are decoded, so
		// trailing zero bytes become NUL characters in the String rather than being cut off.
		if (buf[0] != 0) {
			try {
				obstructionTitleName = new String(buf, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
			}
		}

		// Assembled from two places: first the 116 bytes at offset 160, then the 12 bytes from
		// offset 20, giving one 128-byte name.
		buf = new byte[OBSTRUCTION_TITLE_NAME2_1_LEN + OBSTRUCTION_TITLE_NAME2_2_LEN];
		byteBuffer.position(POSITION_OBSTRUCTION_TITLE_NAME2_1);
		byteBuffer.get(buf, 0, OBSTRUCTION_TITLE_NAME2_1_LEN);
		byteBuffer.clear();
		byteBuffer.position(POSITION_OBSTRUCTION_TITLE_NAME2_2);
		byteBuffer.get(buf, OBSTRUCTION_TITLE_NAME2_1_LEN, OBSTRUCTION_TITLE_NAME2_2_LEN);
		byteBuffer.clear();
		if (buf[0] != 0) {
			try {
				obstructionTitleName2 = new String(buf, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
			}
		}

		buf = new byte[BOOT_TITLE_ID_LEN];
		byteBuffer.position(POSITION_BOOT_TITLE_ID);
		byteBuffer.get(buf, 0, buf.length);
		byteBuffer.clear();
		if (buf[0] != 0) {
			try {
				bootTitleId = new String(buf, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
			}
		}

		buf = new byte[BOOT_TITLE_NAME_LEN];
		byteBuffer.position(POSITION_BOOT_TITLE_NAME);
		byteBuffer.get(buf, 0, buf.length);
		byteBuffer.clear();
		if (buf[0] != 0) {
			try {
				bootTitleName = new String(buf, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new CompanionUtilPacketCreateException("UnsupportedEncodingException" + e.getMessage());
			}
		}
	}

	/**
	 * Writes only length, ID and result into a 280-byte buffer; the rest stays zero. The cached
	 * text fields are never decoded here, so their getters return null.
	 */
	CompanionUtilPacketBootResult2(int resultArg) {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(ID_BOOT_RESULT2);
		byteBuffer.putInt(resultArg);
	}

	int getResult() {
		return byteBuffer.getInt(POSITION_RESULT);
	}

	int getObstructionType() {
		return byteBuffer.getInt(POSITION_OBSTRUCTION_TYPE);
	}

	int getObstructionDialogId() {
		return byteBuffer.getInt(POSITION_OBSTRUCTION_DIALOG_ID);
	}

	String getObstrunctionTitleName() {
		return obstructionTitleName;
	}

	String getObstrunctionTitleName2() {
		return obstructionTitleName2;
	}

	int getOption() {
		return byteBuffer.getInt(POSITION_OPTION);
	}

	/**
	 * trim() strips the NUL padding as well as spaces, because it removes every leading and
	 * trailing char up to U+0020.
	 */
	String getBootTitleId() {
		return bootTitleId == null ? null : bootTitleId.trim();
	}

	String getBootTitleName() {
		return bootTitleName;
	}

	/**
	 * Leaves out the boot title ID and boot title name.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("result[" + getResult() + "],");
		buffer.append("obstruction_type[" + getObstructionType() + "],");
		buffer.append("obstruction_DialogId[" + getObstructionDialogId() + "],");
		buffer.append("obstrunction_TitleName[" + getObstrunctionTitleName() + "],");
		buffer.append("obstrunction_TitleName2[" + getObstrunctionTitleName2() + "],");
		buffer.append("option[" + getOption() + "]");
		return buffer.toString();
	}

	static final int RESERVED1_LEN = 12;
	static final int RESERVED2_LEN = 116;
	
	static final int OBSTRUCTION_TITLE_NAME_LEN = 128;
	static final int OBSTRUCTION_TITLE_NAME2_1_LEN = 116;
	static final int OBSTRUCTION_TITLE_NAME2_2_LEN = 12;

	static final int BOOT_TITLE_ID_LEN = 12;
	static final int BOOT_TITLE_NAME_LEN = 128;

	/**
	 * Sums to 280: 20 bytes of header, result, type and dialog ID, then 12 + 128 + 116 reserved
	 * and name bytes, then the option int at 276.
	 */
	static final int SIZE_PACKET = 
		POSITION_ID + 4 +			// 8
		4 +							// result				12
		4 +							// obstruction_type		16
		4 +							// obstruction_id		20
		RESERVED1_LEN +
		OBSTRUCTION_TITLE_NAME_LEN +
		RESERVED2_LEN +				
		4 +							// obstruction_option	
		0;

	static final int POSITION_RESULT = POSITION_ID + 4;
	static final int POSITION_OBSTRUCTION_TYPE = POSITION_RESULT + 4;
	static final int POSITION_OBSTRUCTION_DIALOG_ID = POSITION_OBSTRUCTION_TYPE + 4;
	static final int POSITION_RESERVED1 = POSITION_OBSTRUCTION_DIALOG_ID + 4;

	static final int POSITION_OBSTRUCTION_TITLE_NAME = POSITION_RESERVED1 + RESERVED1_LEN;
	static final int POSITION_OBSTRUCTION_TITLE_NAME2_1 = POSITION_OBSTRUCTION_TITLE_NAME + OBSTRUCTION_TITLE_NAME_LEN;
	/**
	 * Points back to offset 20 inside reserved1 rather than following name2_1;
	 * POSITION_BOOT_TITLE_ID uses the same 12 bytes.
	 */
	static final int POSITION_OBSTRUCTION_TITLE_NAME2_2 = POSITION_RESERVED1;
	/**
	 * Same offset (160) as POSITION_OBSTRUCTION_TITLE_NAME2_1, so the reserved2 area and the first
	 * part of name2 are one region.
	 */
	static final int POSITION_RESERVED2 = POSITION_OBSTRUCTION_TITLE_NAME + OBSTRUCTION_TITLE_NAME_LEN;

	static final int POSITION_OPTION = POSITION_RESERVED2 + RESERVED2_LEN;

	static final int POSITION_BOOT_TITLE_ID = POSITION_RESERVED1;

	static final int POSITION_BOOT_TITLE_NAME = POSITION_OBSTRUCTION_TITLE_NAME;

	private String obstructionTitleName = null;
	private String obstructionTitleName2 = null;
	private String bootTitleId = null;
	private String bootTitleName = null;
}
