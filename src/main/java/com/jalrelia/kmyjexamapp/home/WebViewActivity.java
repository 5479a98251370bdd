/*
 * In-app browser: loads the "url" extra in a JavaScript-enabled WebView. Cookies for that URL are
 * set first. The "title" extra is used as the title, or the page's own title once it finishes
 * loading if no title extra was given. A loading view covers the page until onPageFinished.
 */
package com.jalrelia.kmyjexamapp.home;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.cookie.CookieUtil;
import com.jalrelia.kmyjexamapp.util.StringUtil;

/**
 * @Title: WebViewActivity
 * @Description: 程序内置浏览器页面
 */
public class WebViewActivity extends BaseSettingActivity {

    private WebView webView;
    private LinearLayout llLoading;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_webview, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initListener();
        initData();
    }

    private void initView() {
        webView = findViewById(R.id.webview_base);
        webView.getSettings().setJavaScriptEnabled(true);
        llLoading = findViewById(R.id.ll_webview_loading);
    }

    private void initListener() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A missing or empty "title" extra means the page's own title replaces it each
                // time a page finishes.
                if (StringUtil.isNullOrEmpty(getIntent().getStringExtra("title"))) {
                    setTitle(view.getTitle());
                }
                llLoading.setVisibility(View.GONE);
            }
        });
    }

    protected void initData() {
        try {
            setTitle(getIntent().getStringExtra("title"));
            String url = getIntent().getStringExtra("url");
            Log.d("TAG", "url：" + url);
            // Cookies are set before loadUrl, so the first request already carries them.
            CookieUtil.setWebViewCookie(this, url);
            llLoading.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
