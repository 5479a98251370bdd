/*
 * Home tab that shows the student's notices in a list and the exam courses in a grid, both loaded
 * by asynchronous OkHttp requests. The callbacks run off the UI thread: they store the parsed list
 * in a field, then post a code from 1 to 4 to a Handler that updates the views on the Looper
 * thread. Pull-to-refresh and the first view creation both start the same two requests. Tapping a
 * notice or "more" opens NewsActivity, and tapping a course opens CourseActivity only when the
 * course is open.
 */
package com.jalrelia.kmyjexamapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.adapter.HomeCourseAdapter;
import com.jalrelia.kmyjexamapp.adapter.HomeNoticeAdapter;
import com.jalrelia.kmyjexamapp.bean.CourseInfo;
import com.jalrelia.kmyjexamapp.bean.NoticeInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.home.CourseActivity;
import com.jalrelia.kmyjexamapp.news.NewsActivity;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 首页Fragment
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    private TextView tvNews, tvNotice, tvCourse;
    private ListView lvNotice;
    private GridView gvCourse;
    private SwipeRefreshLayout swipeRefreshLayout;
    private List<NoticeInfo> notices;
    private List<CourseInfo> courses;
    /**
     * Codes: 1 means no notices, 2 means notices loaded, 3 means no courses, 4 means courses
     * loaded. Each message clears the refresh spinner, so the first reply stops it while the other
     * request may still be pending. Codes 1 and 3 only show the empty text and leave any adapter
     * set earlier in place.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            swipeRefreshLayout.setRefreshing(false);
            switch (msg.what) {
                case 1:
                    tvNotice.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    tvNotice.setVisibility(View.GONE);
                    lvNotice.setAdapter(new HomeNoticeAdapter(getContext(), notices));
                    break;
                case 3:
                    tvCourse.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    tvCourse.setVisibility(View.GONE);
                    gvCourse.setAdapter(new HomeCourseAdapter(getContext(), courses));
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView must run first, because initListener and initData use the views it looks up.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_home, null);
        this.initView(rootView);
        this.initListener();
        this.initData();
        return rootView;
    }

    private void initView(LinearLayout rootView) {
        tvNews = rootView.findViewById(R.id.tv_home_news_more);
        tvNotice = rootView.findViewById(R.id.tv_home_notice_no_data);
        tvCourse = rootView.findViewById(R.id.tv_home_course_no_data);
        lvNotice = rootView.findViewById(R.id.lv_home_notice);
        gvCourse = rootView.findViewById(R.id.gv_home_course);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout_home);
        swipeRefreshLayout.setColorSchemeResources(R.color.login_btn);
    }

    private void initListener() {
        tvNews.setOnClickListener(this);
        lvNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes only the tapped notice, taken from the adapter's own list: a reload
                // replaces notices off the UI thread and keeps the shown rows when it finds none.
                Intent intent = new Intent(getContext(), NewsActivity.class);
                List<NoticeInfo> noticeInfos = new ArrayList<>();
                noticeInfos.add((NoticeInfo) parent.getItemAtPosition(position));
                intent.putParcelableArrayListExtra("notices", (ArrayList<? extends Parcelable>) noticeInfos);
                startActivity(intent);
            }
        });
        gvCourse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the grid adapter's own list, which is the list that was
                // bound when code 4 arrived.
                goingToCourse((CourseInfo) parent.getItemAtPosition(position));
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both requests are fired together; they finish independently, and each one posts
                // its own code.
                getNoticesByStudentNo();
                getCourseData();
            }
        });
    }

    /**
     * 用于判断课程是否开设
     */
    private void goingToCourse(CourseInfo course) {
        // If the course is open, CourseActivity gets its id under "course_id"; otherwise only a
        // long toast is shown and nothing opens.
        if (course.isCourseIsOpen()) {
            Intent intent = new Intent(getContext(), CourseActivity.class);
            intent.putExtra("course_id", course.getId());
            startActivity(intent);
        }
        else {
            ToastUtil.toastLong(getContext(), "您所在班级尚未开设此课程");
        }
    }

    private void initData() {
        this.getNoticesByStudentNo();
        this.getCourseData();

    }

    @Override
    public void onClick(View v) {
        if (v == tvNews) {
            Intent intent = new Intent(getContext(), NewsActivity.class);
            // Passes the whole notices field as last stored by a successful reply; until then it
            // is null.
            intent.putParcelableArrayListExtra("notices", (ArrayList<? extends Parcelable>) notices);
            startActivity(intent);
        }
    }

    private void getCourseData() {
        String target = "listExamCourse";
        // WebRoot fills the single %s, and target is joined into the format string itself, giving
        // "<WebRoot>KmmcExamCourse.action?verb=list&target=listExamCourse".
        String url = String.format("%sKmmcExamCourse.action?verb=list&target=" + target,
                OkHttpUtil.WebRoot);

        final Request request = new Request.Builder().url(url).build();

        OkHttpUtil.getClient(getContext()).newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(3);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String json = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(json, Result.class);
                    if (result.isSuccess()) {
                        // courses is assigned here, before code 4 is posted, so the handler binds
                        // the freshly parsed list; an empty list posts code 3 and shows the empty
                        // text instead.
                        courses = GsonUtil.getInstance().fromJson(result.getParams().get("list"),
                                new TypeToken<List<CourseInfo>>() {
                                }.getType());
                        if (courses.size() > 0) {
                            handler.sendEmptyMessage(4);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                } catch (Exception ex) {
                    Log.e("TAG", String.valueOf(ex.getMessage()));
                    handler.sendEmptyMessage(3);
                }
            }
        });
    }

    private void getNoticesByStudentNo() {
        //1.请求URL
        String target = "listNoticesByStudentNo";
        // The format fills WebRoot, then a random number from 0 to 99, then the student number
        // stored under "acount" in SPUtil, which is "" when missing. For example, this gives
        // "...&random=42&studentNo=..." with that stored number.
        String url = String.format("%sKmmcStudent.action?verb=list&target=" + target + "&random=%s&studentNo=%s",
                OkHttpUtil.WebRoot, new Random().nextInt(100), SPUtil.getInstance(getContext()).getString("acount", ""));

        final Request request = new Request.Builder().url(url).build();

        OkHttpUtil.getClient(getContext()).newCall(request).enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String json = response.body().string();
                    Result result = GsonUtil.getInstance().fromJson(json, Result.class);
                    // Mirrors the course flow with codes 2 and 1; notices is replaced only when
                    // the request succeeds and yields a list.
                    if (result.isSuccess()) {
                        notices = GsonUtil.getInstance().fromJson(result.getParams().get("list"),
                                new TypeToken<List<NoticeInfo>>() {
                                }.getType());
                        if (notices.size() > 0) {
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    // Unlike the course request, failures here are not logged.
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }
}
