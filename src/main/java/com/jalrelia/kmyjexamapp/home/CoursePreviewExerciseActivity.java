/*
 * Hosts two tabs over one non-swiping pager: chapter preview and after-class exercise. initData
 * reads the chapter and course ids from the intent as ints and puts them in one shared Bundle. It
 * hands that Bundle to both fragments and wires the pager to the tab bar. The adapter serves the
 * fragments and titles by position.
 */
package com.jalrelia.kmyjexamapp.home;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.jalrelia.kmyjexamapp.BaseSettingActivity;
import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.view.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title: CoursePreviewExerciseActivity
 * @Description: 预习/练习二合一页面
 */
public class CoursePreviewExerciseActivity extends BaseSettingActivity {

    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;
    /**
     * Titles are matched to pages by index: entry 0 names the preview fragment and entry 1 the
     * exercise fragment, in the order they are added to contentList.
     */
    private String[] tabTitles = {"课前预习", "课后练习"};
    //各分页的Fragment
    private List<Fragment> contentList;

    @Override
    protected View getChildView() {
        return View.inflate(context, R.layout.activity_course_preview_exercise, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("预习／练习");
        initView();
        initData();
    }

    private void initView() {
        tabLayout = findViewById(R.id.tablayout_preview_exercise);
        viewPager = findViewById(R.id.viewpager_preview_exercise);
    }

    private void initData() {
        //章节ID和课程ID传给两个Fragment
        int chapterId = getIntent().getIntExtra("chapter_id", 0);
        // A missing extra gives 0 for either id.
        int courseId = getIntent().getIntExtra("course_id", 0);
        contentList = new ArrayList<>();
        CoursePreviewFragment previewFragment = new CoursePreviewFragment();
        // The same Bundle object is set as arguments on both fragments, so they see identical
        // values.
        Bundle bundle = new Bundle();
        bundle.putInt("chapter_id", chapterId);
        bundle.putInt("course_id", courseId);
        previewFragment.setArguments(bundle);
        contentList.add(previewFragment);
        CourseExerciseNewFragment exerciseFragment = new CourseExerciseNewFragment();
        exerciseFragment.setArguments(bundle);
        contentList.add(exerciseFragment);
        viewPager.setAdapter(new PreviewExerciseAdapter(getSupportFragmentManager()));
        // setupWithViewPager builds the tabs from the adapter's count and getPageTitle, so it must
        // run after setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * getItem returns the prebuilt instances instead of creating new ones, and the page count
     * follows contentList.
     */
    class PreviewExerciseAdapter extends FragmentPagerAdapter {
        public PreviewExerciseAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            //获得tab对应的界面
            return contentList.get(position);
        }

        @Override
        public int getCount() {
            //获得tab的数量
            return contentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
