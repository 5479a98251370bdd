/*
 * Application subclass holding a debug flag and a process-wide student number.
 */
package com.jalrelia.kmyjexamapp.util;

import android.app.Application;

public class GlobalData extends Application {
    public static final boolean IF_DEBUG = false;

    public static String StudentNo;
}
