/*
 * Shows one course's attendance results for the logged-in student as an HTML page. It does this by
 * building the page URL before the inherited WebView loading runs.
 */
package com.jalrelia.kmyjexamapp.user;

import com.jalrelia.kmyjexamapp.home.WebViewActivity;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;
import com.jalrelia.kmyjexamapp.util.SPUtil;

/**
 * 考试出勤详细
 */
public class AttendanceDetailActivity extends WebViewActivity {

    @Override
    protected void initData() {
        // 加载该课程该考生的出勤查询结果
        String url = String.format("%sKmmcStudent.action?verb=list&target=listStudentAttendanceResultByStudentNo&courseId=%s&studentNo=%s&responseType=html", OkHttpUtil.WebRoot, getIntent().getStringExtra("course_id"),
                SPUtil.getInstance(this).getString("acount", ""));
        // The URL is put into the intent's extras under "url" before super.initData() is called.
        getIntent().putExtra("url", url);
        super.initData();
    }

}
