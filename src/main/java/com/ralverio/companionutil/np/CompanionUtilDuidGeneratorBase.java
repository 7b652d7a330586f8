/*
 * Assembles identifier bytes in a fixed layout: two reserved zero bytes, a two-byte company code,
 * a two-byte product code, a two-byte payload length in bits, then the payload. Subclasses supply
 * the codes and the payload. The helpers here build the payload header, turn integers into
 * big-endian bytes, encode strings as UTF-8 and pad or cut strings to a fixed length.
 */
package com.ralverio.companionutil.np;

import com.ralverio.companionutil.CompanionUtilLogWriter;

import java.io.UnsupportedEncodingException;

abstract class CompanionUtilDuidGeneratorBase {
	private static final int RESERVED = 0;
	private static final char PAD_CHAR = 'X';
	private static final int BITS_PER_BYTE = 8;
	private static final int FIELD_SIZE_HEADER = 2;
	private static final int COMPANY_CODE_SIZE = 2;
	private static final int PRODUCT_CODE_SIZE = 2;
	private static final int LENGTH_FIELD_SIZE = 2;
	private static final String ENCODING = "UTF-8";

	protected CompanionUtilDuidGeneratorBase() {
	}

	protected abstract int getCompanyCode();

	protected abstract int getProductCode();

	protected abstract byte[] getPayload(String manufacture, String device,
			String deviceId, String macAddress);


	/**
	 * Uses macAddress unless it is null or empty, otherwise deviceId, and fits the result to
	 * payloadHeaderMaxLength keeping its end. With a limit of 15, a 12-character MAC gets three
	 * 'X' appended and a 16-character ID loses its first character. Returns null when both inputs
	 * are null.
	 */
	protected String getPayloadHeaderAsString(String deviceId, String macAddress, int payloadHeaderMaxLength){
		String payloadHeader = macAddress;
		if (payloadHeader == null || payloadHeader.length() == 0) {
			payloadHeader = deviceId;
		}
		if (payloadHeader != null) {
			payloadHeader = adjust(payloadHeader, PAD_CHAR,
					payloadHeaderMaxLength, false);
		}
		return payloadHeader;
	}

	private static int copyBytes(byte[] dest, byte[] src, int destPos, int srcLen) {
		System.arraycopy(src, 0, dest, destPos, srcLen);
		return srcLen;
	}

	/**
	 * Writes the lowest size bytes of i, most significant first, and drops any higher bytes; e.g.
	 * i=296 with size 2 gives 0x01, 0x28.
	 */
	protected byte[] intToBytesOfBigEndian(int i, int size) {
		byte[] bytes = new byte[size];
		for (int j = 0, shift = (size - 1) * BITS_PER_BYTE; shift >= 0; j++, shift -= BITS_PER_BYTE) {
			bytes[j] = (byte) ((i >> shift) & 0xFF);
		}
		return bytes;
	}

	protected byte[] stringToBytes(String str) {
		byte[] bytes = null;
		try {
			bytes = str.getBytes(ENCODING);
		} catch (UnsupportedEncodingException e) {
			CompanionUtilLogWriter.error("cannot get bytes from string : " + e);
		}
		return bytes;
	}

	/**
	 * With forward, a longer string keeps its first size characters; otherwise it keeps its last.
	 * A shorter string is padded at the end with padchar.
	 */
	protected String adjust(String src, char padchar, int size, boolean forward) {
		String dest = src;
		if (src.length() > size) {
			if (forward == true) {
				dest = src.substring(0, size);
			} else {
				dest = src.substring(src.length() - size);
			}
		} else if (src.length() < size) {
			StringBuffer sb = new StringBuffer(src);
			for (int i = src.length(); i < size; i++) {
				sb.append(padchar);
			}
			dest = sb.toString();
		}
		return dest;
	}

	/**
	 * Returns null when the subclass gives no payload. A 37-byte payload gives a length field of
	 * 296 bits (0x0128) and a 45-byte result. Because the bit count is kept in two bytes, payloads
	 * of 8192 bytes or more wrap.
	 */
	public byte[] generate(String manufacture, String device, String deviceId,
			String macAddress) {

		byte[] dataReserved = intToBytesOfBigEndian(RESERVED,
				FIELD_SIZE_HEADER);
		byte[] dataCompanyCode = intToBytesOfBigEndian(getCompanyCode(),
				COMPANY_CODE_SIZE);
		byte[] dataProductCode = intToBytesOfBigEndian(getProductCode(),
				PRODUCT_CODE_SIZE);
		byte[] dataPayload = getPayload(manufacture, device, deviceId,
				macAddress);

		if (dataPayload == null) {
			CompanionUtilLogWriter.error("payload not found");
			return null;
		}

		int duidlen = dataReserved.length + dataCompanyCode.length
				+ dataProductCode.length + LENGTH_FIELD_SIZE
				+ dataPayload.length;
		byte[] dataDuid = new byte[duidlen];
		int i = 0;

		// copyBytes returns the number of bytes copied, so i always points at the next free
		// position.
		i += copyBytes(dataDuid, dataReserved, i, dataReserved.length);
		i += copyBytes(dataDuid, dataCompanyCode, i, dataCompanyCode.length);
		i += copyBytes(dataDuid, dataProductCode, i, dataProductCode.length);

		byte[] dataLength = intToBytesOfBigEndian(dataPayload.length
				* BITS_PER_BYTE, LENGTH_FIELD_SIZE);
		i += copyBytes(dataDuid, dataLength, i, dataLength.length);
		i += copyBytes(dataDuid, dataPayload, i, dataPayload.length);

		return dataDuid;
	}

}
