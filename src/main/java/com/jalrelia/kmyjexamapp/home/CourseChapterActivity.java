/*
 * Lists the preview-exercise chapters of one course for the logged-in student and opens the
 * exercise screen for a tapped chapter. The course id comes from the launching intent and the
 * student number from saved preferences under "acount", and both go into one OkHttp request. Its
 * callback parses the list off the UI thread into chapterList and posts a result code. The handler
 * on the UI thread then stops the spinner and either binds a new adapter or shows a toast. Loading
 * runs on create, on pull-to-refresh and on every restart.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.adapter.CourseChapterAdapter;
import com.jalrelia.kmyjexamapp.bean.CourseChapterInfo;
import com.jalrelia.kmyjexamapp.bean.Result;
import com.jalrelia.kmyjexamapp.util.DataUtil;
import com.jalrelia.kmyjexamapp.util.GsonUtil;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

import java.io.IOException;
import java.util.List;

public class CourseChapterActivity extends BaseSettingActivity {

	private ListView lvChapter;
	private CourseChapterAdapter adapter;
	private List<CourseChapterInfo> chapterList;
	private SwipeRefreshLayout swipeRefreshLayout;

	@Override
	protected View getChildView() {
		return View.inflate(context, R.layout.activity_course_chapter, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The student number appears in the title; if none is saved, the title shows nothing after
		// the colon.
		setTitle(String.format("章节(学号：%s)", SPUtil.getInstance(this).getString("acount", "")));
		initViewAndListener();
		// The spinner is started by hand because the first load is not triggered by a pull; the
		// handler stops it on any result.
		swipeRefreshLayout.setRefreshing(true);
		getPreviewExerciseChapter();
	}

	private void initViewAndListener() {
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_chapter);
		swipeRefreshLayout.setColorSchemeResources(R.color.login_btn);
		lvChapter = findViewById(R.id.lv_course_chapter);
		lvChapter.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, CoursePreviewExerciseActivity.class);
				// The chapter comes from the adapter's own list: a reload replaces chapterList off
				// the UI thread and keeps the shown rows when it finds none.
				CourseChapterInfo chapter = (CourseChapterInfo) parent.getItemAtPosition(position);
				intent.putExtra("chapter_id", chapter.getId());
				// Both ids come from the tapped chapter rather than from this screen's intent.
				intent.putExtra("course_id", chapter.getCourse_id());
				startActivity(intent);
			}
		});

		swipeRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				getPreviewExerciseChapter();
			}
		});
	}

	private void getPreviewExerciseChapter() {
		String url = String.format("%sKmmcKnowledge.action?verb=list&target=listPreviewExerciseChapterByCourseId&courseId=%s&studentNo=%s",
				OkHttpUtil.WebRoot, getIntent().getStringExtra("course_id"), SPUtil.getInstance(this).getString("acount", ""));
		Request request = new Request.Builder().url(url).build();
		Call call = OkHttpUtil.getClient(context).newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				handler.sendEmptyMessage(DataUtil.HTTP_LIST_FAILED);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				String json = response.body().string();
				try {
					Result result = GsonUtil.getInstance().fromJson(json, Result.class);
					if (result.isSuccess()) {
						// If this yields a null list, size() throws, and the catch reports a
						// failure rather than an empty list.
						chapterList = GsonUtil.getInstance().fromJson(result.getParams().get("list"), new TypeToken<List<CourseChapterInfo>>(){}.getType());
						if (chapterList.size() > 0) {
							handler.sendEmptyMessage(DataUtil.HTTP_LIST_SUCCESS);
						} else {
							handler.sendEmptyMessage(1);
						}
					} else {
						handler.sendEmptyMessage(DataUtil.HTTP_LIST_FAILED);
					}
				} catch (Exception e) {
					Log.e("KMMC", "获取章节数据异常：" + e.getMessage() + json, e);
					handler.sendEmptyMessage(DataUtil.HTTP_LIST_FAILED);
				}
			}
		});
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads each time the activity comes back from being stopped, such as back from an
		// exercise screen, without starting the spinner first.
		getPreviewExerciseChapter();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops messages still queued so that none reaches this activity's views after destroy.
		handler.removeCallbacksAndMessages(null);
	}
	
	// 1: no chapters, 3: load failed, 4: chapters loaded
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			swipeRefreshLayout.setRefreshing(false);
			if (msg.what  == DataUtil.HTTP_LIST_FAILED) {
				ToastUtil.toastShort(context, "章节数据获取失败");
			} else if (msg.what  == DataUtil.HTTP_LIST_SUCCESS) {
				// A fresh adapter is built for each successful load, over the list the callback
				// just stored.
				adapter = new CourseChapterAdapter(context, chapterList);
				lvChapter.setAdapter(adapter);
			} else if (msg.what == 1) {
				ToastUtil.toastShort(context, "没有章节数据");
			}
		};
	};
}
