package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

public class CompanionUtilPacketLoginRequest extends CompanionUtilPacket
{
	CompanionUtilPacketLoginRequest(int info, String accountId,
							String companionName, String osVersion,
							String modelName, String passCode, 
							String pinCode) throws CompanionUtilPacketCreateException
	{
		super();
		byteBuffer = ByteBuffer.allocate( SIZE_PACKET );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		
		byteBuffer.putInt( SIZE_PACKET );
		byteBuffer.putInt( ID_LOGIN_REQUEST2 );
		
		byte[] tmp = new byte[ PASS_CODE_LEN ];
		if( passCode.getBytes().length > PASS_CODE_LEN ){
			throw new CompanionUtilPacketCreateException("pass code is wrong");
		}
		System.arraycopy( passCode.getBytes(), 0, tmp, 0, passCode.getBytes().length );
		byteBuffer.put( tmp );
		
		byteBuffer.putInt( info );
		
		tmp = new byte[ ACCOUNT_ID_LEN ];
		if( accountId.getBytes().length > ACCOUNT_ID_LEN )
		{
			throw new CompanionUtilPacketCreateException("account ID is wrong");
		}
		System.arraycopy( accountId.getBytes(), 0, tmp, 0, accountId.getBytes().length );
		byteBuffer.put( tmp );
		
		// overlong text fields are shortened to fit instead of rejected
		tmp = new byte[ COMPANION_NAME_LEN ];
		if( companionName.getBytes().length > COMPANION_NAME_LEN ){
			try {
				companionName = TextTruncator.truncateToBytes(companionName, COMPANION_NAME_LEN, "UTF-8");
			} catch( UnsupportedCharsetException e ) {
				CompanionUtilLogWriter.error( TAG + 
						"(companionName) " + e.getClass() );
			} catch( CharacterCodingException e ) {
				CompanionUtilLogWriter.error( TAG + 
						"(companionName) " + e.getClass() );
			}
		}
		System.arraycopy( companionName.getBytes(), 0, tmp, 0, companionName.getBytes().length );
		byteBuffer.put( tmp );
		
		tmp = new byte[ OS_VERSION_LEN ];
		if( osVersion.getBytes().length > OS_VERSION_LEN ){
			try {
				osVersion = TextTruncator.truncateToBytes(osVersion, OS_VERSION_LEN, "UTF-8");
			} catch( UnsupportedCharsetException e ) {
				CompanionUtilLogWriter.error( TAG + 
						"(osVersionByte) " + e.getClass() );
			} catch( CharacterCodingException e ) {
				CompanionUtilLogWriter.error( TAG + 
						"(osVersionByte) " + e.getClass() );
			}
		}
		System.arraycopy( osVersion.getBytes(), 0, tmp, 0, osVersion.getBytes().length );
		byteBuffer.put( tmp );
		
		tmp = new byte[ MODEL_NAME_LEN ];
		if( modelName.getBytes().length > MODEL_NAME_LEN ){
			try {
				modelName = TextTruncator.truncateToBytes(modelName, MODEL_NAME_LEN, "UTF-8");
			} catch( UnsupportedCharsetException e ) {
				CompanionUtilLogWriter.error( TAG + 
						"(model name) " + e.getClass() );
			} catch( CharacterCodingException e ) {
				CompanionUtilLogWriter.error( TAG + 
						"(model name) " + e.getClass() );
			}
		}
		System.arraycopy( modelName.getBytes(), 0, tmp, 0, modelName.getBytes().length );
		byteBuffer.put( tmp );
		
		tmp = new byte[ PIN_CODE_LEN ];
		if( pinCode.getBytes().length > PIN_CODE_LEN )
		{
			throw new CompanionUtilPacketCreateException("pinCode is wrong");
		}
		System.arraycopy( pinCode.getBytes(), 0, tmp, 0, pinCode.getBytes().length );
		byteBuffer.put( tmp );
	}
	
	CompanionUtilPacketLoginRequest(String CredencedCode,int pageID ) throws CompanionUtilPacketCreateException
	{
		super();
		byteBuffer = ByteBuffer.allocate( 28 );
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		
		byteBuffer.putInt( 28 );
		byteBuffer.putInt( ID_LOGIN_REQUEST );
		
		
		byte[] tmp;
		tmp = CredencedCode.getBytes();
		if( tmp.length != 16){
			throw new CompanionUtilPacketCreateException("credential is wrong");
		}
		byteBuffer.put(tmp);
		byteBuffer.putInt(pageID);
	}
	int getInfo()
	{
		return byteBuffer.getInt( POSITION_INFO );
	}
	
	static final String		TAG					= "CompanionUtilPacketLoginRequest";
	
	static final int	SIZE_PACKET			= 384;
	static final int	PASS_CODE_LEN		= 4;
	static final int	INFO_KIND_SYSTEMCOMPANION	= 0;
	static final int	INFO_KIND_GAMECOMPANION	= 1;
	static final int	INFO_SDK_VERSION		= 2;
	static final int	ACCOUNT_ID_LEN		= 64;
	static final int	COMPANION_NAME_LEN	= 256;
	static final int	OS_VERSION_LEN		= 16;
	static final int	MODEL_NAME_LEN		= 16;
	static final int	PIN_CODE_LEN		= 16;
	static final int	INFO_DEVICE_ANDROID	= 0;
	static final int	INFO_DEVICE_IOS		= 1;
	static final int	INFO_DEVICE_VITA	= 2;
	static final int	INFO_DEVICE_OTHERS	= 3;
	static final int	INFO_ACCOUNT_ID_HASHED	= 0;
	static final int	INFO_ACCOUNT_ID_RAW		= 1;
	static final int	POSITION_PASS_CODE		= 8;
	static final int	POSITION_INFO			= 12;
	static final int	POSITION_ACCOUNT_ID		= 16;
	static final int	POSITION_COMPANION_NAME	= 80;
	static final int	POSITION_OS_VERSION		= 336;
	static final int	POSITION_MODEL_NAME		= 352;
	static final int	POSITION_PIN_CODE		= 704;
}
