/*
 * Builds and checks the 12-byte little-endian standby result: size 12 at offset 0,
 * ID_STANDBY_RESULT at offset 4 and the result int at offset 8. Receiving keeps the given buffer,
 * runs the parent's checkPacket, and then rejects any limit other than 12 or a wrong ID. getResult
 * reads the int back from offset 8.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketStandbyResult extends CompanionUtilPacket {
	final static int SIZE_PACKET		= 12;	/** 自分のパケットサイズ */
	final static int POSITION_RESULT	= 8;

	/**
	 * 送信用コンストラクタ
	 * 
	 * @param nResult	結果
	 */
	CompanionUtilPacketStandbyResult(int nResult) {
		super();

		byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_STANDBY_RESULT );
		byteBuffer.putInt( nResult );
	}
	
	/**
	 * 受信用コンストラクタ
	 * @param byteBuffer	データ本体
	 * @throws CompanionUtilPacketCreateException	パケット作成に失敗
	 */
	CompanionUtilPacketStandbyResult( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException {
		super();
		// As in the request packet, the caller's buffer is reordered in place and stored without a
		// copy.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = byteBuffer;
		
		// 親クラスでのチェック
		super.checkPacket();
		// サイズが正か確認
		if( byteBuffer.limit() != SIZE_PACKET ) {
			throw new CompanionUtilPacketCreateException("illegal packet size[" + byteBuffer.limit() + "]");
		}
		// IDチェック
		if( getID() != ID_STANDBY_RESULT ) {
			throw new CompanionUtilPacketCreateException("ID is wrong");
		}
	}

	/**
	 * 結果取得
	 * @return	結果
	 */
	int getResult() {
		// This is an absolute read at offset 8, so the buffer's current position does not affect
		// the result.
		return byteBuffer.getInt(POSITION_RESULT);
	}
}
