/*
 * Wraps the fixed 12-byte boot result: the header plus one result int at offset 8. The buffer
 * constructor validates a received packet by size and ID. The int constructor builds a packet with
 * the length and ID already filled in.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketBootResult extends CompanionUtilPacket {

	CompanionUtilPacketBootResult(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer = buffer;
		super.checkPacket();
		// The exact size is required, so a result packet with extra bytes fails even when its
		// length field agrees with its limit.
		if (buffer.limit() != SIZE_PACKET) {
			throw new CompanionUtilPacketCreateException("illegal packet size[" + buffer.limit() + "]");
		}
		if (getID() != ID_BOOT_RESULT) {
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
	}

	CompanionUtilPacketBootResult(int resultArg) {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(ID_BOOT_RESULT);
		byteBuffer.putInt(resultArg);
	}

	int getResult() {
		return byteBuffer.getInt(POSITION_RESULT);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("result[" + getResult() + "],");
		return buffer.toString();
	}

	static final int SIZE_PACKET = 
		POSITION_ID + 4 +			// 8
		4 +							// result				12
		0;
	
	static final int POSITION_RESULT = POSITION_ID + 4;
}
