/*
 * Builds and parses the boot request: the 8-byte header followed by one zero-padded 16-byte slot
 * per title ID string. The list constructor sizes and fills a new buffer. The buffer constructor
 * only checks a received packet's length and ID before getTitleId reads it.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CompanionUtilPacketBootRequest extends CompanionUtilPacket {

	CompanionUtilPacketBootRequest(ArrayList<String> array) throws CompanionUtilPacketCreateException {
		// Each title takes 16 bytes (the shift by 4 multiplies by 16), so two IDs give 8 + 32 =
		// 40, and that value is also written as the length field.
		int size = SIZE_PACKET_MIN + (array.size() << 4);
		byteBuffer = ByteBuffer.allocate(size);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(size);
		byteBuffer.putInt(ID_BOOT_REQUEST);
		for (String str : array) {
	        byte[] buff = new byte[TITLE_ID_LEN];
	        // Bytes come from the platform default charset. More than 16 bytes aborts
	        // construction, while a shorter ID stays zero-padded in the fresh array.
	        if (str.getBytes().length > TITLE_ID_LEN) {
	        	throw new CompanionUtilPacketCreateException("Title ID is wrong");
	        }
	        System.arraycopy(str.getBytes(), 0, buff, 0,str.getBytes().length);
	        byteBuffer.put(buff);
		}
	}
	
	CompanionUtilPacketBootRequest(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer = buffer;
		super.checkPacket();
		if (buffer.limit() < SIZE_PACKET_MIN) {
			throw new CompanionUtilPacketCreateException("illegal packet size[" + buffer.limit() + "]");
		}
		if (getID() != ID_BOOT_REQUEST) {
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
	}

	/**
	 * Reads the first 8 bytes after the header as a little-endian long, which is the start of the
	 * first title slot rather than a decoded string.
	 */
	long getTitleId() {
		return byteBuffer.getLong(POSITION_TITLEID_ID);
	}

	static final int SIZE_PACKET_MIN = 8;
	static final int  POSITION_TITLEID_ID = POSITION_ID + 4;
	
	static final int TITLE_ID_LEN = 16;
}
