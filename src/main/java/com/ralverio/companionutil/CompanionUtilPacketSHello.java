package com.ralverio.companionutil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketSHello extends CompanionUtilPacket
{
	CompanionUtilPacketSHello( int version,
							int result,
							int option,
							ByteBuffer seedBuffer)
									throws CompanionUtilPacketCreateException
	{
		super();

		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		
		
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_SHELLO );
		byteBuffer.putInt( version );
		byteBuffer.putInt( result );
		byteBuffer.putInt( option );
		
		if( seedBuffer.limit() > SEED_ID_LEN){
			throw new CompanionUtilPacketCreateException("seedBuffer is wrong size" );
		}
		byte[] tmp = new byte[ SEED_ID_LEN ];
		seedBuffer.get( tmp );
		byteBuffer.put( tmp );
	}
	
	CompanionUtilPacketSHello( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacket();

		if( byteBuffer.limit() != SIZE_PACKET ){
			throw new CompanionUtilPacketCreateException("illegal packet size["
										+ byteBuffer.limit() + "]" );
		}

		if( this.getID() != ID_SHELLO )
		{
			throw new CompanionUtilPacketCreateException("ID is wrong" );
		}
	}

	int getVersion()
	{
		return byteBuffer.getInt( POSITION_VERSION );
	}
	
	int getResult()
	{
		return byteBuffer.getInt( POSITION_RESULT );
	}

	int getOption()
	{
		return byteBuffer.getInt( POSITION_OPTION );
	}
	
	ByteBuffer getSeed( )
	{
		ByteBuffer tmpBuffer = 
				ByteBuffer.allocate( SEED_ID_LEN );
		((Buffer) byteBuffer).position( POSITION_SEED );
		tmpBuffer.put( byteBuffer );
		((Buffer) tmpBuffer).clear();
		((Buffer) byteBuffer).clear();
		return tmpBuffer;
	}
	
	static final int	SIZE_PACKET			= 36;
	static final int	SEED_ID_LEN			= 16;
	static final int	POSITION_VERSION	= 8;
	static final int	POSITION_RESULT		= 12;
	static final int	POSITION_OPTION		= 16;
	static final int	POSITION_SEED		= 20;
	static final int    EAP					= 0;
	static final int	RUNNING				= 1;
}
