/*
 * Shows one news item whose id comes from the "news_id" extra (0 if absent). The WebView first
 * loads a portal page for that id while a request fetches the item's details. On success, message
 * 2 makes the Handler fill the title and date and replace the WebView content with the returned
 * HTML. Any failure posts message 1, which shows a toast. onDestroy drops pending messages before
 * destroying the WebView.
 */
package com.jalrelia.kmyjexamapp.news;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.NewsDetailInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;

/**
 * 新闻详情界面
 */
public class NewsDetailActivity extends BaseSettingActivity {
    private WebView webView;
    private TextView tvTitle, tvDate;
    private int newsId;
    private NewsDetailInfo newsDetailInfo;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                setNewsDetailData();
            } else if (msg.what == 1) {
                ToastUtil.toastLong(context, "新闻详细信息加载失败");
            }
        }
    };

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_news_detail, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("新闻详细信息");
        // initView must precede the other two, and initData must precede getNewsDetailInfo because
        // it sets the newsId used in the request URL.
        initView();
        initData();
        getNewsDetailInfo();
    }

    private void initView() {
        webView = findViewById(R.id.webview_news_detail);
        webView.getSettings().setJavaScriptEnabled(true); // 设置是否支持javascript
        tvTitle = findViewById(R.id.tv_news_detail_title);
        tvDate = findViewById(R.id.tv_news_detail_date);
    }

    private void initData() {
        try {
            // A missing extra yields id 0, which is still sent in both URLs.
            newsId = getIntent().getIntExtra("news_id", 0);
            String url = String.format("https://news-portal.example/portal/client-page/index.jsp?newsId=%s", newsId);
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取新闻详细信息
     */
    private void getNewsDetailInfo() {
        String url = String.format("%sKmmcCollegeNews.action?verb=get&target=getNewsDetailInfo&newsId=%s",
                OkHttpUtil.WebRoot, newsId);
        Request request = new Request.Builder().
                url(url).
                build();
        OkHttpUtil.getClient(this).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A missing body, malformed JSON or null params throws and is reported as message
                // 1.
                try {
                    String resString = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(resString, Result.class);
                    if (result.isSuccess()) {
                        // Kept in a field because setNewsDetailData reads it later, when the
                        // Handler processes message 2.
                        newsDetailInfo = GsonUtil.getInstance()
                                .fromJson(result.getParams().get("entity"), NewsDetailInfo.class);
                        if (newsDetailInfo != null) {
                            handler.sendEmptyMessage(2);
                        } else handler.sendEmptyMessage(1);
                    } else handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * 设置详情数据
     */
    private void setNewsDetailData() {
        tvTitle.setText(newsDetailInfo.getTitle());
        // The "T" separating date and time in the release time string is replaced by a space
        // before display.
        tvDate.setText(String.format("发布于 %s", newsDetailInfo.getReleaseTime().replace("T", " ")));
        // Loading the HTML with WebRoot as base URL lets relative links and images in the body
        // resolve against the server.
        webView.loadDataWithBaseURL(OkHttpUtil.WebRoot, newsDetailInfo.getNews(),
                "text/html", "utf-8", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing queued messages keeps a pending message 2 from reaching setNewsDetailData after
        // the WebView is destroyed.
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
    }

}
