/*
 * Feeds the home page notice list, showing the title and date of at most the first three notices,
 * with a new row inflated on each call.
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
 * 主页中通知公告适配器
 */

public class HomeNoticeAdapter extends BaseAdapter {

    private Context context;
    //通告数据
    private List<NoticeInfo> notices;

    public HomeNoticeAdapter(Context context, List<NoticeInfo> notices) {
        this.context = context;
        this.notices = notices;
    }

    @Override
    public int getCount() {
        // Caps the list at three rows; five notices give 3, and two notices give 2.
        if (notices.size() > 3) {
            return 3;
        }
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
    public View getView(int position, View view, final ViewGroup parent) {
        View noticeView = View.inflate(context, R.layout.lv_home_notice_item, null);
        TextView tvTitle = noticeView.findViewById(R.id.tv_home_notice_title);
        TextView tvDate = noticeView.findViewById(R.id.tv_home_notice_date);
        try {
            tvTitle.setText(notices.get(position).getTitle());
            // The first ten characters of the notice time are its yyyy-MM-dd date part. A shorter
            // or missing time throws, the error is logged, and the date is left blank.
            tvDate.setText(notices.get(position).getNoticeTime().substring(0, 10));
        } catch (Exception err) {
            Log.e("TAG", err.getMessage());
        }
        return noticeView;
    }
}
