/*
 * Keeps the app's settings and status in mutable static fields that other classes read and write
 * directly. When the process starts, it fills the domain, user name and UID from default shared
 * preferences, and keeps each field's default when its key is absent.
 */
package com.lorsaro.eclient;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppContext extends Application {

    public static String DOMAIN = "";
    public static String USER_NAME = "";
    public static String USER_PASSWORD = "";
    public static String USER_UID = "";
    public static String USER_VIEW = "usr";
    public static Boolean KISOK = false;
    public static Boolean SCREENON = true;
    public static boolean IS_CONNECTED = false;
    public static int BATTERY = 10;
    public static int G_PING_INTERVAL_SECONDS = 10 * 60;
    public static boolean G_HAS_LED = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // The settings saved by MainActivity's setup
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // USER_PASSWORD is not restored here, so it starts empty in each new process.
        DOMAIN = prefs.getString("DOMAIN", DOMAIN);
        USER_NAME = prefs.getString("USER_NAME", USER_NAME);
        USER_UID = prefs.getString("USER_UID", USER_UID);
    }
}
