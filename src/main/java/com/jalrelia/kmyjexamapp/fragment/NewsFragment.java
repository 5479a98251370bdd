/*
 * News tab that pages between three categories, with a tab strip linked to a ViewPager. The titles
 * and sources arrays run in parallel: the fragment at index i gets newsSources[i] as its "source"
 * argument and is shown under newsClassifyTitles[i]. The inner adapter reads contentList and the
 * titles from the enclosing fragment, and pull-to-refresh rebuilds the adapter from that same
 * list.
 */
package com.jalrelia.kmyjexamapp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalrelia.kmyjexamapp.R;
import com.jalrelia.kmyjexamapp.news.NewsClassifyFragment;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String[] newsClassifyTitles = {"时政新闻", "学校新闻", "学院新闻"};
    /**
     * Must keep the same length and order as newsClassifyTitles; for example, tab 0 "时政新闻" pairs
     * with source 2, and tab 2 "学院新闻" with source 1.
     */
    private int[] newsSources = {2, 3, 1};
    private List<NewsClassifyFragment> contentList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_news, null);
        this.initView(rootView);
        this.initListener();
        this.initData();
        return rootView;
    }

    private void initView(View rootView) {
        tabLayout = rootView.findViewById(R.id.tablayout_news);
        viewPager = rootView.findViewById(R.id.viewpager_news);

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout_news);
        swipeRefreshLayout.setColorSchemeResources(R.color.login_btn);

    }

    private void initListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new adapter over the same fragment instances is set and the tabs are relinked;
                // the spinner is cleared at once, without waiting for any load.
                viewPager.setAdapter(new NewsClassifyAdapter(getChildFragmentManager()));
                tabLayout.setupWithViewPager(viewPager);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void initData() {
        contentList = new ArrayList<>();
        // Runs after initView, because the viewPager and tabLayout it uses are looked up there.
        for (int i = 0; i < newsClassifyTitles.length; i++) {
            NewsClassifyFragment fragment = new NewsClassifyFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("source", newsSources[i]);
            fragment.setArguments(bundle);
            contentList.add(fragment);
        }
        viewPager.setAdapter(new NewsClassifyAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

    }

    /**
     * getCount uses contentList's size while getPageTitle indexes the titles array, so the two
     * must have the same length.
     */
    class NewsClassifyAdapter extends FragmentPagerAdapter {
        public NewsClassifyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return contentList.get(position);
        }

        @Override
        public int getCount() {
            return contentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return newsClassifyTitles[position];
        }

    }
}
