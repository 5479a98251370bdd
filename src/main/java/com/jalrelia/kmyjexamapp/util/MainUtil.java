/*
 * Static helpers with no state: alert and loading dialogs returned already shown, window dimming,
 * the Bluetooth adapter and GPS state, and the gap between two timestamps.
 */
package com.jalrelia.kmyjexamapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainUtil {

    /**
     * Shows a dialog with an OK button and returns it already shown.
     */
    public static AlertDialog showAlertDialog(Context context, String title, String message) {
        // The null listener means OK only closes the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * A shown, non-cancelable dialog with a spinner beside the text. The caller dismisses it.
     */
    public static AlertDialog showLoadingAlertDialog(Context context, String text) {
        return showProgressDialog(context, text, LinearLayout.HORIZONTAL);
    }

    /**
     * A shown, non-cancelable dialog with a spinner above the text. The caller dismisses it.
     */
    public static AlertDialog showAnimationLoadingAlertDialog(Context context, String text) {
        return showProgressDialog(context, text, LinearLayout.VERTICAL);
    }

    private static AlertDialog showProgressDialog(Context context, String text, int orientation) {
        // 16dp in pixels. At density 2.0 this is 32, so the text gets 32 px at the sides and 16 px
        // above and below.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        layout.addView(textView);
        return new AlertDialog.Builder(context)
                .setView(layout)
                .setCancelable(false)
                .show();
    }

    /**
     * Sets the window's alpha: below 1 dims the activity behind a popup, 1 restores it.
     */
    public static void setBackgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Ranges from 0 (fully transparent) to 1 (opaque).
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    public static BluetoothAdapter getDefaultAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // BluetoothManager.getAdapter returns null on a device without Bluetooth.
        return bluetoothManager.getAdapter();
    }

    public static boolean getGpsIsOPEN(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks only the GPS provider; network location is not considered.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * a - b in milliseconds; both are "yyyy-MM-dd HH:mm:ss".
     */
    public static long getDiffDate(String a, String b) throws ParseException {
        // Both strings are parsed in the same zone, so the zone cancels out. If a is 90 seconds
        // after b the result is 90000, and if a is earlier it is negative. Malformed text throws
        // ParseException.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return format.parse(a).getTime() - format.parse(b).getTime();
    }
}
