/*
 * Lists the notices handed over in the launching Intent's "notices" extra, or shows the no-data
 * hint when that extra is missing or empty. onCreate looks up the views before initData fills
 * them.
 */
package com.jalrelia.kmyjexamapp.news;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrelia.kmyjexamapp.BaseDetailActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.adapter.NoticeContentAdapter;
import com.jalrelia.kmyjexamapp.bean.NoticeInfo;

import java.util.List;

/**
 * 公告详情信息
 */
public class NewsActivity extends BaseDetailActivity {

    private List<NoticeInfo> notices;
    private ListView lvNotice;
    private TextView tvHint;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_news, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("公告");
        initView();
        initData();
    }

    private void initView() {
        lvNotice = findViewById(R.id.lv_notice_detail);
        tvHint = findViewById(R.id.tv_notice_no_data);
    }

    /**
     * Must run after initView, since both branches use the views it finds; nothing is fetched
     * here, only the Intent's data is used.
     */
    private void initData() {
        // 获取公告列表信息
        notices = this.getIntent().getParcelableArrayListExtra("notices");
        if (notices != null && notices.size() > 0) {
            // 设置适配器
            NoticeContentAdapter adapter = new NoticeContentAdapter(context, notices);
            lvNotice.setAdapter(adapter);
        } else {
            // 无公告信息
            tvHint.setVisibility(View.VISIBLE);
        }
    }
}
