package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketRCStatus extends CompanionUtilPacket {

	CompanionUtilPacketRCStatus(int status) {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(ID_RC_STATUS);
		byteBuffer.putInt(status);
	}

	static final int SIZE_PACKET = POSITION_ID + 4 + 4;	// status	12
}
