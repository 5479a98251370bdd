/*
 * Holds a list row's title, date and content TextViews so that an adapter can store it as the
 * row's tag and refill a recycled row without looking the views up again. NoticeContentAdapter
 * uses it this way.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.widget.TextView;

/**
 * listView的ViewHolder
 */

public class ListViewHolder {

    //标题
    private TextView titleTV;
    //日期
    private TextView dateTV;
    //内容
    private TextView contentTV;

    public TextView getTitleTV() {
        return titleTV;
    }

    public void setTitleTV(TextView titleTV) {
        this.titleTV = titleTV;
    }

    public TextView getDateTV() {
        return dateTV;
    }

    public void setDateTV(TextView dateTV) {
        this.dateTV = dateTV;
    }

    public TextView getContentTV() {
        return contentTV;
    }

    public void setContentTV(TextView contentTV) {
        this.contentTV = contentTV;
    }
}
