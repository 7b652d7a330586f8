package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketLogoutRequest extends CompanionUtilPacket
{
	CompanionUtilPacketLogoutRequest()
	{
		super();

		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_LOGOUT_REQUEST );
	}
	
	CompanionUtilPacketLogoutRequest( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;
		
		super.checkPacket();
		
		if( byteBuffer.limit() != SIZE_PACKET )
		{
			throw new CompanionUtilPacketCreateException("illegal packet size[" 
								  + byteBuffer.limit() + "]" );
		}
		if( this.getID() != ID_LOGOUT_REQUEST )
		{
			throw new CompanionUtilPacketCreateException("ID is wrong" );
		}
	}
	
	static final int	SIZE_PACKET	= 8;
}
