package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketOSKStartResult extends CompanionUtilPacket
{
	CompanionUtilPacketOSKStartResult( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;
		
		super.checkPacket();
		
		if( length() != byteBuffer.limit() )
		{
			throw new CompanionUtilPacketCreateException( "illegal packet size length[" 
							+ length()
							+ "] packet size[" + byteBuffer.limit() + "]"
							);
		}
		
		if( length() < SIZE_PACKET_MIN )
		{
			throw new CompanionUtilPacketCreateException("packetsize too short[" 
				+ length() + "]");
		}
		
		if( this.getID() != ID_OSK_START_RESULT )
		{
			throw new CompanionUtilPacketCreateException("ID is wrong" );
		}

		byte[] b_initialStr = new byte[ length() - SIZE_PACKET_MIN ];
		((Buffer) byteBuffer).position( POSITION_INITIAL_STRING );
		byteBuffer.get( b_initialStr, 0, b_initialStr.length );
		((Buffer) byteBuffer).clear();
		
		try
		{
			this.initialStr = new String( b_initialStr, "UTF-16LE" );
		}
		catch( UnsupportedEncodingException e )
		{
			String errstr = "UnsupportedEncodingException" + e.getMessage();
			throw new CompanionUtilPacketCreateException( errstr );
		}
	}
	
	int getResult()
	{
		return byteBuffer.getInt( POSITION_RESULT );
	}
	
	String getInitialStr()
	{
		return initialStr;
    }

	int getType()
	{
		return byteBuffer.getInt( POSITION_TYPE );
	}

	int getMax()
	{
		return byteBuffer.getInt( POSITION_MAX );
	}

	boolean isMultipleLines()
	{
		return ( getType() & 0x0004 ) != 0;
	}

	boolean isSingleLine()
	{
		return ( getType() & 0x0004 ) == 0;
	}

	boolean isPasswordMode()
	{
		return ( getType() & 0x0008 ) != 0;
	}

	boolean isNormalMode()
	{
		return ( getType() & 0x0008 ) == 0;
	}
	
	boolean IsAutoCapitalize()
	{
		return ( getType() & 0x0400 ) != 0;
	}
	
	int getActionType()
	{
		return ( getType() & 0x00f0 ) >>> 4;
	}

	int getInputType()
	{
		return ( getType() & 0x0003 )
			| ( ( getType() & 0x0300 ) >>> 6 );
	}
	
	@Override
	public String	toString()
	{
		StringBuffer strbuf = new StringBuffer();

		strbuf.append( "result[" + getResult() + "]," );
		strbuf.append( "type[" + getType() + "]," );
		strbuf.append( "max[" + getMax() + "]," );
		strbuf.append( "initialStr[" + getInitialStr() + "]" );
		
		return strbuf.toString();
	}

	static final int	SIZE_PACKET_MIN		= 20;

	static final int	POSITION_RESULT		= 8;
	static final int	POSITION_TYPE		= 12;
	static final int	POSITION_MAX		= 16;
	static final int	POSITION_INITIAL_STRING		= 20;

	static final int	TYPE_ACTION_DEFAULT			= 0;
	static final int	TYPE_ACTION_SEND			= 1;
	static final int	TYPE_ACTION_SEARCH			= 2;
	static final int	TYPE_ACTION_GO				= 3;

	static final int	TYPE_DEFAULT				= 0x00;
	static final int	TYPE_BASIC_LATIN			= 0x01;
	static final int    TYPE_NUMBER					= 0x02;
	static final int	TYPE_EXTENDED_NUMBER		= 0x03;
	static final int	TYPE_URL					= 0x04;
	static final int	TYPE_MAIL					= 0x05;

	private	String	initialStr	= null;
}
