/*
 * Lists the student's exam courses and opens the attendance detail for a tapped course. The
 * request runs on OkHttp's background thread, and its outcome is posted to a Handler so that views
 * and courseList change only on the main thread. Both the first load and pull-to-refresh go
 * through getExamCourseList. A failed load shows the hint text when nothing is listed yet, and a
 * toast when an older list is still shown.
 */
package com.jalrelia.kmyjexamapp.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.adapter.AttendanceListAdapter;
import com.jalrelia.kmyjexamapp.bean.CourseInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.DataUtil;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.util.List;

public class AttendanceQueryActivity extends BaseSettingActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvHint;
    private ListView lvAttendance;
    private List<CourseInfo> courseList;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_attendance_query, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.user_name4));

        initViewAndListener();

        // The spinner is turned on by hand for the first load, because no pull gesture started it.
        // handleMessage turns it off again.
        swipeRefreshLayout.setRefreshing(true);
        getExamCourseList();
    }

    private void initViewAndListener() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_attendance);
        swipeRefreshLayout.setColorSchemeResources(R.color.login_btn);
        lvAttendance = findViewById(R.id.lv_attendance_query);
        tvHint = findViewById(R.id.tv_attendance_loading_failed);

        // 点击列表进入考试出勤详细查询
        lvAttendance.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, AttendanceDetailActivity.class);
                // position indexes courseList directly. This works because the adapter was built
                // from that same list.
                intent.putExtra("course_id", courseList.get(position).getId());
                intent.putExtra("course_name", courseList.get(position).getName());
                startActivity(intent);
            }
        });

        // 下拉刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 重新加载考试课程列表
                getExamCourseList();
            }
        });
    }

    /**
     * 获取考试课程列表
     */
    private void getExamCourseList() {
        String url = String.format("%sKmmcExamCourse.action?verb=list&target=listExamCourse", OkHttpUtil.WebRoot);
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the callbacks off the main thread, so they only send handler messages and
        // never touch views.
        OkHttpUtil.getClient(this).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // 加载异常
                handler.sendEmptyMessage(DataUtil.HTTP_LIST_FAILED);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // A body that is empty or not valid JSON makes result null or throws, and
                    // either case ends in the catch below as a failure.
                    String res = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(res, Result.class);
                    if (result.isSuccess()) {
                        // 解析考试课程列表
                        List<CourseInfo> list = GsonUtil.getInstance().fromJson(result.getParams().get("list"), new TypeToken<List<CourseInfo>>() {
                        }.getType());
                        // An empty list is reported as a failure. courseList is replaced only on
                        // the UI thread together with the adapter, so it matches the rows shown.
                        if (list.size() > 0) {
                            handler.obtainMessage(DataUtil.HTTP_LIST_SUCCESS, list).sendToTarget();
                        } else {
                            // 加载失败
                            handler.sendEmptyMessage(DataUtil.HTTP_LIST_FAILED);
                        }
                    } else {
                        // 加载失败
                        handler.sendEmptyMessage(DataUtil.HTTP_LIST_FAILED);
                    }
                } catch (Exception e) {
                    // Any parse error, including a missing "list" parameter, is reported the same
                    // way as a network failure.
                    e.printStackTrace();
                    // 加载失败
                    handler.sendEmptyMessage(DataUtil.HTTP_LIST_FAILED);
                }
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled on
     * the main looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every outcome stops the refresh spinner, whether it came from the first load or from
            // a pull.
            swipeRefreshLayout.setRefreshing(false);
            if (msg.what == DataUtil.HTTP_LIST_FAILED) {
                // 加载失败
                if (courseList == null || courseList.size() <= 0) {
                    // With no list yet, the hint is shown in place of the list. When an older list
                    // exists, it stays visible and only a toast appears.
                    tvHint.setVisibility(View.VISIBLE);
                } else {
                    ToastUtil.toastLong(context, getString(R.string.attendance_loading_failed));
                }
            } else if (msg.what == DataUtil.HTTP_LIST_SUCCESS) {
                // 加载成功
                tvHint.setVisibility(View.GONE);
                // obj is set only by the success path, where it is always a non-empty
                // List<CourseInfo>.
                courseList = (List<CourseInfo>) msg.obj;
                // Each successful load builds a new adapter over the new list.
                lvAttendance.setAdapter(new AttendanceListAdapter(context, courseList));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending messages so that handleMessage does not run on views after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

}
