/*
 * Shows a screen titled from R.string.user_name6 whose WebView displays the HTML page
 * attention.html bundled in the app's assets.
 */
package com.jalrelia.kmyjexamapp.user;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;

public class AttentionActivity extends BaseSettingActivity {

    private WebView webView;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_attention, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.user_name6));

        webView = findViewById(R.id.webview_attention);
        webView.loadUrl("file:///android_asset/attention.html");
    }

}
