// Plain stand-in for the QR scanner view library's camera view (com.mylhyl.zxing.scanner), which
// no registry serves. Own code, written from the callers in this tree (user/ClassSignInActivity,
// layout activity_class_sign_in). The camera is a device: this view only shows a plain frame
// with the tip text, and a decoded code is handed in through handleDecode.
package com.mylhyl.zxing.scanner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

public class ScannerView extends FrameLayout {

    private final TextView tvTip;
    private OnScannerCompletionListener listener;
    private boolean previewing;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(4, Color.GREEN);
        setBackground(frame);
        tvTip = new TextView(context);
        addView(tvTip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnScannerCompletionListener(OnScannerCompletionListener listener) {
        this.listener = listener;
    }

    public void setScannerOptions(ScannerOptions options) {
        tvTip.setText(options.tipText);
        tvTip.setTextColor(options.tipTextColor);
        tvTip.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                (options.tipTextToFrameTop ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL));
    }

    /** Starts the (stand-in) camera preview: decoded codes are handed on from now on. */
    public void onResume() {
        previewing = true;
    }

    /** Stops the preview: nothing is handed on until the next onResume. */
    public void onPause() {
        previewing = false;
    }

    /**
     * Plays the camera's decoder: hands a decoded code to the listener as zxing core parses it,
     * with no camera image. Ignored while the preview is paused.
     */
    public void handleDecode(Result rawResult) {
        if (previewing && listener != null) {
            listener.OnScannerCompletion(rawResult, ResultParser.parseResult(rawResult), null);
        }
    }
}
