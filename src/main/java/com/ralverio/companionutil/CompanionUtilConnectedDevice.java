/*
 * Reads and clears one connected-device string kept under KEY_NAME in a private SharedPreferences
 * file named by PREFERENCE_NAME.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class CompanionUtilConnectedDevice {

  // ===========================================================
  // Constants
  // ===========================================================

  private static final String PREFERENCE_NAME = "com.ralverio.companionutil.connected_device";
  private static final String KEY_NAME = "key_connected_device";

  // ===========================================================
  // Methods
  // ===========================================================
  static String get(Activity activity) {
    SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    // Returns an empty string when no value is stored.
    return sharedPreferences.getString(KEY_NAME, new String());
  }

  static void set(Activity activity, String userName) {
    // do nothing
  }

  static void clear(Activity activity) {
    SharedPreferences sharedPreferences = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    // Removes every key in this preference file, not only KEY_NAME. commit writes the change
    // synchronously.
    sharedPreferences.edit().clear().commit();
  }

}
