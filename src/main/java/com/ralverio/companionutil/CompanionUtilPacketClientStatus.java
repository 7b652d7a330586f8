/*
 * Wraps the fixed 12-byte client status packet, a header plus one status int at offset 8. It is
 * either parsed from a received buffer after length and ID checks or built from a status value.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketClientStatus extends CompanionUtilPacket {

	CompanionUtilPacketClientStatus(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer = buffer;
		super.checkPacket();
		// Size must be exactly 12; checkPacket has already matched the length field to the limit.
		if (buffer.limit() != SIZE_PACKET) {
			throw new CompanionUtilPacketCreateException("illegal packet size[" + buffer.limit() + "]");
		}
		if (getID() != ID_CLIENT_STATUS) {
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
	}

	CompanionUtilPacketClientStatus(int statusArg) {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(ID_CLIENT_STATUS);
		byteBuffer.putInt(statusArg);
	};


	int getStatus() {
		return byteBuffer.getInt(POSITION_STATUS);
	}

	static final int SIZE_PACKET = 
		POSITION_ID + 4 +			// 8
		4 +							// status				12
		0;
	
	static final int POSITION_STATUS = POSITION_ID + 4;
}
