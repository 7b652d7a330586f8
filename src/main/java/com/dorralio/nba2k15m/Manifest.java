/*
 * Holds the app's custom permission name as a string constant.
 */
package com.dorralio.nba2k15m;

public final class Manifest { 
  public static final class permission {
    public static final String C2D_MESSAGE = "com.dorralio.nba2k15m.permission.C2D_MESSAGE";
  }     
}
