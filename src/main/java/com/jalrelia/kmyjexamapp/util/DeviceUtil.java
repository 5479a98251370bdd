/*
 * Guesses whether the app runs on physical hardware by matching android.os.Build strings against
 * emulator markers. Any single match makes isRealDevice return false.
 */
package com.jalrelia.kmyjexamapp.util;

import android.os.Build;

public class DeviceUtil {

    /**
     * False when android.os.Build shows the marks of an emulator.
     */
    public static boolean isRealDevice() {
        // The last test counts only when BRAND and DEVICE both start with "generic"; either one
        // alone is not enough.
        return !(Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")));
    }
}
