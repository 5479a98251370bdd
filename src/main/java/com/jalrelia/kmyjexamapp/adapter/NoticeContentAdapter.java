/*
 * Shows every notice in full, with title, date and content, and reuses recycled rows. When a row
 * is first built, its three TextViews are stored in a ListViewHolder set as the view's tag. Later
 * binds read the holder back from the tag and only replace the text.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.NoticeInfo;

import java.util.List;

/**
 * 通知公告详细适配器
 */

public class NoticeContentAdapter extends BaseAdapter {

    private Context context;
    //数据
    private List<NoticeInfo> notices;

    public NoticeContentAdapter(Context context, List<NoticeInfo> notices) {
        this.context = context;
        this.notices = notices;
    }

    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Object getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ListViewHolder listViewHolder;
        // A null view means no recycled row is available, so one is inflated and its holder
        // attached.
        if (view == null) {
            view = View.inflate(context, R.layout.lv_notice_detail, null);
            listViewHolder = new ListViewHolder();
            listViewHolder.setTitleTV(view.findViewById(R.id.tv_notice_title));
            listViewHolder.setDateTV(view.findViewById(R.id.tv_notice_date));
            listViewHolder.setContentTV(view.findViewById(R.id.tv_notice_content));
            view.setTag(listViewHolder);
        } else {
            // Every row comes from the branch above, so its tag is always a ListViewHolder.
            listViewHolder = (ListViewHolder) view.getTag();
        }
        try {
            NoticeInfo noticeInfo = notices.get(position);
            listViewHolder.getTitleTV().setText(noticeInfo.getTitle());
            // Only the yyyy-MM-dd part of the notice time is kept. If an exception is thrown here,
            // it is logged, and the fields after the failing one keep their previous text.
            listViewHolder.getDateTV().setText(noticeInfo.getNoticeTime().substring(0, 10));
            listViewHolder.getContentTV().setText(noticeInfo.getContent());
        } catch (Exception err) {
            Log.e("TAG", err.getMessage());
        }
        return view;
    }
}
