package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketOSKChangeStrings extends CompanionUtilPacket
{
	CompanionUtilPacketOSKChangeStrings( int preEdIdx, int preEdLen,
										 int caretIdx, int edIdx, int edLenChg, String changeStr )
	{
		super();

		try
		{
			byte b_changeStr[] = changeStr.getBytes( "UTF-16LE" );
			int size = SIZE_PACKET_MIN + b_changeStr.length;
			
			byteBuffer = ByteBuffer.allocate( size );
			byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

			byteBuffer.putInt( size );
			byteBuffer.putInt( ID_OSK_CHANGE_STRINGS );
			byteBuffer.putInt( preEdIdx );
			byteBuffer.putInt( preEdLen );
			byteBuffer.putInt( caretIdx );
			byteBuffer.putInt( edIdx );
			byteBuffer.putInt( edLenChg );
			byteBuffer.put( b_changeStr );
		}
		catch( UnsupportedEncodingException e )
		{
		}
	}
	
	CompanionUtilPacketOSKChangeStrings( ByteBuffer byteBuffer ) throws CompanionUtilPacketCreateException
	{
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		this.byteBuffer = byteBuffer;
		super.checkPacket();
		
		if( length() != byteBuffer.limit() )
		{
			String errstr = "illegal packet size length[" + length()
							+ "] packet size[" + byteBuffer.limit() + "]";
			throw new CompanionUtilPacketCreateException( errstr );
		}
		
		if( length() < SIZE_PACKET_MIN )
		{
			throw new CompanionUtilPacketCreateException("packetsize too short[" 
														+ length() + "]");
		}
		
		if( this.getID() != ID_OSK_CHANGE_STRINGS )
		{
			throw new CompanionUtilPacketCreateException("ID is wrong" );
		}
		
		byte[] b_changeStr = new byte[ length() - SIZE_PACKET_MIN ];
		((Buffer) byteBuffer).position( POSITION_CHANGE_STRING );
		byteBuffer.get( b_changeStr, 0, b_changeStr.length );
		((Buffer) byteBuffer).clear();
		
		try
		{
			this.changeStr = new String( b_changeStr, "UTF-16LE" );
		}
		catch( UnsupportedEncodingException e )
		{
			String errstr = "UnsupportedEncodingException" + e.getMessage();
			throw new CompanionUtilPacketCreateException( errstr );
		}
	}

	int getPreEditIndex()
	{
		return byteBuffer.getInt( POSITION_PRE_EDIT_INDEX );
	}

	int getPreEditLength()
	{
		return byteBuffer.getInt( POSITION_PRE_EDIT_LENGTH );
	}

	int getCaretIdx()
	{
		return byteBuffer.getInt( POSITION_CARET_INDEX );
	}

	int getEditIndex()
	{
		return byteBuffer.getInt( POSITION_EDIT_INDEX );
	}

	int getEditLengthChange()
	{
		return byteBuffer.getInt( POSITION_EDIT_LENGHT_CHANGE );
	}
	
	String getChangeStr()
	{
		return changeStr;
	}

	@Override
	public String	toString()
	{
		StringBuffer strbuf = new StringBuffer();

		strbuf.append( "preEdIdx[" + getPreEditIndex() + "]," );
		strbuf.append( "preEdLen[" + getPreEditLength() + "]," );
		strbuf.append( "caretIdx[" + getCaretIdx() + "]," );
		strbuf.append( "edIdx[" + getEditIndex() + "]," );
		strbuf.append( "edLenChg[" + getEditLengthChange() + "]," );
		strbuf.append( "changeString[" + getChangeStr() + "]" );
		
		return strbuf.toString();
	}

	static final int	SIZE_PACKET_MIN				= 28;
	static final int	POSITION_PRE_EDIT_INDEX		= 8;
	static final int	POSITION_PRE_EDIT_LENGTH	= 12;
	static final int	POSITION_CARET_INDEX		= 16;
	static final int	POSITION_EDIT_INDEX			= 20;
	static final int	POSITION_EDIT_LENGHT_CHANGE	= 24;
	static final int	POSITION_CHANGE_STRING		= 28;
	
	private String			changeStr		= null;
}
