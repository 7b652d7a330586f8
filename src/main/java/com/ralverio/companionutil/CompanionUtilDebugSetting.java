package com.ralverio.companionutil;

import java.math.BigDecimal;

/**
 * This class has information of debug settings. 
 */
public class CompanionUtilDebugSetting {

  // ===========================================================
  // Constants
  // ===========================================================
  static final int INVALID_VERSION = -1;

  // ===========================================================
  // Fields
  // ===========================================================

  private boolean debug = false;
  private boolean encrypt;

  private int applicationVersion = INVALID_VERSION;

  // ===========================================================
  // Constructors
  // ===========================================================
  CompanionUtilDebugSetting() {
    // do nothing
  }

  // ===========================================================
  // Methods
  // ===========================================================
  int calculateVersion(String version) {
    int ret_version = INVALID_VERSION;
    try {
      // The value is rounded to one decimal, half up. For example, "1.45" becomes 1.5, so 15 - 10
      // + (1 << 16) = 65541. Null or non-numeric text returns INVALID_VERSION.
      final Double value = new Double(new BigDecimal(String.valueOf(version))
        .setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
      final int intValue = value.intValue();
      // major version in the upper 16 bits, first decimal digit as minor
      ret_version = (int) (value * 10) - intValue * 10 + (intValue << 16);
    } catch (Exception e) {
      CompanionUtilLogWriter.error("cause exception calculateVersion " + String.valueOf(e.getClass()));
    }
    return ret_version;
  }

  int getApplicationVersion() {
    return this.applicationVersion;
  }

  boolean isDebug() {
    return debug;
  }

  /**
   * False unless setEncript has been called.
   */
  boolean isEncript() {
    return encrypt;
  }

  void setApplicationVersion(int version) {
    this.applicationVersion = version;
  }

  void setApplicationVersion(String version) {
    this.applicationVersion = this.calculateVersion(version);
  }

  /**
   * Sets whether debug settings are enabled.
   *
   * @param enabled true to enable debug settings
   */
  void setDebug(boolean enabled) {
    this.debug = enabled;
  }

  /**
   * Sets whether encryption is enabled.
   *
   * @param enabled true to enable encryption
   */
  void setEncript(boolean enabled) {
    this.encrypt = enabled;
  }

}
