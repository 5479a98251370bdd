/*
 * Wraps the private preferences file "config" in one shared instance with typed getters, saves and
 * removal. Every write goes through apply.
 */
package com.jalrelia.kmyjexamapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences. Each key keeps the type it was saved with, so read it with the
 * getter of that type.
 */
public class SPUtil {
    private static final String SP_NAME = "config";

    private static SPUtil instance;

    private final Context context;
    private final SharedPreferences sp;

    private SPUtil(Context context) {
        this.context = context;
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context.
     */
    public static synchronized SPUtil getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance, which then opens the same file.
        if (instance == null || instance.context != appContext) {
            instance = new SPUtil(appContext);
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        // Reading a key stored under another type throws ClassCastException; an absent key gives
        // defValue.
        return sp.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void saveData(String key, String value) {
        // apply updates memory at once, so a read right after sees the value. The disk write
        // happens later and reports no result.
        sp.edit().putString(key, value).apply();
    }

    public void saveData(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void saveData(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        // Removing a key that is not there changes nothing.
        sp.edit().remove(key).apply();
    }
}
