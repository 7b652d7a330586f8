package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketScreenStatus extends CompanionUtilPacket
{
	CompanionUtilPacketScreenStatus( ByteBuffer byteBuffer )
													throws CompanionUtilPacketCreateException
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
		if( this.getID() != ID_SCREEN_STATUS )
		{
			throw new CompanionUtilPacketCreateException("ID is wrong" );
		}
	}

	public int getStatus()
	{
		return byteBuffer.getInt( POSITION_STATUS );
	}

	public int getRemoteControlStatus(){
		return getStatus()&0x0001;
	}
	
	public int getOskStatus(){
		return (getStatus()&0x0030)>>>4;
	}
	
	@Override
	public String	toString()
	{
		StringBuffer strbuf = new StringBuffer();
		strbuf.append( "status[" + getStatus() + "]" );
		
		return strbuf.toString();
	}
	
	static final int	SIZE_PACKET		= 12;
	static final int	POSITION_STATUS	= 8;
	public static final int	STATUS_RC_UNAVILABLE		        	= 0;
	public static final int	STATUS_RC_AVAILABLE		            = 1;
	public static final int	STATUS_OSK_CLOSE				    = 0;
	public static final int	STATUS_OSK_OTHER_USER_OPEN			= 2;
	public static final int	STATUS_OSK_AVAILABLE			    = 3;
	
}
