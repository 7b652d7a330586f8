package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketBootDialogCancel2 extends CompanionUtilPacket {

	CompanionUtilPacketBootDialogCancel2(int dialogId) {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(ID_BOOT_DIALOG_CANCEL2);
		byteBuffer.putInt(dialogId);
	}

	static final int SIZE_PACKET = POSITION_ID + 4 + 4;	// dialog id	12
}
