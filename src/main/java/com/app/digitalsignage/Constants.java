/*
 * Process-wide mutable statics shared by the activities, services and receiver. IDLE_RESTART,
 * TEMPLATES_PLAYING and GET_RESPONSE act as switches for the restart logic, and AVAILABLE_VERSION
 * is sent with each server restart check.
 */
package com.app.digitalsignage;

import android.content.Context;

public class Constants {
    /**
     * The broadcast receiver uses this both as the key of the extra it reads and as a value it
     * resets to "false".
     */
    public static String RESTART_URL = "false";
    public static String URL;
    public static Context CONTEXT;
    public static final String APP_VERSION_URL = "https://app.player-portal.example/.apk/";
    public static final String APP_DOWNLOAD_URL = "https://app.player-portal.example/.apk/player.apk";
    /**
     * RestartService's server checks return at once while this is false.
     */
    public static boolean GET_RESPONSE = false;
    public static int TIMEOUT;
    public static String CURRENT_VERSION = BuildConfig.VERSION_NAME;
    public static String AVAILABLE_VERSION = " ";
    /**
     * TimerActivity sets this false while it is in front and true when it pauses; IdleService
     * restarts only while it is true.
     */
    public static boolean IDLE_RESTART = false;
    public static boolean TEMPLATES_PLAYING = false;
    public static boolean IS_SCREEN_SAVING = false;
    public static boolean ON_START = true;
}
