// Plain stand-in for the QR scanner view library's listener (com.mylhyl.zxing.scanner), which no
// registry serves. Own code, written from the callers in this tree (user/ClassSignInActivity).
package com.mylhyl.zxing.scanner;

import android.graphics.Bitmap;

import com.google.zxing.client.result.ParsedResult;

public interface OnScannerCompletionListener {

    /**
     * A code was decoded: the raw zxing result, what zxing core's ResultParser makes of it, and
     * the camera image (null in this stand-in).
     */
    void OnScannerCompletion(com.google.zxing.Result rawResult, ParsedResult parsedResult, Bitmap barcode);
}
