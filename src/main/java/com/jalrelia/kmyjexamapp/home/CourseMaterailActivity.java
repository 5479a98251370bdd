/*
 * Shows the chapter list of course material for the course id passed in the intent, fetched from
 * the server for the student number saved under "acount". onCreate builds the views, starts the
 * spinner and runs the fetch, and a pull to refresh repeats the same fetch. The OkHttp callback
 * parses the reply off the UI thread, stores the chapters in materailList and posts a code to
 * handler. The handler then stops the spinner and shows either a toast or a new adapter. Tapping a
 * row opens the detail screen with that chapter's id and the same course id.
 */
package com.jalrelia.kmyjexamapp.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.adapter.CourseMaterailAdapter;
import com.jalrelia.kmyjexamapp.bean.CourseChapterInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.util.List;

/**
 * @Title: CourseMaterailActivity
 * @Description: 辅导资料页面
 */
public class CourseMaterailActivity extends BaseSettingActivity {

    /**
     * Holds the chapters from the last successful load; the shown rows keep the list their adapter
     * was built from.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private List<CourseChapterInfo> materailList;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_course_materail, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SPUtil sp = SPUtil.getInstance(this);
        // The student number comes from the saved "acount" value; if none is stored, the title
        // shows an empty number.
        setTitle(String.format("辅导资料(学号：%s)", sp.getString("acount", "")));
        initView();
        initListener();
        // The spinner is only shown on its own when the user pulls, so the first load turns it on
        // by hand; handler turns it off for every result code.
        swipeRefreshLayout.setRefreshing(true);
        getCourseMaterailList();
    }

    private void initView() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_materail);
        swipeRefreshLayout.setColorSchemeResources(R.color.login_btn);
        listView = findViewById(R.id.lv_course_materail);
    }

    private void initListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chapter comes from the adapter's own list: a reload replaces materailList
                // off the UI thread and keeps the shown rows when it finds none.
                CourseChapterInfo chapterInfo = (CourseChapterInfo) parent.getItemAtPosition(position);
                // Opening a row needs a chapter; a null entry gets an error dialog instead of a
                // detail screen with no chapter.
                if (chapterInfo != null) {
                    Intent intent = new Intent(context, CourseMaterailDetailActivity.class);
                    intent.putExtra("chapter", chapterInfo.getId());
                    // The course id is forwarded as the same string extra this screen received.
                    intent.putExtra("course_id", getIntent().getStringExtra("course_id"));
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CourseMaterailActivity.this);
                    builder.setTitle("错误")
                            .setMessage("章节设置有误，无法打开章节。");
                    builder.create().show();
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reruns the full request, and handler stops the spinner when it
                // answers.
                getCourseMaterailList();
            }
        });
    }

    private void getCourseMaterailList() {
        // The course id and student number are put into the query string exactly as they are
        // stored.
        String url = String.format("%sKmmcKnowledge.action?verb=list&target=listMaterailChapterByCourseId&courseId=%s&studentNo=%s"
                , OkHttpUtil.WebRoot, getIntent().getStringExtra("course_id"), SPUtil.getInstance(this).getString("acount", ""));
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the callbacks on an OkHttp worker thread, so they touch no views and hand
        // every outcome to handler.
        OkHttpUtil.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure shares code 0 with a server-side failure, so both show the
                // same toast.
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String json = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(json, Result.class);
                    if (result.isSuccess()) {
                        // materailList is written on the worker thread before code 4 is posted, so
                        // handler reads the new list when it builds the adapter.
                        materailList = GsonUtil.getInstance().fromJson(
                                result.getParams().get("list"), new TypeToken<List<CourseChapterInfo>>() {
                                }.getType());
                        // A null or zero-length list counts as "no content" (code 3) and leaves
                        // the current rows as they are.
                        if (materailList != null && materailList.size() > 0) {
                            handler.sendEmptyMessage(4);
                        } else {
                            handler.sendEmptyMessage(3);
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
    }

    /**
     * The Handler is created with the activity on the main thread, so handleMessage runs on the UI
     * thread. Codes: 0 for failure, 3 for empty, 4 for a list to show.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            swipeRefreshLayout.setRefreshing(false);
            switch (message.what) {
                case 0:
                    ToastUtil.toastLong(context, "获取参考资料失败");
                    break;
                case 3:
                    ToastUtil.toastLong(context, "暂无内容！");
                    break;
                case 4:
                    // Each success builds a fresh adapter over the list just parsed instead of
                    // updating the old one.
                    listView.setAdapter(new CourseMaterailAdapter(context, materailList));
                    break;
            }
        }
    };
}
