/*
 * Supplies the home page's course grid and builds a fresh cell for every position. Positions 1 to
 * 3 swap in their own background and icon, while other positions keep the layout's defaults. Long
 * names get a smaller font, and a course that has not opened gets the disabled background in place
 * of any set earlier.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.CourseInfo;

import java.util.List;

/**
 * 主页下方课程适配器
 */

public class HomeCourseAdapter extends BaseAdapter {

    private Context context;
    private List<CourseInfo> courses;

    public HomeCourseAdapter(Context context, List<CourseInfo> courses) {
        this.context = context;
        this.courses = courses;
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public Object getItem(int position) {
        return courses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids do not tell courses apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The recycled view passed in is not reused; a new cell is inflated on each call.
        View gvView = View.inflate(context, R.layout.gv_home_course, null);
        ImageView ivIcon = gvView.findViewById(R.id.iv_course_icon);
        TextView tvName = gvView.findViewById(R.id.tv_course_name);
        if (position == 1) {
            gvView.setBackgroundResource(R.drawable.bg_course2);
            ivIcon.setImageResource(R.mipmap.course_icon02);
        } else if (position == 2) {
            gvView.setBackgroundResource(R.drawable.bg_course3);
            ivIcon.setImageResource(R.mipmap.course_icon03);
        } else if (position == 3) {
            gvView.setBackgroundResource(R.drawable.bg_course4);
            ivIcon.setImageResource(R.mipmap.course_icon04);
        }
        try {
            // Names longer than 11 characters drop to 10sp. For example, a 12-character name gets
            // 10 and an 11-character name gets 14.
            if (courses.get(position).getName().length() > 11) {
                tvName.setTextSize(10);
            } else {
                tvName.setTextSize(14);
            }
            tvName.setText(courses.get(position).getName());
            // Checked after the position backgrounds so that a course that has not opened always
            // shows the disabled look.
            if (!courses.get(position).isCourseIsOpen()) {
                //课程未开课
                gvView.setBackgroundResource(R.drawable.bg_course_disabled);
            }
        } catch (Exception err) {
            Log.e("TAG", err.getMessage());
        }
        return gvView;
    }
}
