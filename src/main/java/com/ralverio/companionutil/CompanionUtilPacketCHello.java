/*
 * Builds and parses the 28-byte client hello: the header, a version int at offset 8 and a 16-byte
 * seed at offset 12. The buffer constructor validates a received packet so the version and seed
 * getters can read it. The second constructor assembles a packet from a version and a seed buffer.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketCHello extends CompanionUtilPacket {

	CompanionUtilPacketCHello(ByteBuffer buffer) throws CompanionUtilPacketCreateException {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer = buffer;
		super.checkPacket();
		if (buffer.limit() != SIZE_PACKET) {
			throw new CompanionUtilPacketCreateException("illegal packet size[" + buffer.limit() + "]");
		}
		if (getID() != ID_CHELLO) {
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
	}

	/**
	 * seedBuffer's limit may not exceed 16, and get(buff) reads exactly 16 bytes from its
	 * position. Callers therefore pass exactly 16 readable bytes; fewer makes get throw
	 * BufferUnderflowException.
	 */
	CompanionUtilPacketCHello(int version, ByteBuffer seedBuffer) throws CompanionUtilPacketCreateException {
		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(SIZE_PACKET);
		byteBuffer.putInt(ID_CHELLO);
		byteBuffer.putInt(version);
		if (seedBuffer.limit() > SEED_ID_LEN) {
			throw new CompanionUtilPacketCreateException("seedBuffer is wrong size");
		}
		byte[] buff = new byte[SEED_ID_LEN];
		seedBuffer.get(buff);
		byteBuffer.put(buff);
	}

	int getVersion() {
		return byteBuffer.getInt(POSITION_VERSION);
	}

	short getMinorVersion() {
		return byteBuffer.getShort(POSITION_MINOR_VERSION);
	}

	short getMajorVersion() {
		return byteBuffer.getShort(POSITION_MAJOR_VERSION);
	}

	/**
	 * Copies the 16 seed bytes into a new big-endian buffer, then clears both so the copy reads
	 * from 0 and the packet's position is back at 0.
	 */
	ByteBuffer getSeed() {
		ByteBuffer bf = ByteBuffer.allocate(SEED_ID_LEN); 
		byteBuffer.position(POSITION_SEED);
		bf.put(byteBuffer);
		bf.clear();
		byteBuffer.clear();
		return bf;
	}

	static final int SEED_ID_LEN = 16;

	static final int SIZE_PACKET = 
		POSITION_ID + 4 +			// 8
		4 +							// version				12
		SEED_ID_LEN +				// size					28
		0;
	
	static final int POSITION_VERSION = POSITION_ID + 4;
	/**
	 * The version int splits into two little-endian shorts: the low half at offset 8 is the minor
	 * and the high half at 10 the major. So version 0x00020001 gives minor 1 and major 2.
	 */
	static final int POSITION_MINOR_VERSION = POSITION_VERSION;
	static final int POSITION_MAJOR_VERSION = POSITION_MINOR_VERSION + 2;
	static final int POSITION_SEED = POSITION_VERSION + 4;
}
