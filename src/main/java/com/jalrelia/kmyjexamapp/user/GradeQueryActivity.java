/*
 * Lists the courses whose grades can be queried, reloading from the server on every resume and on
 * pull-to-refresh. The request runs on OkHttp's background thread and posts either IS_DONE with
 * the parsed list or NOT_DONE to handler. On the main thread, handler then stops the refresh
 * animation and either stores the list and rebuilds the adapter, or shows a failure hint or toast.
 * Tapping a course opens the teacher evaluation screen when one is required and not yet done,
 * otherwise the score screen; a course without a score only shows a toast.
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
import com.jalrelia.kmyjexamapp.adapter.CourseListAdapter;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.bean.StudentQueryCourseVO;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class GradeQueryActivity extends BaseSettingActivity {

	// 定义两个常量，用来区分加载结果
	// 4表示加载成功，3表示加载失败或无数据
	private static final int IS_DONE = 4;
	private static final int NOT_DONE = 3;

	private ListView lvGrade;

	/**
	 * Replaced only in handler, so click positions index into the same list the current adapter
	 * was built from.
	 */
	private List<StudentQueryCourseVO> courseList;
	// textView显示加载失败
	private TextView tvHint;
	// 下拉刷新
	private SwipeRefreshLayout swipeRefreshLayout;

	@Override
	protected View getChildView() {
		return View.inflate(this.context, R.layout.activity_grade_query, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(this.getResources().getString(R.string.user_name5));
		// 初始化控件
		this.initViewAndListener();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so returning from the evaluation or score screen refreshes the
		// list.
		this.getScoreCourseList();
	}

	private void initViewAndListener() {
		this.swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_grade);
		this.swipeRefreshLayout.setColorSchemeResources(R.color.login_btn);
		this.lvGrade = findViewById(R.id.lv_grade_query);
		this.tvHint = findViewById(R.id.tv_grade_loading_failed);
		this.lvGrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StudentQueryCourseVO item = GradeQueryActivity.this.courseList.get(position);
				// Courses without a viewable score open nothing.
				if (!item.canViewScore()) {
					// 无法查看成绩
					ToastUtil.toastShort(GradeQueryActivity.this, "此次考试无成绩");
				} else {
					Intent intent = new Intent();
					intent.putExtra("course_id", item.courseId);
					intent.putExtra("course_name", item.courseName);
					intent.putExtra("score_id", item.scoreId);
					intent.putExtra("teacher_name", item.teacherName);
					// An evaluation that is required and not yet done must come first, so the
					// course opens TeacherEvaluationActivity with the extra exam and teacher ids;
					// otherwise it goes straight to the scores.
					if (item.needEvaluation && !item.evaluated) {
						intent.putExtra("exam_info_id", item.examInfoId);
						intent.putExtra("teacher_id", item.teacherId);
						intent.setClass(GradeQueryActivity.this.context, TeacherEvaluationActivity.class);
					} else {
						intent.setClass(GradeQueryActivity.this.context, StudentScoreActivity.class);
					}
					startActivity(intent);
				}
			}
		});

		// 设置刷新监听器
		this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 调用方法获取数据
				GradeQueryActivity.this.getScoreCourseList();
			}
		});
	}

	/**
	 * 成绩查询中心
	 */

	private void getScoreCourseList() {
		// 拼接服务器地址
		String url = String.format("%sKmmcExamCourse.action?verb=list&target=listScoreQueryCourse", OkHttpUtil.WebRoot);
		// A plain GET with no body; the result comes back on OkHttp's worker thread.
		Request request = new Request.Builder().url(url).build();
		OkHttpUtil.getClient(this).newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// 网络异常
				GradeQueryActivity.this.handler.sendEmptyMessage(GradeQueryActivity.NOT_DONE);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					String jsonString = response.body().string();
					// 使用gson将json转换成Result
					Result result = GsonUtil.getInstance().fromJson(jsonString, Result.class);
					if (result.isSuccess()) {
						// 参数
						Type type = new TypeToken<List<StudentQueryCourseVO>>() {
						}.getType();
						// courseList is replaced only on the UI thread together with the adapter.
						List<StudentQueryCourseVO> list = GsonUtil.getInstance()
								.fromJson(result.getParams().get("list"), type);
						// An empty list is handled like a failure and sends NOT_DONE.
						if (list.size() > 0) {
							GradeQueryActivity.this.handler.obtainMessage(GradeQueryActivity.IS_DONE, list).sendToTarget();
						} else {
							GradeQueryActivity.this.handler.sendEmptyMessage(GradeQueryActivity.NOT_DONE);
						}
					} else {
						GradeQueryActivity.this.handler.sendEmptyMessage(GradeQueryActivity.NOT_DONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
					GradeQueryActivity.this.handler.sendEmptyMessage(GradeQueryActivity.NOT_DONE);
				}
			}

		});
	}

	// 子线程和主线程之间的通信都要通过handler对象进行
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 不管刷新是否成功都要取消刷新动画
			GradeQueryActivity.this.swipeRefreshLayout.setRefreshing(false);
			if (msg.what == GradeQueryActivity.NOT_DONE) {
				// The hint shows only while no data has been loaded; if a list is already on
				// screen, it stays and a toast reports the failure.
				if (GradeQueryActivity.this.courseList == null || GradeQueryActivity.this.courseList.size() <= 0) {
					// 显示加载失败提示
					GradeQueryActivity.this.tvHint.setVisibility(View.VISIBLE);
				} else {
					ToastUtil.toastLong(GradeQueryActivity.this.context,
							GradeQueryActivity.this.getString(R.string.grade_loading_failed));
				}
			} else if (msg.what == GradeQueryActivity.IS_DONE) {
				GradeQueryActivity.this.tvHint.setVisibility(View.GONE);
				// obj is the List attached in getScoreCourseList when IS_DONE is sent.
				GradeQueryActivity.this.courseList = (List<StudentQueryCourseVO>) msg.obj;
				CourseListAdapter adapter = new CourseListAdapter(GradeQueryActivity.this.context,
						GradeQueryActivity.this.courseList);
				GradeQueryActivity.this.lvGrade.setAdapter(adapter);
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending messages so no late network result touches the views after destroy.
		this.handler.removeCallbacksAndMessages(null);
	}
}
