/*
 * Binds CourseChapterInfo items to rows that show only the chapter name. Rows are recycled: a new
 * row stores its title TextView in a ListViewHolder tag, and a reused convertView gets it back
 * from that tag. The list is held by reference.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.CourseChapterInfo;

import java.util.List;

public class CourseMaterailAdapter extends BaseAdapter {

    private Context context;
    private List<CourseChapterInfo> chapterList;

    public CourseMaterailAdapter(Context context, List<CourseChapterInfo> chapterList) {
        this.context = context;
        this.chapterList = chapterList;
    }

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
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        View view;
        if(convertView == null) {
            holder = new ListViewHolder();
            view = View.inflate(context, R.layout.lv_course_materail, null);
            holder.setTitleTV(view.findViewById(R.id.tv_materail_chapter));
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (ListViewHolder) convertView.getTag();
        }
        try {
            // If this throws, the error is only printed, and a recycled row keeps the earlier
            // item's chapter text.
            holder.getTitleTV().setText(chapterList.get(position).getChapter());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

}
