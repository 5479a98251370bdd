/*
 * Base screen for settings pages: onCreate sets a shared layout with a title, a return icon and a
 * frame, locks portrait, then adds the subclass's view from getChildView to the frame.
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
 * Description: 设置界面基类
 */
public abstract class BaseSettingActivity extends AppCompatActivity implements View.OnClickListener {

    public Context context;
    private FrameLayout flChild;
    private TextView tvTitle;
    private ImageView ivReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_setting);
        // Assigned before addChildView runs, since getChildView is called from this onCreate and
        // may need context.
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
        tvTitle = findViewById(R.id.tv_title_base_setting);
        ivReturn = findViewById(R.id.iv_return_base_setting);
        flChild = findViewById(R.id.fl_base_setting);
        ivReturn.setOnClickListener(this);
    }

    /**
     * 添加子view
     */
    public void addChildView() {
        View childView = getChildView();
        if (childView != null) {
            flChild.addView(childView);
        }
    }

    protected void setTitle(String title) {
        tvTitle.setText(title);
    }

    /**
     * 获取子界面
     */
    protected abstract View getChildView();

    @Override
    public void onClick(View v) {
        // A subclass overriding onClick must keep this check for the return icon to close the
        // page.
        if (v == ivReturn) {
            finish();
        }
    }
}
