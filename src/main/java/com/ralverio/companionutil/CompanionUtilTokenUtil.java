package com.ralverio.companionutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Keeps the refresh token across starts, and obscures the strings the library stores or embeds:
 * convert() masks a string and encodes it in Base64, invert() undoes it.
 */
public class CompanionUtilTokenUtil {
	private static final String PREF_NAME = "com.ralverio.companionutil.token";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final byte[] MASK = "TRQ5CY".getBytes(Charset.forName("US-ASCII"));
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final SharedPreferences mPreferences;

	public CompanionUtilTokenUtil(Context context) {
		mPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public String loadRefreshToken() {
		String stored = mPreferences.getString(KEY_REFRESH_TOKEN, null);
		return stored == null ? null : invert(stored);
	}

	public void saveRefreshToken(String refreshToken) {
		mPreferences.edit().putString(KEY_REFRESH_TOKEN, refreshToken == null ? null : convert(refreshToken)).commit();
	}

	public void clearRefreshToken() {
		mPreferences.edit().remove(KEY_REFRESH_TOKEN).commit();
	}

	private static byte[] mask(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= MASK[i % MASK.length];
		}
		return data;
	}

	public static String convert(String plain) {
		return Base64.encodeToString(mask(plain.getBytes(UTF8)), Base64.NO_WRAP);
	}

	public static String invert(String converted) {
		return new String(mask(Base64.decode(converted, Base64.NO_WRAP)), UTF8);
	}
}
