package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketLoginResult extends CompanionUtilPacket
{
	CompanionUtilPacketLoginResult( int result, int option )
	{
		super();

		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_LOGIN_RESULT );
		byteBuffer.putInt( result );
		byteBuffer.putInt( option );
	}

	CompanionUtilPacketLoginResult( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;

		super.checkPacket();

		if( byteBuffer.limit() != SIZE_PACKET ){
			throw new CompanionUtilPacketCreateException("illegal packet size["
										+ byteBuffer.limit() + "]" );
		}

		if( this.getID() != ID_LOGIN_RESULT )
		{
			throw new CompanionUtilPacketCreateException("ID is wrong" );
		}
	}

	int getResult()
	{
		return byteBuffer.getInt( POS_RESULT );
	}

	int getOption()
	{
		return byteBuffer.getInt( POS_OPTION );
	}

	int getLoginOption()
	{
	    return getOption() & 0x0001;
	}

	int getCameraOption()
	{
		return ( ( getOption() & 0x0002 ) >>> 1 );
	}

	int getStandbyOption()
	{
		return ( ( getOption() & 0x0004 ) >>> 2 );
	}

	@Override
	public String	toString()
	{
		StringBuffer strbuf = new StringBuffer();

		strbuf.append( "result[" + getResult() + "]," );
		strbuf.append( "option[" + getOption() + "]," );

		return strbuf.toString();
	}

	static final int	SIZE_PACKET					= 16;
	static final int	POS_RESULT					= 8;
	static final int	POS_OPTION					= 12;
	static final int	OPTION_LOGIN_AUTO_LOGIN				= 0;
	static final int	OPTION_LOGIN_AUTO_ACCOUNT_CREATION	= 1;
	static final int	OPTION_CAMERA_NO_CAMERA		        = 0;
	static final int	OPTION_CAMERA_HAS_CAMERA			= 1;
	static final int	OPTION_STANDBY_MODE_ENABLED			= 0;
	static final int	OPTION_STANDBY_MODE_DISABLED			= 1;
}
