// Plain stand-in for the QR scanner view library's options (com.mylhyl.zxing.scanner), which no
// registry serves. Own code, written from the callers in this tree (user/ClassSignInActivity).
package com.mylhyl.zxing.scanner;

import android.graphics.Color;

public class ScannerOptions {

    String tipText;
    boolean tipTextToFrameTop;
    int tipTextColor = Color.WHITE;

    public static class Builder {

        private final ScannerOptions options = new ScannerOptions();

        /** The stand-in decodes nothing itself, so the mode is not kept. */
        public Builder setScanMode(String scanMode) {
            return this;
        }

        public Builder setTipText(String tipText) {
            options.tipText = tipText;
            return this;
        }

        public Builder setTipTextToFrameTop(boolean tipTextToFrameTop) {
            options.tipTextToFrameTop = tipTextToFrameTop;
            return this;
        }

        public Builder setTipTextColor(int tipTextColor) {
            options.tipTextColor = tipTextColor;
            return this;
        }

        public ScannerOptions build() {
            return options;
        }
    }
}
