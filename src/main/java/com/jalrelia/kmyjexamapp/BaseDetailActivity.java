/*
 * Base screen for detail pages: onCreate sets a shared layout holding a title, a return icon and a
 * content frame, locks portrait, then asks the subclass for its view through getChildView and adds
 * it to the frame.
 */
package com.jalrelia.kmyjexamapp;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Description: 详情页面基类
 */
public abstract class BaseDetailActivity extends AppCompatActivity implements View.OnClickListener {

    public Context context;
    protected TextView tvTitle;
    private ImageView ivReturn;
    private FrameLayout flContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_detail);
        // Set before addChildView, so getChildView can use context; getChildView runs inside
        // super.onCreate, before any field a subclass sets in its own onCreate.
        context = this;
        //强制竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initViewAndListener();
        addChildView();
    }

    /**
     * 初始化
     */
    private void initViewAndListener() {
        tvTitle = findViewById(R.id.tv_title_base_detail);
        ivReturn = findViewById(R.id.iv_return_base_detail);
        flContent = findViewById(R.id.fl_base_detail);
        ivReturn.setOnClickListener(this);
    }


    /**
     * 添加子view
     */
    private void addChildView() {
        View childView = getChildView();
        if (childView != null) {
            flContent.addView(childView);
        }
    }

    /**
     * Overloads Activity.setTitle(CharSequence); a String argument picks this version, which
     * writes the custom title bar instead.
     */
    protected void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * 获取子界面
     */
    protected abstract View getChildView();


    @Override
    public void onClick(View v) {
        // Only the return icon is handled here, closing the page.
        if (v == ivReturn) {
            finish();
        }
    }
}
