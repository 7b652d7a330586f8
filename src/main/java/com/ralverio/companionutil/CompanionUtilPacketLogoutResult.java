package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketLogoutResult extends CompanionUtilPacket
{
	CompanionUtilPacketLogoutResult( int result )
	{
		super();
		
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_LOGOUT_RESULT );
		byteBuffer.putInt( result );
	}
	
	CompanionUtilPacketLogoutResult( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;
		
		super.checkPacket();
		
		if( byteBuffer.limit() != SIZE_PACKET )
		{
			throw new CompanionUtilPacketCreateException("illegal packet size[" 
								  + byteBuffer.limit() + "]" );
		}
		if( this.getID() != ID_LOGOUT_RESULT )
		{
			throw new CompanionUtilPacketCreateException("ID is wrong" );
		}
	}
	
	int getResult()
	{
		return byteBuffer.getInt( POSITION_RESULT );
	}

	static final int	SIZE_PACKET		= 12;
	static final int	POSITION_RESULT	= 8;
}
