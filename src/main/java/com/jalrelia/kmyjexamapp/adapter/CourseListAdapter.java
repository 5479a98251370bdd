/*
 * Binds StudentQueryCourseVO records to rows showing course name, year and term, total score and
 * submit time. A record with no submit time shows a placeholder and hides its score. Each row's
 * enabled state follows canViewScore. Rows are inflated fresh on every getView call rather than
 * recycled.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.StudentQueryCourseVO;
import com.jalrelia.kmyjexamapp.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class CourseListAdapter extends BaseAdapter {

    private Context context;
    private List<StudentQueryCourseVO> courseList;

    public CourseListAdapter(Context context, List<StudentQueryCourseVO> courseList) {
        this.context = context;
        this.courseList = courseList;
    }

    @Override
    public int getCount() {
        return courseList.size();
    }

    @Override
    public Object getItem(int position) {
        return courseList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates and looks up a new row.
        View view = View.inflate(context, R.layout.lv_course_list_with_score, null);
        TextView tvCourseName = view.findViewById(R.id.tv_course_list_name);
        TextView tvCourseYearTerm = view.findViewById(R.id.tv_year_term);
        TextView tvCourseScore = view.findViewById(R.id.tv_course_score);
        TextView tvExamStartDate = view.findViewById(R.id.tv_exam_startdate);
        String term = courseList.get(position).term;
        // %d needs year to be an integral type, otherwise formatting throws; a term of " 上 " is
        // shown trimmed as "上", and a null or empty term leaves the parentheses empty.
        tvCourseYearTerm.setText(String.format("%d(%s)学期", courseList.get(position).year,
                StringUtil.isNullOrEmpty(term) ? "" : term.trim()));
        tvCourseName.setText(courseList.get(position).courseName);
        // %.2f needs a floating-point totalScore; 85.5 is shown as "85.50".
        tvCourseScore.setText(String.format("%.2f", courseList.get(position).totalScore));
        // Visibility is set on every call, and the missing-submit-time branch below then hides the
        // score again.
        tvCourseScore.setVisibility(View.VISIBLE);
        if(StringUtil.isNullOrEmpty(courseList.get(position).submitTime)) {
            tvExamStartDate.setText("没有交卷时间");
            tvCourseScore.setVisibility(View.GONE);
        }
        else {
            // Reparses the stored "yyyy-MM-dd HH:mm:ss" text into a display form that drops the
            // seconds; if parsing fails, the date TextView keeps the layout's text.
            SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            try {
                tvExamStartDate.setText(displayFormat.format(parseFormat.parse(courseList.get(position).submitTime)));
            }
            catch (ParseException ex) {
                Log.e("KMMC", "格式化日期出错", ex);
            }
        }
        view.setEnabled(courseList.get(position).canViewScore());
        return view;
    }

}
