/*
 * Loads one category of news briefs, chosen by the "source" argument (2 if absent), and shows them
 * in a pull-to-refresh list. The OkHttp callback runs off the main thread, so it only parses the
 * reply into newsList and posts message 4 for success or 3 for any failure. The Handler then stops
 * the spinner and updates the views. Tapping a row opens NewsDetailActivity with that row's id.
 */
package com.jalrelia.kmyjexamapp.news;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.adapter.NewsListAdapter;
import com.jalrelia.kmyjexamapp.bean.NewsInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.util.List;

/**
 * 新闻分类界面
 */
public class NewsClassifyFragment extends Fragment {

    private Handler handler = new Handler() {
        // Refreshing stops for every message while the host is there, so the spinner ends on both
        // success and failure.
        @Override
        public void handleMessage(Message msg) {
            // Replies can arrive after the fragment has left its activity; then no view is
            // touched.
            if (getActivity() == null) {
                return;
            }
            // 停止刷新
            swipeRefreshLayout.setRefreshing(false);
            // Message 3 is failure: if a list is already shown it stays and a toast reports the
            // error, otherwise the hint appears over the empty list. Message 4 hides the hint and
            // installs a new adapter over the latest newsList.
            if (msg.what == 3) {
                if (lvNews.getAdapter() != null) {
                    ToastUtil.toastLong(getContext(), getString(R.string.news_loading_failed));
                } else tvHint.setVisibility(View.VISIBLE);
            } else if (msg.what == 4) {
                tvHint.setVisibility(View.GONE);
                lvNews.setAdapter(new NewsListAdapter(getContext(), newsList));
            }
        }
    };

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView lvNews;
    private TextView tvHint;
    /**
     * Category code sent as the source query parameter; read once in initData and reused by every
     * refresh.
     */
    private int source;
    /**
     * Written on the OkHttp thread before message 4 is sent, and read when the Handler builds the
     * adapter.
     */
    private List<NewsInfo> newsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_news_classify, null);
        // 初始化布局
        initView(layout);
        // initView must come first because initListener and initData use the views it finds.
        initListener();
        initData();
        return layout;
    }

    private void initView(View view) {
        tvHint = view.findViewById(R.id.tv_news_loading_failed);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_news_classify);
        swipeRefreshLayout.setColorSchemeResources(R.color.login_btn); // 设置刷新圆圈的颜色变化
        lvNews = view.findViewById(R.id.lv_news_classify); // 新闻列表
    }

    private void initListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 刷新新闻列表
                listNewsBriefInfo();
            }
        });
        lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), NewsDetailActivity.class);
                // The row is taken from the adapter, whose list is the one on screen; newsList may
                // already hold a newer reply.
                intent.putExtra("news_id", ((NewsInfo) parent.getItemAtPosition(position)).getId());
                startActivity(intent);
            }
        });
    }

    /**
     * Expects arguments to have been set on the fragment; only a missing "source" key falls back
     * to 2.
     */
    private void initData() {
        // 读取bundle
        source = getArguments().getInt("source", 2);
        // 设置刷新
        swipeRefreshLayout.setRefreshing(true);
        // 获取新闻列表信息
        listNewsBriefInfo();
    }

    /**
     * 请求新闻列表信息
     */
    private void listNewsBriefInfo() {
        // WebRoot is prefixed as it stands with no separator added; with source 5 the query ends
        // in "&source=5".
        String url = String.format("%sKmmcCollegeNews.action?verb=list&target=listNewsBriefInfo&source=%s",
                OkHttpUtil.WebRoot, source);
        Log.e("url", url);
        Request request = new Request.Builder().
                url(url).
                build();
        // enqueue returns at once; the reply or failure is delivered later on an OkHttp worker
        // thread.
        OkHttpUtil.getClient(getContext()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // A missing body, malformed JSON or null params throws and ends in the catch,
                    // reported as message 3.
                    String resString = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(resString, Result.class);
                    if (result.isSuccess()) {
                        // The list is a second layer of JSON under the params key "list", parsed
                        // with a TypeToken so its elements become NewsInfo.
                        newsList = GsonUtil.getInstance().
                                fromJson(result.getParams().get("list"), new TypeToken<List<NewsInfo>>() {
                                }.getType());
                        // An empty JSON array still counts as success and shows an empty list;
                        // only a null parse result is a failure.
                        if (newsList != null) {
                            handler.sendEmptyMessage(4);
                        } else handler.sendEmptyMessage(3);
                    } else handler.sendEmptyMessage(3);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }
}
