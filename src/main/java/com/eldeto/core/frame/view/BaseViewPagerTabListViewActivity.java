package com.eldeto.core.frame.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import asia.eldeto.appmanager.NavigationAdapter;
import asia.eldeto.appmanager.core.R;

import com.eldeto.core.frame.widget.ObservableScrollViewCallbacks;
import com.eldeto.core.frame.widget.ScrollState;

/**
 * Home screen frame: a Toolbar over a ViewPager whose pages come from the NavigationAdapter. The
 * navigation id picks the page set and is kept across recreation; scrolling a list up hides the
 * toolbar and scrolling down shows it again.
 */
public abstract class BaseViewPagerTabListViewActivity extends ThemeMainActivity implements ObservableScrollViewCallbacks {

    private static final String NAVIGATION_ID_KEY = "NAVIGATION_ID_KEY";

    protected ViewPager mPager;
    protected NavigationAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getMyTheme() == THEME_DARK_ID) {
            setTheme(R.style.AppTheme_Dark_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new NavigationAdapter(this, getSupportFragmentManager());

        int navigationId = savedInstanceState != null
                ? savedInstanceState.getInt(NAVIGATION_ID_KEY, initFirstNavigationPage())
                : initFirstNavigationPage();
        // Pages the fragment manager restored are put back, so the broadcasts reach them.
        mPagerAdapter.setUpFragment(navigationId, getSupportFragmentManager().getFragments());
        mPager.setAdapter(mPagerAdapter);

        initActionBar(navigationId, toolbar);
        initView(navigationId, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(NAVIGATION_ID_KEY, mPagerAdapter.getNavigationId());
    }

    protected abstract int initFirstNavigationPage();

    protected abstract void initActionBar(int navigation_id, Toolbar toolbar);

    protected abstract void initView(int navigation_id, Bundle savedInstanceState);

    public ViewPager getViewPager() {
        return mPager;
    }

    public NavigationAdapter getViewPagerAdapter() {
        return mPagerAdapter;
    }

    /**
     * Switches to the page set of the navigation id and shows its first page.
     */
    public void changeSpinner(int navigation_id) {
        mPagerAdapter.setNavigationId(navigation_id);
        mPager.setCurrentItem(0);
        showToolbar();
    }

    public void showToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
        }
    }

    private void hideToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            actionBar.hide();
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        mPagerAdapter.setScrollY(scrollY);
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            hideToolbar();
        } else if (scrollState == ScrollState.DOWN) {
            showToolbar();
        }
    }
}
