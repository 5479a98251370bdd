/*
 * Shows the material of one chapter as a list, with the chapter id taken from the intent. Loading
 * only starts once WRITE_EXTERNAL_STORAGE is granted. Otherwise the permission is requested with
 * code 60, and onRequestPermissionsResult either retries the load or closes the screen. The reply
 * holds an entity whose content field is itself a JSON list. Both levels are parsed off the UI
 * thread, and handler is told the outcome so it can hide the loading view and show a toast or the
 * adapter.
 */
package com.jalrelia.kmyjexamapp.home;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.adapter.CourseMaterailDetailAdapter;
import com.jalrelia.kmyjexamapp.bean.MaterailContent;
import com.jalrelia.kmyjexamapp.bean.MaterailInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.util.List;

/**
 * @Title: CourseMaterailDetailActivity
 * @Description: 参考资料详情页面
 */
public class CourseMaterailDetailActivity extends BaseSettingActivity {

    /**
     * Set from the reply's "entity"; only its content string is used further, parsed into
     * contentList.
     */
    private MaterailInfo materailInfo;
    private List<MaterailContent> contentList;
    private RecyclerView recyclerView;
    private LinearLayout llLoading;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_course_materail_detail, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("辅导资料");
        initView();
        // With the permission already granted this starts the request; otherwise it only asks for
        // the permission and waits for the result callback.
        getCourseMaterailByChapter();
    }

    private void initView() {
        llLoading = findViewById(R.id.ll_course_materail_detail_loading);
        recyclerView = findViewById(R.id.rv_course_materail);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 60 is the request code used in getCourseMaterailByChapter; other codes are ignored.
            case 60:
                try {
                    // The current permission state is checked again instead of reading
                    // grantResults.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getApplicationContext(), "未获得读写手机存储权限,无法正常加载或下载辅导资料,请授权", Toast.LENGTH_LONG).show();
                        // Without the permission the screen closes, so the load is not attempted
                        // and the request is not asked again in a loop.
                        finish();
                    } else {
                        getCourseMaterailByChapter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void getCourseMaterailByChapter() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // The loading view stays visible until handler receives any result code.
            llLoading.setVisibility(View.VISIBLE);
            String url = String.format("%sKmmcKnowledge.action?verb=get&target=getCourseMaterailByChapter&chapter=%s&studentNo=%s"
                    , OkHttpUtil.WebRoot, getIntent().getIntExtra("chapter", 0), SPUtil.getInstance(this).getString("acount", ""));
            Request request = new Request.Builder().url(url).build();
            OkHttpUtil.getClient(context).newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    handler.sendEmptyMessage(0);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        String json = response.body().string();
                        Result result = GsonUtil.getInstance().fromJson(json, Result.class);
                        if (result.isSuccess()) {
                            try {
                                materailInfo = GsonUtil.getInstance().fromJson(result.getParams().get("entity"), MaterailInfo.class);
                                // The content string is JSON in its own right and needs a second
                                // parse. If entity was missing, materailInfo is null, and the
                                // exception lands in the catch below as code 0.
                                contentList = GsonUtil.getInstance().fromJson(materailInfo.getContent(), new TypeToken<List<MaterailContent>>() {
                                }.getType());
                                // A null or empty content list becomes code 3, "no material for
                                // this chapter".
                                if (contentList != null && contentList.size() > 0) {
                                    handler.sendEmptyMessage(4);
                                } else {
                                    handler.sendEmptyMessage(3);
                                }
                            } catch (Exception e) {
                                handler.sendEmptyMessage(0);
                            }
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        // An empty or non-JSON body (an error page) fails here as well.
                        e.printStackTrace();
                        handler.sendEmptyMessage(0);
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 60);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Every code hides the loading view first, so the view never stays up after a reply.
            llLoading.setVisibility(View.GONE);
            switch (message.what) {
                case 0:
                    ToastUtil.toastLong(context, "获取辅导资料失败!");
                    break;
                case 3:
                    ToastUtil.toastLong(context, "本章暂无辅导资料!");
                    break;
                case 4:
                    // The loading view is also given to the adapter along with the parsed
                    // contents.
                    recyclerView.setAdapter(new CourseMaterailDetailAdapter(context, contentList, llLoading));
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages still queued for handler, so none reaches the views after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }
}
