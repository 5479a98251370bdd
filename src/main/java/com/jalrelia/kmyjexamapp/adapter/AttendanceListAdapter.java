/*
 * Adapts a CourseInfo list to a ListView. The count and items are read straight from the list, and
 * each row is inflated from lv_attendance_item with its one text view set to the course name.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.CourseInfo;

import java.util.List;

/**
 * Shows the name of each course, in list order. The list is kept by reference.
 */
public class AttendanceListAdapter extends BaseAdapter {

    private Context context;
    private List<CourseInfo> courseList;

    public AttendanceListAdapter(Context context, List<CourseInfo> courseList) {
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
        // The id is the position, so an id of 2 in a click callback refers to courseList.get(2).
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a fresh row.
        View view = View.inflate(context, R.layout.lv_attendance_item, null);
        TextView tvCourseName = view.findViewById(R.id.tv_attendance_course_name);
        tvCourseName.setText(courseList.get(position).getName());
        return view;
    }

}
