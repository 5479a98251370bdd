/*
 * Shows short or long toasts through one show method, which checks the calling thread's looper
 * before touching the UI.
 */
package com.jalrelia.kmyjexamapp.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Safe to call from any thread: off the main thread the toast is posted to the main looper.
 */
public class ToastUtil {

    public static void toastShort(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void toastLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String text, final int duration) {
        // myLooper is null on a thread without a looper, so such callers also take the posting
        // branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            // The final parameters are captured by the runnable, which the main thread runs later;
            // the toast appears only then.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
