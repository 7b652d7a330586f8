/*
 * Shared constants and helpers for the device identifier generators. They cover preference names
 * for cached values, the manufacturer name constants and the hex encoding of the finished bytes.
 * getDeviceType classifies the manufacturer string so CompanionUtilDuidGenerator can choose the
 * matching generator.
 */
package com.ralverio.companionutil.np;

import com.ralverio.companionutil.CompanionUtilLogWriter;

import java.io.File;

abstract class CompanionUtilDuidBase {
	protected static final String PREF_NAME = "com.ralverio.companionutil.CompanionUtilDuidGeneratorSharedPrefFile";
	protected static final String PREF_KEY_WIFI_MAC_ADDRESS = "KEY_WIFI_MAC_ADDRESS";
	protected static final String PREF_KEY_DUID = "KEY_DUID";
  
	protected static final String JAR_FLE_PATH = "/system/framework/com.sonyericsson.privateapis_impl.jar";
	protected static final String SONY_MANUFACTURE = "Sony";
	protected	static final String SEMC_MANUFACTURE = "Sony Ericsson";
                
	protected final static String GENERIC_MANUFACTURE = "Generic";
	protected final static String MACADDRESS_SEPARATOR = ":";


	/**
	 * Each byte becomes two lowercase hex digits, with a leading zero below 16, so {0x0A, 0xFF}
	 * gives "0aff". A null input gives null.
	 */
	protected static String asHex(byte[] hash) {
		String hexString = null;
		if (hash != null) {
			StringBuffer buf = new StringBuffer(hash.length << 1);
			for (int i = 0; i < hash.length; i++) {
				int hexPart = hash[i] & 0xff;
				if (hexPart < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(hexPart));
			}
			hexString = buf.toString();
		}
		return hexString;
	}
	private static boolean isSonyEricssonName(String name) {
		return name.equals(SEMC_MANUFACTURE);
	}
	private static boolean isSonyName(String name) {
		return name.equals(SONY_MANUFACTURE);
	}
	
	private static boolean hasSemcPrivateJar() {
		return new File(JAR_FLE_PATH).exists();
	}

	/**
	 * The match is exact and case-sensitive. SONY_MANUFACTURE maps to SEMC_MANUFACTURE when the
	 * file at JAR_FLE_PATH exists, and to itself otherwise. SEMC_MANUFACTURE maps to itself, and
	 * anything else maps to GENERIC_MANUFACTURE. manufacture must not be null, since equals is
	 * called on it.
	 */
	protected static String getDeviceType(String manufacture) {

		CompanionUtilLogWriter.verbose("manufacture=" + manufacture);
		String deviceType;

		if (isSonyName(manufacture)) {
			if (hasSemcPrivateJar()) {
				deviceType = SEMC_MANUFACTURE;
				CompanionUtilLogWriter.verbose("device type - " + deviceType);
			} else {
				deviceType = SONY_MANUFACTURE;
				CompanionUtilLogWriter.verbose("device type - " + deviceType);
			}
		} else if (isSonyEricssonName(manufacture)) {
				deviceType = SEMC_MANUFACTURE;
				CompanionUtilLogWriter.verbose("device type - " + deviceType);
		} else {
			deviceType = GENERIC_MANUFACTURE;
			CompanionUtilLogWriter.verbose("device type - " + deviceType);
		}
		return deviceType;
	}
}
