/*
 * Hosts the app's four main screens behind a bottom navigation bar. Each screen's fragment is
 * created the first time its tab is chosen and then kept, so switching tabs hides all existing
 * fragments and shows or adds the chosen one. A back press asks for a second press within two
 * seconds before exiting, and permission results are passed on to the user fragment.
 */
package com.jalrelia.kmyjexamapp;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.jalrelia.kmyjexamapp.fragment.ExamFragment;
import com.jalrelia.kmyjexamapp.fragment.HomeFragment;
import com.jalrelia.kmyjexamapp.fragment.NewsFragment;
import com.jalrelia.kmyjexamapp.fragment.UserFragment;
import com.jalrelia.kmyjexamapp.util.ToastUtil;

public class MainActivity extends FragmentActivity implements BottomNavigationBar.OnTabSelectedListener {

    private BottomNavigationBar navigationBar;

    private HomeFragment homeFragment;
    private NewsFragment newsFragment;
    private ExamFragment examFragment;
    private UserFragment userFragment;
    /**
     * True during the two seconds after a first back press. While it is true, a second back press
     * is no longer intercepted.
     */
    private boolean exitApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViewAndListener();
    }

    private void initViewAndListener() {
        navigationBar = findViewById(R.id.navigation_main);

        navigationBar.setMode(BottomNavigationBar.MODE_FIXED);   // 显示带文字的效果
        navigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);

        navigationBar.setActiveColor(R.color.login_btn);// 点击图标时的颜色
        navigationBar.setInActiveColor(R.color.main_text);  // 非点击图标时的颜色
        navigationBar.setBarBackgroundColor(R.color.navigation_bg); // 导航栏背景颜色

        navigationBar
                .addItem(new BottomNavigationItem(R.mipmap.home_press, R.string.main_home).setInactiveIconResource(R.mipmap.home))
                .addItem(new BottomNavigationItem(R.mipmap.home_news_press, R.string.main_news).setInactiveIconResource(R.mipmap.home_news))
                .addItem(new BottomNavigationItem(R.mipmap.home_exam_press, R.string.main_exam).setInactiveIconResource(R.mipmap.home_exam))
                .addItem(new BottomNavigationItem(R.mipmap.home_user_press, R.string.main_user).setInactiveIconResource(R.mipmap.home_user))
                .initialise();  // 完成定义

        navigationBar.setTabSelectedListener(this); // 点击监听
        // Selecting tab 0 here runs `onTabSelected(0)`, which adds `homeFragment`, so the home
        // screen shows at startup.
        navigationBar.selectTab(0);     // 设置第一个图标为默认选中
    }




    /**
     * Tab positions follow the order the items were added: 0 home, 1 news, 2 exam, 3 user. For
     * example, choosing tab 2 after startup hides `homeFragment` and adds a new `examFragment`;
     * choosing it again later just shows the existing one. A position outside 0 to 3 leaves every
     * fragment hidden.
     */
    @Override
    public void onTabSelected(int position) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        hideFragment(transaction);   // 隐藏所有已初始化的Fragment，防止第二次点某一个的时候，之前被点过的仍然显示出来
        switch (position){
            case 0:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.fl_main, homeFragment);
                } else {
                    transaction.show(homeFragment);
                }
                break;
            case 1:
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                    transaction.add(R.id.fl_main, newsFragment);
                } else {
                    transaction.show(newsFragment);
                }
                break;
            case 2:
                if (examFragment == null) {
                    examFragment = new ExamFragment();
                    transaction.add(R.id.fl_main, examFragment);
                } else {
                    transaction.show(examFragment);
                }
                break;
            case 3:
                if (userFragment == null) {
                    userFragment = new UserFragment();
                    transaction.add(R.id.fl_main, userFragment);
                } else {
                    transaction.show(userFragment);
                }
                break;
        }
        // Hide, add and show take effect together in this single commit, so the screen never shows
        // two fragments at once.
        transaction.commit();
    }

    @Override
    public void onTabUnselected(int position) {

    }

    @Override
    public void onTabReselected(int position) {

    }

    /**
     * Only fragments that have already been created are hidden, because a tab never opened still
     * has a null field.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (newsFragment != null) {
            transaction.hide(newsFragment);
        }
        if (examFragment != null) {
            transaction.hide(examFragment);
        }
        if (userFragment != null) {
            transaction.hide(userFragment);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The first back press is consumed by returning true. A second press within the two-second
        // window goes to the default handling, which leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && !exitApp) {     // 按下的是回退键的时候 且 exitApp 为 false
            exitApp = true;
            ToastUtil.toastShort(getApplicationContext(), "再按一次退出应用");
            // 延时两秒之后重置 exitApp
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exitApp = false;
                }
            }, 2000);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This relies on `userFragment` having been created, which happens only once tab 3 has
        // been selected.
        userFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
