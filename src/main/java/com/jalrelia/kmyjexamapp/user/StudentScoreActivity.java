/*
 * Shows a course score as HTML in the inherited web view: initData builds the URL from the
 * course_id and score_id extras (0 if either is missing) and stores it as the url extra before
 * calling the parent's initData.
 */
package com.jalrelia.kmyjexamapp.user;

import com.jalrelia.kmyjexamapp.home.WebViewActivity;
import com.jalrelia.kmyjexamapp.util.OkHttpUtil;

public class StudentScoreActivity extends WebViewActivity {
    @Override
    protected void initData() {
        String format = "%sKmmcExam.action?verb=get&target=getCourseScore&courseId=%s&studentScoreId=%s&responseType=html";
        String url = String.format(format, OkHttpUtil.WebRoot, getIntent().getIntExtra("course_id", 0), getIntent().getIntExtra("score_id", 0));
        getIntent().putExtra("url", url);
        super.initData();
    }
}
