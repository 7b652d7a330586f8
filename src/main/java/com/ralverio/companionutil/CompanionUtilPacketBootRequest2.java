/*
 * Builds and parses the second boot request form. It places a dialog ID, two zero-filled reserved
 * areas and an option int between the header and the 16-byte title slots. The offsets declared at
 * the bottom mirror the write order in the list constructor, so changing one means changing the
 * other. The buffer constructor checks only length, minimum size and ID.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CompanionUtilPacketBootRequest2 extends CompanionUtilPacket {

	CompanionUtilPacketBootRequest2(int obstruction_dialog_id, int option, ArrayList<String> array) throws CompanionUtilPacketCreateException {
		// The fixed part is 92 bytes, so one title ID yields 92 + 16 = 108.
		int size = SIZE_PACKET_MIN + (array.size() << 4);
		byteBuffer = ByteBuffer.allocate(size);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(size);
		byteBuffer.putInt(ID_BOOT_REQUEST2);
		byteBuffer.putInt(obstruction_dialog_id);
		// Fresh zero arrays fill the reserved areas so that the option lands at offset 88 and the
		// titles start at 92, matching POSITION_OPTION and POSITION_TITLEID_ID.
		byte[] buff0 = new byte[OBSTRUCTION_RESERVED1_LEN];
		byteBuffer.put(buff0);
		buff0 = new byte[OBSTRUCTION_RESERVED2_LEN];
		byteBuffer.put(buff0);
		byteBuffer.putInt(option);
		for (String str : array) {
	        byte[] buff = new byte[TITLE_ID_LEN];
	        // Same rule as the first boot request: default-charset bytes, at most 16, zero-padded.
	        if (str.getBytes().length > TITLE_ID_LEN) {
	        	throw new CompanionUtilPacketCreateException("Title ID is wrong");
	        }
	        System.arraycopy(str.getBytes(), 0, buff, 0,str.getBytes().length);
	        byteBuffer.put(buff);
		}
	}
	
	CompanionUtilPacketBootRequest2(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer = buffer;
		super.checkPacket();
		// checkPacket already tied the limit to the length field; this further rejects anything
		// shorter than the 92-byte fixed part.
		if (buffer.limit() < SIZE_PACKET_MIN) {
			throw new CompanionUtilPacketCreateException("illegal packet size[" + buffer.limit() + "]");
		}
		if (getID() != ID_BOOT_REQUEST2) {
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
	}

	static final int OBSTRUCTION_RESERVED1_LEN = 12;
	static final int OBSTRUCTION_RESERVED2_LEN = 64;
	static final int TITLE_ID_LEN = 16;

	static final int SIZE_PACKET_MIN = 
		POSITION_ID + 4 +			// 8
		4 +							// obstructionDialogID			12
		OBSTRUCTION_RESERVED1_LEN +	// 						24
		OBSTRUCTION_RESERVED2_LEN +	// 						88
		4 +							// option				92
		0;
	
	static final int POSITION_OBSTRUCTION_DIALOG_ID = POSITION_ID + 4;
	static final int POSITION_RESERVED1 = POSITION_OBSTRUCTION_DIALOG_ID + 4;
	static final int POSITION_RESERVED2 = POSITION_RESERVED1 + OBSTRUCTION_RESERVED1_LEN;
	static final int POSITION_OPTION = POSITION_RESERVED2 + OBSTRUCTION_RESERVED2_LEN;
	static final int POSITION_TITLEID_ID = POSITION_OPTION + 4;
}
