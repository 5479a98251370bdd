/*
 * Shows one exam course and the student's exam qualification for it, loaded from the server by two
 * chained OkHttp requests. The course id from the launching intent drives the first request, and
 * when that yields a course, the second request asks for qualification by the course's own id.
 * Both callbacks run off the UI thread, store the parsed beans in fields and post a message code
 * to the handler, which alone touches the views. The page reloads on create, on pull-to-refresh
 * and on every restart, and two rows open the chapter exercises or the materials for the same
 * course id.
 */
package com.jalrelia.kmyjexamapp.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseDetailActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.CourseInfo;
import com.jalrelia.kmyjexamapp.bean.CourseScoreConstruction;
import com.jalrelia.kmyjexamapp.bean.ExamQualificationInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;

import java.io.IOException;

public class CourseActivity extends BaseDetailActivity {

	private LinearLayout llExercise;
	private LinearLayout llMaterail;
	private LinearLayout llCourse;
	private TextView tvHint;
	private LinearLayout llLoading;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Read once from the "course_id" intent extra; used in the course request and passed on
	 * unchanged to the exercise and material screens.
	 */
	private String courseId;
	/**
	 * Written on the OkHttp callback thread, then read on the UI thread when message 2 arrives;
	 * queryQualification also needs it to be non-null.
	 */
	private CourseInfo courseInfo;
	private LinearLayout llExam;
	private LinearLayout llTitle;
	private TextView tvCourse;
	private ImageView ivCourse;
	/**
	 * Filled by the qualification request; showCourseExamData reads it after message 4.
	 */
	private ExamQualificationInfo qualInfo;
	/**
	 * Holds the per-part rates that turn the course exam score into each part's maximum points.
	 */
	private CourseScoreConstruction courseScoreConstruction;

	@Override
	protected View getChildView() {
		return View.inflate(context, R.layout.activity_course, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("课程");
		// Views are looked up before listeners attach to them, and loading starts last because its
		// results are drawn into those views.
		initView();
		initListener();
		initData();
	}

	private void initView() {
		swipeRefreshLayout = this.findViewById(R.id.swipe_refresh_layout_course);
		tvHint = this.findViewById(R.id.tv_course_hint);
		llLoading = this.findViewById(R.id.ll_course_loading);
		llCourse = this.findViewById(R.id.ll_course_data);
		llTitle = this.findViewById(R.id.ll_course_title);
		llExam = this.findViewById(R.id.ll_course_exam);
		llExercise = this.findViewById(R.id.ll_course_yxlx);
		llMaterail = this.findViewById(R.id.ll_course_jfzl);
		tvCourse = this.findViewById(R.id.tv_course_name);
		ivCourse = this.findViewById(R.id.iv_course_icon);
		
	}
	
	private void initListener() {
		llExercise.setOnClickListener(this);
		llMaterail.setOnClickListener(this);
		swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh reruns the full course request, which in turn re-queries qualification
				// and rebuilds the exam rows.
				getExamCourseById();
			}
		});
	}

	private void initData() {
		// If the extra is absent this is null, and String.format then writes the text "null" into
		// the URL.
		courseId = this.getIntent().getStringExtra("course_id");
		
		getExamCourseById();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads each time the activity comes back from being stopped, for example back from a
		// chapter or materials screen, so the rows are rebuilt from fresh data.
		getExamCourseById();
	}
	
	@Override
	public void onClick(View v) {
		// The base class sees the click first. The two rows here pass the intent's course id, so
		// they work even before the course has loaded.
		super.onClick(v);
		if (v == llExercise) {
			Intent intent = new Intent(context, CourseChapterActivity.class);
			intent.putExtra("course_id", courseId);
			startActivity(intent);
		} else if (v == llMaterail) {
			Intent intent = new Intent(context, CourseMaterailActivity.class);
			intent.putExtra("course_id", courseId);
			startActivity(intent);
		}
	}
	
	private void getExamCourseById() {
		// The loading view stays visible until a handler message hides it.
		llLoading.setVisibility(View.VISIBLE);
		String url = String.format("%sKmmcExamCourse.action?verb=get&target=getExamCourseById&id=%s", OkHttpUtil.WebRoot, courseId);
		Request request = new Request.Builder().url(url).build();
		Call call = OkHttpUtil.getClient(context).newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e("KMMC", e.getMessage(), e);
				handler.sendEmptyMessage(0);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				String json = "";
				try {
					json = response.body().string();
					Result result = GsonUtil.getInstance().fromJson(json, Result.class);
					// "entity" becomes the course and "extData" the score rates. A successful
					// result with no entity leads to message 1 (no course).
					if (result.isSuccess()) {
						courseInfo = GsonUtil.getInstance().fromJson(result.getParams().get("entity"), CourseInfo.class);
						courseScoreConstruction = GsonUtil.getInstance().fromJson(result.getParams().get("extData"), CourseScoreConstruction.class);
						if (courseInfo != null) {
							handler.sendEmptyMessage(2);
							// Qualification is requested only after a course has parsed, because
							// its URL uses courseInfo.getId(). Message 2 is therefore always
							// posted before this load's message 4.
							queryQualification();
						} else {
							handler.sendEmptyMessage(1);
						}
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					Log.e("TAG", String.valueOf(e.getMessage()));
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		});
	}
	
	private void queryQualification() {
		String url = String.format("%sKmmcExam.action?verb=get&target=queryQualification&courseId=%s", OkHttpUtil.WebRoot, courseInfo.getId());
		Request request = new Request.Builder().url(url).build();
		Call call = OkHttpUtil.getClient(context).newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				String json = "";
				try {
					json = response.body().string();
					Log.e("json", json);
					Result result = GsonUtil.getInstance().fromJson(json, Result.class);
					// On failure or a missing result no message is sent, so the exam rows stay as
					// they were.
					if (result.isSuccess()) {
						qualInfo = GsonUtil.getInstance().fromJson(result.getParams().get("result"), ExamQualificationInfo.class);
						if (qualInfo != null) { //检查结果
							handler.sendEmptyMessage(4);
						}
					}
				} catch (Exception e) {
					Log.e("TAG", String.valueOf(e.getMessage()));
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops messages already queued so that none reaches the views of a destroyed activity.
		handler.removeCallbacksAndMessages(null);
	}

	// 0: load failed, 1: no course, 2: course loaded, 4: qualification loaded
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		// Every code first hides the loading view, the spinner and the hint, so a later message
		// such as 4 also clears any earlier hint.
		public void handleMessage(Message msg) {
			llLoading.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			tvHint.setVisibility(View.GONE);
			switch (msg.what) {
			case 0:
				tvHint.setText("获取课程信息失败");
				tvHint.setVisibility(View.VISIBLE);
				break;
			case 1:
				tvHint.setText("无课程信息！");
				tvHint.setVisibility(View.VISIBLE);
				break;
			case 2:
				// Rendering errors are printed and swallowed so that a bad bean cannot crash the
				// UI thread.
				try {
					showCourseData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4:
				try {
					showCourseExamData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		};
	};

	private void showCourseData() throws Exception {
		llCourse.setVisibility(View.VISIBLE);
		// Ids "2", "3", "4" and "1" map to colour and icon sets 1, 2, 3 and 4; for example id "1"
		// gets course4 and course_icon04. Any other id keeps the inflated look but still shows the
		// name.
		if (courseInfo.getId().equals("2")) {
			llTitle.setBackgroundResource(R.color.course1);
			ivCourse.setImageResource(R.mipmap.course_icon01);
			swipeRefreshLayout.setColorSchemeResources(R.color.course1);
		} else if (courseInfo.getId().equals("3")) {
			llTitle.setBackgroundResource(R.color.course2);
			ivCourse.setImageResource(R.mipmap.course_icon02);
			swipeRefreshLayout.setColorSchemeResources(R.color.course2);
		} else if (courseInfo.getId().equals("4")) {
			llTitle.setBackgroundResource(R.color.course3);
			ivCourse.setImageResource(R.mipmap.course_icon03);
			swipeRefreshLayout.setColorSchemeResources(R.color.course3);
		} else if (courseInfo.getId().equals("1")) {
			llTitle.setBackgroundResource(R.color.course4);
			ivCourse.setImageResource(R.mipmap.course_icon04);
			swipeRefreshLayout.setColorSchemeResources(R.color.course4);
		}
		tvCourse.setText(courseInfo.getName());
	}
	
	private void showCourseExamData() throws Exception {
		// Clears the rows of the previous load so that refreshes and restarts do not stack
		// duplicates.
		llExam.removeAllViews();
		// One params object is shared by the optional rows below, and each of them sets the same 5
		// px top margin before its row is added.
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The overall row is always added. It gets the check mark only when allResult is true;
		// otherwise the icon stays as inflated.
		View view1 = View.inflate(context, R.layout.course_exam_check_item, null);
		ImageView ivStateItem1 = view1.findViewById(R.id.iv_state_item);
		if (qualInfo.isAllResult()) {
			ivStateItem1.setImageResource(R.mipmap.gou);
		}
		// A copy, so the top margin set on lp for the later rows does not reach this row.
		llExam.addView(view1, new LayoutParams(lp));
		// Each later row appears only when its flag equals exactly 1, in the order attendance,
		// preview, exercise, practice.
		if (qualInfo.getAttendanceFlag() == 1) {
			View view2 = View.inflate(context, R.layout.course_exam_check_item, null);
			TextView tvCourseItem2 = view2.findViewById(R.id.tv_course_item);
			ImageView ivStateItem2 = view2.findViewById(R.id.iv_state_item);
			// The absence count is shown when attendance passed or at least one absence exists.
			// With neither, the row says no attendance record was found. The check mark depends on
			// attendanceResult alone.
			if (qualInfo.isAttendanceResult() || qualInfo.getAbsences() > 0) {
				tvCourseItem2.setText(String.format("%s缺席次数 %s", getString(R.string.course_name2), qualInfo.getAbsences()));
				if (qualInfo.isAttendanceResult()) {
					ivStateItem2.setImageResource(R.mipmap.gou);
				}
			} else {
				tvCourseItem2.setText(String.format("%s未查到考勤信息", getString(R.string.course_name2)));
			}
			lp.topMargin = 5;
			llExam.addView(view2, lp);
		}
		if (qualInfo.getPreviewFlag() == 1) {
			View view3 = View.inflate(context, R.layout.course_exam_check_item, null);
			TextView tvCourseItem3 = view3.findViewById(R.id.tv_course_item);
			ImageView ivStateItem3 = view3.findViewById(R.id.iv_state_item);
			if (qualInfo.isShowScore()) {
				// The maximum is the exam score times this part's rate, rounded half up. For
				// example, 100 × 0.125 = 12.5 shows "score/13分".
				tvCourseItem3.setText(String.format("%s(%s/%s分)", getString(R.string.course_name3), qualInfo.getPreviewScore(), Math.round(courseInfo.getExamScore() * courseScoreConstruction.getPreviewRate())));
			} else {
				tvCourseItem3.setText(getString(R.string.course_name3));
			}
			if (qualInfo.isPreviewResult()) {
				ivStateItem3.setImageResource(R.mipmap.gou);
			}
			lp.topMargin = 5;
			llExam.addView(view3, lp);
		}
		if (qualInfo.getExerciseFlag() == 1) {
			View view4 = View.inflate(context, R.layout.course_exam_check_item, null);
			TextView tvCourseItem4 = view4.findViewById(R.id.tv_course_item);
			ImageView ivStateItem4 = view4.findViewById(R.id.iv_state_item);
			if (qualInfo.isShowScore()) {
				// Same scheme using the total exercise rate; without showScore only the plain
				// label is shown.
				tvCourseItem4.setText(String.format("%s(%s/%s分)", getString(R.string.course_name4), qualInfo.getExerciseScore(), Math.round(courseInfo.getExamScore() * courseScoreConstruction.getTotalExerciseRate())));
			} else {
				tvCourseItem4.setText(getString(R.string.course_name4));
			}
			if (qualInfo.isExerciseResult()) {
				ivStateItem4.setImageResource(R.mipmap.gou);
			}
			lp.topMargin = 5;
			llExam.addView(view4, lp);
		}
		if (qualInfo.getPracticeFlag() == 1) {
			View view5 = View.inflate(context, R.layout.course_exam_check_item, null);
			TextView tvCourseItem5 = view5.findViewById(R.id.tv_course_item);
			ImageView ivStateItem5 = view5.findViewById(R.id.iv_state_item);
			if (qualInfo.isShowScore()) {
				tvCourseItem5.setText(String.format("%s(%s/%s分)", getString(R.string.course_name5), qualInfo.getPracticeScore(), Math.round(courseInfo.getExamScore() * courseScoreConstruction.getPracticeRate())));
			} else {
				tvCourseItem5.setText(getString(R.string.course_name5));
			}
			// Each check mark follows that part's own result flag, whether or not scores are
			// shown.
			if (qualInfo.isPracticeResult()) {
				ivStateItem5.setImageResource(R.mipmap.gou);
			}
			lp.topMargin = 5;
			llExam.addView(view5, lp);
		}
		
	}
}
