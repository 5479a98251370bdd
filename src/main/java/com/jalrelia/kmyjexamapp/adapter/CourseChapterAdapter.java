/*
 * Binds CourseChapterInfo items to list rows, each showing the chapter with its knowledge text,
 * the preview count and best score, and the exercise count and best score. Rows are recycled: a
 * new row stores its TextViews in a ListViewHolder tag, and a reused convertView gets them back
 * from that tag. The list is kept by reference, so the caller's later changes to it show up on the
 * next refresh.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.CourseChapterInfo;

import java.util.List;

public class CourseChapterAdapter extends BaseAdapter {

    public CourseChapterAdapter(Context context, List<CourseChapterInfo> chapterList) {
        this.context = context;
        this.chapterList = chapterList;
    }

    private Context context;
    private List<CourseChapterInfo> chapterList;

    @Override
    public int getCount() {
        return chapterList.size();
    }

    @Override
    public Object getItem(int position) {
        return chapterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        View view;
        if(convertView == null) {
            holder = new ListViewHolder();
            view = View.inflate(context, R.layout.lv_course_chapter, null);
            holder.setTitleTV(view.findViewById(R.id.tv_course_chapter_name));
            holder.setContentTV(view.findViewById(R.id.tv_course_chapter_preview));
            // The holder's date slot is used for the exercise line.
            holder.setDateTV(view.findViewById(R.id.tv_course_chapter_exercise));
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (ListViewHolder) convertView.getTag();
        }
        try {
            CourseChapterInfo info = chapterList.get(position);
            // A null knowledge value becomes an empty string, so chapter "X" shows as "X " with a
            // trailing space.
            holder.getTitleTV().setText(String.format("%s %s",
                    info.getChapter(), info.getKnowledge() == null ? "" : info.getKnowledge()));
            holder.getContentTV().setText(String.format("预习次数：%s，最高分：%s",
                    info.getPreviwe_count(), info.getPreview_result()));
            holder.getDateTV().setText(String.format("练习次数：%s，最高分：%s",
                    info.getExercise_count(), info.getExercise_result()));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e("TAG", String.valueOf(ex.getMessage()));
        }
        return view;
    }

}
