/*
 * A ViewPager that ignores touch entirely, so its pages change only through setCurrentItem calls.
 */
package com.jalrelia.kmyjexamapp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * @Title: NoScrollViewPager
 * @Description: 不能滑动翻页的ViewPager，只能通过setCurrentItem（如点击Tab）切换页面
 */
public class NoScrollViewPager extends ViewPager {

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false here refuses the gesture, so a drag never moves the pages.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        //不处理滑动
        return false;
    }

    /**
     * Never intercepting leaves each touch to the child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //不拦截，触摸事件交给子View
        return false;
    }
}
