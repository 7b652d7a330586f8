package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketOSKControl extends CompanionUtilPacket
{
	CompanionUtilPacketOSKControl( int option )
	{
		super();
		
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_OSK_CONTROL );
		byteBuffer.putInt( option );
	}
	
	CompanionUtilPacketOSKControl( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;
		super.checkPacket();
		
		if( byteBuffer.limit() != SIZE_PACKET )
		{
			throw new CompanionUtilPacketCreateException("illegal packet size[" 
														 + byteBuffer.limit() + "]" );
		}
		if( this.getID() != ID_OSK_CONTROL )
		{
			throw new CompanionUtilPacketCreateException("ID is wrong" );
		}
	}
	
	int getOption()
	{
		return byteBuffer.getInt( POSITION_OPTION );
	}

	static final int	SIZE_PACKET			= 12;
	static final int	POSITION_OPTION		= 8;
	static final int	RETURN				= 0;
	static final int	CLOSE				= 1;
}
