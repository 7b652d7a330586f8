package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketOSKStartRequest extends CompanionUtilPacket {

	CompanionUtilPacketOSKStartRequest() {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(ID_OSK_START_REQUEST);
	}

	static final int SIZE_PACKET = POSITION_ID + 4;	// 8
}
