package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketServerStatus extends CompanionUtilPacket
{
	CompanionUtilPacketServerStatus( int status )
	{
		super();
		
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_SERVER_STATUS );
		byteBuffer.putInt( status );
	}
	
	CompanionUtilPacketServerStatus( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		super();
		
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;
		super.checkPacket();
		
		if( byteBuffer.limit() != SIZE_PACKET )
		{
			throw new CompanionUtilPacketCreateException("illegal packet size[" 
										+ byteBuffer.limit() + "]" );
		}
		if( this.getID() != ID_SERVER_STATUS )
		{
			throw new CompanionUtilPacketCreateException("ID is wrong" );
		}
	}

	int getStatus()
	{
		return byteBuffer.getInt( POSITION_STATUS );
	}

	static final int	SIZE_PACKET		= 12;
	static final int	POSITION_STATUS	= 8;
}
