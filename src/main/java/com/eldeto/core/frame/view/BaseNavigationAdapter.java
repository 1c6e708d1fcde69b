/*
 * Pages one to two home fragments in a FragmentStatePagerAdapter; the page set is chosen by
 * mNavigation_id through refreshIds, which rewrites the ids array. That array drives getCount,
 * getItem and getPageTitle. Created fragments are cached by position in mPages, and the broadcast
 * methods forward data events only to pages held there. Because getItemPosition always answers
 * POSITION_NONE, each refreshIds call makes the pager rebuild every page through getItem.
 * setUpFragment puts fragments that the FragmentManager already holds back into the cache.
 */
package com.eldeto.core.frame.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import asia.eldeto.appmanager.core.BaseApkFragment;
import asia.eldeto.appmanager.core.R;
import asia.eldeto.appmanager.core.SystemDisableFragment;
import asia.eldeto.appmanager.core.SystemEnableFragment;
import asia.eldeto.appmanager.core.UserFragment;

import com.eldeto.core.frame.model.AppInfo;

import java.util.List;

public abstract class BaseNavigationAdapter extends FragmentStatePagerAdapter {

    private final Context             mContext;
    /**
     * Fragments created or reattached so far, keyed by pager position; pages that are not held
     * here miss every broadcast.
     */
    private       SparseArray<AbsHomeFragment<?>> mPages;

    /**
     * Only its sign matters: a positive value makes new pages start with ARG_INITIAL_POSITION set
     * to 1.
     */
    private int    mScrollY;
    /**
     * Selects the page set in refreshIds: 0 the fragment_user page, 1 the fragment_system_enable
     * and fragment_system_disable pages, 2 the fragment_apk page.
     */
    private int mNavigation_id = 0;

    public BaseNavigationAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.mContext = context;
        mPages = new SparseArray<AbsHomeFragment<?>>();
    }

    public abstract AbsHomeFragment<?> getFragment(int position);

    public void setScrollY(int y1){
        mScrollY = y1;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        // The header is hidden when the pager has at most one page; navigation 1 has two pages and
        // shows it, while 0 and 2 hide it.
        bundle.putInt("ARG_INITIAL_HEADER", 1 >= getCount() ? View.GONE : View.VISIBLE);
        // The subclass receives the resource id for this position, not the position itself.
        AbsHomeFragment<?> f = getFragment(ids[position]);
        if(mScrollY > 0){
            bundle.putInt("ARG_INITIAL_POSITION", 1);
        }
        f.setArguments(bundle);

        // Cached so that broadcasts can reach the page; destroyItem drops it again.
        mPages.put(position, f);

        return f;
    }
    public AbsHomeFragment<?> getItemAt(int position){
    return mPages.get( position );
        }
    @Override
    public int getCount() {
        return ids.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mPages.indexOfKey(position) >= 0) {
            mPages.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Ids without a matching title give an empty string.
        return ids[position] == R.id.fragment_user ? mContext.getString(
                R.string.fragment_title_user) : ids[position] == R.id.fragment_system_enable ? mContext
                .getString(R.string.fragment_title_enable) : ids[position] == R.id
                .fragment_system_disable ? mContext.getString(R.string.fragment_title_disable) :
                ids[position] == R.id.fragment_apk ? mContext.getString(R.string.fragment_title_apk) : "";
    }

    public int getNavigationId() {
        return mNavigation_id;
    }

    public void setNavigationId(int id) {
        mNavigation_id = id;
        // Checks are reset on the old pages before refreshIds clears the cache, so this order
        // matters.
        resetDataCheck();
        refreshIds();

    }

    /**
     * Starts as the navigation 0 set, matching the initial mNavigation_id.
     */
    private int[] ids = new int[] { R.id.fragment_user };

    public void refreshIds() {
        // An id outside 0 to 2 leaves ids unchanged, but the cache is still cleared and the pager
        // notified.
        switch (mNavigation_id) {
            case 0:
                ids = new int[] { R.id.fragment_user };
                break;
            case 1:
                ids = new int[] { R.id.fragment_system_enable, R.id.fragment_system_disable };
                break;
            case 2:
                ids = new int[] { R.id.fragment_apk };
                break;
        }

        mPages.clear();
        // Together with POSITION_NONE, this makes the pager discard and recreate every page.
        notifyDataSetChanged();
    }

    public void loadingCompleteDataSet() {

        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).loadingCompleteDataSet();
        }

    }

    public void backUpCompleteDataSet() {
        // Only the APK page set handles backup completion.
        if (mNavigation_id == 2) {
            for (int i = 0; i < mPages.size(); i++) {
                mPages.valueAt(i).backUpCompleteDataSet();
            }
        }
    }

    public void resetDataCheck() {
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).resetCheck();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    public void dataChangeAppInfo(AppInfo item) {
        // Detail changes reach only navigation 1, the system pages.
        if (mNavigation_id != 2 && mNavigation_id != 0) {
            for (int i = 0; i < mPages.size(); i++) {
                if (mPages.valueAt(i) instanceof AppFragment) {
                    ((AppFragment) mPages.valueAt(i)).changeDetailApp(item);
                }
            }
        }
    }

    public void dataUninstallRemoveAppInfo(AppInfo item) {
        // Removals reach navigations 0 and 1.
        if (mNavigation_id != 2) {
            for (int i = 0; i < mPages.size(); i++) {
                if (mPages.valueAt(i) instanceof AppFragment) {
                    ((AppFragment) mPages.valueAt(i)).dataRemove(item);
                }
            }
        }
    }

    public void dataAddAppInfo(AppInfo in) {
        // Additions reach only navigation 0.
        if (mNavigation_id == 0) {
            for (int i = 0; i < mPages.size(); i++) {
                if (mPages.valueAt(i) instanceof AppFragment) {
                    ((AppFragment) mPages.valueAt(i)).dataAdd(in);
                }
            }
        }
    }

    public void changeBackupPath() {
        try {
            if (mNavigation_id == 2) {
                for (int i = 0; i < mPages.size(); i++) {
                    if (mPages.valueAt(i) instanceof BaseApkFragment) {
                        BaseApkFragment page = ((BaseApkFragment) mPages.valueAt(i));
                        // A page with a sort filter only gets the new path, without
                        // backUpCompleteDataSet.
                        if (!page.isSortFilter()) {
                            page.changeSDPath();
                            page.backUpCompleteDataSet();
                        } else {
                            page.changeSDPath();
                        }
                    }
                }
            }
        } catch (Exception e) {
            
        }
    }

    /**
     * Returns true when the expected pages were found or when no list was given. Navigation 1
     * needs a SystemEnableFragment followed later in the list by a SystemDisableFragment, and a
     * disable page seen first is ignored. With no match it returns false and leaves the cache
     * empty.
     */
    public boolean setUpFragment(int navigation_id, List<Fragment> fragments) {
        mNavigation_id = navigation_id;
        // refreshIds empties mPages and notifies the pager before the matches are stored.
        refreshIds();

        if (fragments != null) {
            boolean flag = false;
            for (Fragment f : fragments) {
                if (navigation_id == 0) {
                    if (f instanceof UserFragment) {
                        mPages.put(0, (AbsHomeFragment) f);
                        return true;
                    }
                } else if (navigation_id == 1) {
                    if (f instanceof SystemEnableFragment && !flag) {
                        mPages.put(0, (AbsHomeFragment) f);
                        flag = true;
                    } else if (f instanceof SystemDisableFragment && flag) {
                        mPages.put(1, (AbsHomeFragment) f);
                        return true;
                    }
                } else if (navigation_id == 2) {
                    if (f instanceof BaseApkFragment) {
                        mPages.put(0, (AbsHomeFragment) f);
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    public SparseArray<AbsHomeFragment<?>> getFragments() {
        // The live cache is returned, so callers see later additions and removals.
        return mPages;
    }
}
