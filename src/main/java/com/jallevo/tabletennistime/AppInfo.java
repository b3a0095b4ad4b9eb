/*
 * Shared constants: log tag, preferences file name, storage folders, result codes and a debug
 * switch.
 */
package com.jallevo.tabletennistime;

import android.app.Application;

public class AppInfo extends Application {

  private static AppInfo mAppInfo = null;

  public static final String TAG = "TableTennisTime";

  public static final String PREFS_NAME = "TableTennisTimePrefs";

  public static  String MYFOLDER = "/sdcard/jallevo/tabletennistime/";

  public static final String URIFOLDER = "/sdcard/DCIM/Camera/";  

  /**
   * ChatActivity also branches on this flag to choose which login credentials to use.
   */
  public static boolean DEBUG = true;
  
  public static final int SUCCESS_RETURN_CODE = 1;
  
  public static final int ERROR_RETURN_CODE = -1;
}
