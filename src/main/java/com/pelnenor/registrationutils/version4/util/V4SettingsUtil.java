/*
 * Keeps the version 4 registration and connection settings in the app's default SharedPreferences,
 * with static getters and setters that each read or write one key. initialize must run first: it
 * stores the context and opens the preferences and a shared editor. Most setters reuse that editor
 * and commit synchronously after each put. Before initialize runs, every other method except
 * getMinVersion and isDeviceLogEnabled throws a NullPointerException. Getters give fixed defaults
 * for missing keys, and getServerUrl adds a scheme to the stored address, which
 * getV4ConnectionParameters passes on together with the stored device credentials.
 */
package com.pelnenor.registrationutils.version4.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenor.commonutils.bo.ConnectionParameters;
import com.pelnenor.commonutils.bo.ServerType;

public class V4SettingsUtil {
    public static final String CONNECTED_SERVER = "CONNECTED_SERVER";
    private static final String DEVICE_MODE = "DEVICE_MODE";
    private static final String TOKEN = "TOKEN";
    private static final String CLIENT = "CLIENT_TOKEN";
    private static final String CLIENT_KEY = "CLIENT_KEY";
    private static final String CURRENT_USER_EVENT_TYPE = "CURRENT_USER_EVENT_TYPE";
    /**
     * 0xea60 equals 60000 and 0x3e8 equals 1000; this class never reads either constant itself.
     */
    public static final int LONG_TIMEOUT = 0xea60;
    public static final int SHORT_TIMEOUT = 0x3e8;
    /**
     * These three are set together by initialize and stay null until it runs; the one editor is
     * shared by every setter that does not open its own.
     */
    private static SharedPreferences sharedPreferences;
    private static Context applicationContext;
    private static SharedPreferences.Editor editor;

    private static final String IS_REGISTERED = "IS_REGISTERED";
    private static final String IS_SIGNUP = "IS_SIGNUP";
    private static final String IS_USER_BLOCKED = "IS_USER_BLOCKED";
    private static final String HEADER = "HEADER";
    private static final String SUB_HEADER = "SUB_HEADER";
    private static final String THUMPNAIL = "THUMPNAIL";
    private static final String RESULT_TIMEOUT = "RESULT_TIMEOUT";
    private static final String IS_TEMPLATES_AVAILABLE = "IsTemplatesAvailable";
    private static final String USER_ID = "USER_ID";
    private static final String USER_NAME = "USER_NAME";
    private static final String GROUP_ID = "GROUP_ID";
    private static final String CAMERA_FACING = "CAMERA_FACING";
    private static final String IS_DEVICE_ACTIVATED = "IS_DEVICE_ACTIVATED";
    private static final String IS_DEVICE_FOUND = "IS_DEVICE_FOUND";
    private static final String SERVER_URL = "SERVER_URL";


    private static final String CUSTOMER_ID = "CUSTOMER_ID";
    private static final String DEVICE_USERNAME = "DEVICE_USERNAME";
    private static final String DEVICE_PASSWORD = "DEVICE_PASSWORD";

    private static final String MIN_SERVER_VERSION = "3.1.0";

    /**
     * True only when both the server URL and the user name are stored, since both reads default to
     * null.
     */
    public static boolean isSettingsFound() {
        String serverUrl = sharedPreferences.getString(SERVER_URL, null);
        String userName = sharedPreferences.getString(USER_NAME, null);
        return serverUrl != null && userName != null;
    }

    public static String getMinVersion() {
        return MIN_SERVER_VERSION;
    }

    public static void setServerUrl(String serverUrl) {
        editor.putString(SERVER_URL, serverUrl);
        editor.commit();
    }

    public static void setCurrentCamera(int camera) {
        editor.putInt(CAMERA_FACING, camera);
        editor.commit();
    }

    /**
     * Falls back to 1 when no camera has been stored.
     */
    public static int getCurrentCamera() {
        return sharedPreferences.getInt(CAMERA_FACING, 1);
    }


    /**
     * Uses its own editor and apply(), so the in-memory value changes at once and the disk write
     * happens later, unlike the setters that commit.
     */
    public static void setCurrentUserEventType(long eventType) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(CURRENT_USER_EVENT_TYPE, eventType);
        editor.apply();


    }




    public static void setUserName(String userName) {
        editor.putString(USER_NAME, userName);
        editor.commit();
    }

    /**
     * Returns 0 when no event type has been stored.
     */
    public static long getCurrentUserEventType() {
        return sharedPreferences.getLong(CURRENT_USER_EVENT_TYPE, 0);
    }

    public static String getUserName() {
        return sharedPreferences.getString(USER_NAME, null);
    }

    public static String getServerUrl() {
        String serverUrl = sharedPreferences.getString(SERVER_URL, null);
        if (serverUrl != null && !serverUrl.startsWith("https://") && !serverUrl.startsWith("http://")) {
            return "https://" + serverUrl;
        } else {
            return serverUrl;
        }

    }

    /**
     * A non-null key is stored and a null removes the entry, so getClientKey falls back to its
     * default; either way the change is committed through a fresh editor.
     */
    public static void setClientkey(String clientKey) {

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (clientKey != null) {
            editor.putString(CLIENT_KEY, clientKey);
        } else {
            editor.remove(CLIENT_KEY);
        }

        editor.commit();
    }

    public static String getClientKey() {

        // Gives "user" when no key is stored, including after a null was set.
        return sharedPreferences.getString(CLIENT_KEY, "user");

    }

    public static boolean isDeviceLogEnabled() {
        return true;
    }

    /**
     * Defaults to true when never set, as isDeviceFound does.
     */
    public static boolean isDeviceActivated() {
        return sharedPreferences.getBoolean(IS_DEVICE_ACTIVATED, true);
    }

    public static void setDeviceActivated(boolean isActivated) {
        editor.putBoolean(IS_DEVICE_ACTIVATED, isActivated);
        editor.commit();
    }

    public static boolean isDeviceFound() {
        return sharedPreferences.getBoolean(IS_DEVICE_FOUND, true);
    }

    public static void setDeviceFound(boolean isFound) {
        editor.putBoolean(IS_DEVICE_FOUND, isFound);
        editor.commit();
    }


    public static void setRegistered(boolean isReg) {
        editor.putBoolean(IS_REGISTERED, isReg);
        editor.commit();
    }

    /**
     * Defaults to false, as isSignedUp and isUserBlocked do.
     */
    public static boolean isRegistered() {
        return sharedPreferences.getBoolean(IS_REGISTERED, false);
    }

    public static void setSignedUp(boolean isSignup) {
        editor.putBoolean(IS_SIGNUP, isSignup);
        editor.commit();
    }

    public static boolean isSignedUp() {
        return sharedPreferences.getBoolean(IS_SIGNUP, false);
    }

    public static void setUserBlocked(boolean isBlocked) {
        editor.putBoolean(IS_USER_BLOCKED, isBlocked);
        editor.commit();
    }

    public static boolean isUserBlocked() {
        return sharedPreferences.getBoolean(IS_USER_BLOCKED, false);
    }
    /**
     * Must run before any method that touches the preferences; calling it again replaces both the
     * preferences and the shared editor.
     */
    public static void initialize(Context con) {
        applicationContext = con;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        editor = sharedPreferences.edit();
    }

    /**
     * Stores the constant's name, so a null value throws a NullPointerException.
     */
    public static void setConnectedServer(ServerType value) {
        editor.putString(CONNECTED_SERVER, value.name());
        editor.commit();
    }

    /**
     * A missing key gives ServerType.None, while a stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    public static ServerType getConnectedServer() {
        return ServerType.valueOf(sharedPreferences.getString(CONNECTED_SERVER, ServerType.None.name()));
    }



    /**
     * Combines the scheme-normalized URL from getServerUrl, a fixed true flag, and the stored
     * device user name and password, each of which is an empty string when absent.
     */
    public static ConnectionParameters getV4ConnectionParameters(String logTag) {
        String deviceUserName = sharedPreferences.getString(DEVICE_USERNAME, "");
        String devicePassword = sharedPreferences.getString(DEVICE_PASSWORD, "");
        return new ConnectionParameters(getServerUrl(), true, deviceUserName, devicePassword);
    }

}
