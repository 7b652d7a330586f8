/*
 * Builds a device identifier from telephony and Wi-Fi data and caches its hex form in private
 * shared preferences. generateDuid checks permissions, picks a generator from the manufacturer,
 * gathers the device ID and, on non-phones, the Wi-Fi MAC, then passes them to the generator's
 * generate. generateDuidStr returns the cached string, or generates and stores a new one. The MAC
 * is cached too, so a later read that reports none can fall back to the stored value.
 */
package com.ralverio.companionutil.np;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralverio.companionutil.CompanionUtilTokenUtil;

public class CompanionUtilDuidGenerator extends CompanionUtilDuidBase {

	/**
	 * Returns null when either permission is missing, or when the generator throws
	 * IllegalStateException because neither a MAC nor a device ID is available.
	 */
	public static byte[] generateDuid(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			return null;
		}

		byte[] retData = null;
		String deviceType = getDeviceType(getManufacturer());
		CompanionUtilDuidGeneratorBase duidGenerator;
		if (deviceType.equals(SEMC_MANUFACTURE)) {
			duidGenerator = new CompanionUtilDuidSemcGenerator();
		} else {
			duidGenerator = new CompanionUtilDuidGenericGenerator();
		}
		String deviceId = null;
		String macAddress = null;

		// Phones (GSM or CDMA) pass only the device ID. Other devices also pass the MAC, which the
		// generator prefers whenever it is non-empty.
		if (isMobilePhone(context)) {
			deviceId = getDeviceId(context);
		} else {
			deviceId = getDeviceId(context);
			macAddress = getMacAddress(context,MACADDRESS_SEPARATOR);
		}
		try {
			retData = duidGenerator.generate(getManufacturer(), getDevide(),
					deviceId, macAddress);
		} catch (IllegalStateException e) {
			retData = null;
		}
		return retData;
	}
	
	/**
	 * A failed generation stores nothing, so the next call tries again. A stored value is returned
	 * without regenerating.
	 */
	public static String generateDuidStr(Context context){
		String duid = getStoredDuidStr(context);
		if (duid == null) {
			byte[] generatedDuid = generateDuid(context);
			if (generatedDuid != null) {
				duid = asHex(generatedDuid);
				setStoredDuidStr(context, duid);
			} else {
				duid = null;
			}
		}
		return duid;
	}
	
	private static SharedPreferences getPreferences(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		return pref;
	}
	
	private static String getStoredDuidStr(Context context) {
		SharedPreferences pref = getPreferences(context);
		// The stored value is read back through invert, the counterpart of the convert call in
		// setStoredDuidStr.
		String storedDuid = pref.getString(PREF_KEY_DUID, null);
		if (storedDuid != null) {
			storedDuid = CompanionUtilTokenUtil.invert(storedDuid);
		}
		return storedDuid;
	}

	private static void setStoredDuidStr(Context context, String duid){
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor pedit = prefs.edit();
		String strToStore = null;
		if (duid != null){
			strToStore = CompanionUtilTokenUtil.convert(duid);
		} else {
			strToStore = duid;
		}
		pedit.putString(PREF_KEY_DUID, strToStore);
		pedit.commit();
	}
	
	private static String getWifiMacAddress(Context context) {
		SharedPreferences pref = getPreferences(context);
		String macAddress = pref.getString(PREF_KEY_WIFI_MAC_ADDRESS, null);
		return macAddress;
	}

	private static void setWifiMacAddress(Context context, String macAddress) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor pedit = prefs.edit();
		pedit.putString(PREF_KEY_WIFI_MAC_ADDRESS, macAddress);
		pedit.commit();
	}

	/**
	 * Returns null when there is no Wi-Fi service, no connection info, or no MAC either live or
	 * cached. Removing the separator turns a 17-character colon-separated MAC into 12 characters.
	 */
	private static String getMacAddress(Context context, String separator) {
		String macAddress = null;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				macAddress = wifiInfo.getMacAddress();
				if (macAddress == null) {
					macAddress = getWifiMacAddress(context);
					if (macAddress == null) {
						return null;
					}
				} else {
					setWifiMacAddress(context, macAddress);
				}
				macAddress = macAddress.replaceAll(separator, "");
			}
		}
		return macAddress;
	}
	
	private static String getDevide() {
		return Build.DEVICE;
	}
	
	private static String getManufacturer() {
		return Build.MANUFACTURER;
	}
	/**
	 * Any other phone type, including none, counts as not a phone.
	 */
	private static boolean isMobilePhone(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = telephonyManager.getPhoneType();
		boolean isPhone = (phoneType == TelephonyManager.PHONE_TYPE_GSM)
				|| (phoneType == TelephonyManager.PHONE_TYPE_CDMA);
		return isPhone;
	}
	private static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	private CompanionUtilDuidGenerator() {
	}
}
