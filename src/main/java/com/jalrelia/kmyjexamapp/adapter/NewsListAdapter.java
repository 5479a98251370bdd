/*
 * Binds each NewsInfo's title and release time into an lv_news_item row. A recycled row is reused
 * through the ListViewHolder stored in its tag, so findViewById runs only once for each inflated
 * row.
 */
package com.jalrelia.kmyjexamapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.bean.NewsInfo;

import java.util.List;

/**
 * 新闻列表适配器
 */
public class NewsListAdapter extends BaseAdapter {

    private Context context;
    private List<NewsInfo> newsList;

    public NewsListAdapter(Context context, List<NewsInfo> newsList) {
        this.context = context;
        this.newsList = newsList;
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public Object getItem(int position) {
        return newsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so an item can only be told apart by its position through
        // getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        View view;
        // The first pass inflates the row and tags it with its holder. The getTag cast below
        // relies on every recycled row having been made by this branch.
        if (convertView == null) {
            holder = new ListViewHolder();
            view = View.inflate(context, R.layout.lv_news_item, null);
            holder.setTitleTV(view.findViewById(R.id.tv_news_title));
            holder.setDateTV(view.findViewById(R.id.tv_news_release_time));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ListViewHolder) convertView.getTag();
        }
        // The text is set on both paths, so a recycled row shows the new item and not the old one.
        NewsInfo newsInfo = newsList.get(position);
        holder.getTitleTV().setText(newsInfo.getTitle());
        holder.getDateTV().setText(newsInfo.getReleaseTime());
        return view;
    }
}
