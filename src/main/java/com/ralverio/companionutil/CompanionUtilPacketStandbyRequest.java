/*
 * Builds and checks the 8-byte little-endian standby request. Sending writes size 8 at offset 0
 * and ID_STANDBY_REQUEST at offset 4. Receiving keeps the given buffer, runs the parent's
 * checkPacket, and then rejects any limit other than 8 or a wrong ID.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketStandbyRequest extends CompanionUtilPacket {
	final static int SIZE_PACKET		= 8;	/** 自分のパケットサイズ */
	
	/**
	 * 送信用コンストラクタ
	 */
	CompanionUtilPacketStandbyRequest() {
		super();

		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_STANDBY_REQUEST );
	}

	/**
	 * 受信用コンストラクタ
	 * @param byteBuffer	データ本体
	 * @throws CompanionUtilPacketCreateException	パケット作成に失敗
	 */
	CompanionUtilPacketStandbyRequest( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		super();
		// The caller's buffer is switched to little-endian in place and kept rather than copied,
		// and this happens before any check reads from it.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;

		// 親クラスでのチェック
		super.checkPacket();
		// サイズが正か確認
		if( byteBuffer.limit() != SIZE_PACKET ) {
			throw new CompanionUtilPacketCreateException("illegal packet size[" + byteBuffer.limit() + "]");
		}
		// IDチェック
		if( getID() != ID_STANDBY_REQUEST ) {
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
	}
}
