/*
 * Pager adapter that builds the home-screen tabs from a list of page ids chosen by a navigation
 * id: 0 gives one user page, 1 gives an enabled and a disabled system page, 2 gives one APK page.
 * Each fragment it creates or restores is cached by position in mPages, and the data-event methods
 * (load done, backup done, app added, changed or removed) forward to those cached pages, filtered
 * by the current navigation id. Switching navigation clears the cache and calls
 * notifyDataSetChanged, and because getItemPosition always answers POSITION_NONE, the pager
 * rebuilds every page from the new id list.
 */
package asia.eldeto.appmanager.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.view.AbsHomeFragment;
import com.eldeto.core.frame.view.AppFragment;

import java.util.List;

/**
 * NavigationBarのアダプター クラス
 *
 */
public class NavigationAdapter extends FragmentStatePagerAdapter {

    private final Context mContext;

    /**
     * Live fragments keyed by pager position; entries are added in getItem or setUpFragment and
     * dropped in destroyItem and refreshIds, so it only holds pages that currently exist.
     */
    private SparseArray<AbsHomeFragment<?>> mPages;

    private int mScrollY;

    /**
     * Selects which id set refreshIds installs and which broadcasts below reach the pages.
     */
    private int mNavigation_id = 0;

    /**
     * Starts as the navigation-0 set so the adapter matches mNavigation_id before any refresh.
     */
    private int[] ids = {R.id.fragment_user};

    /**
     * POSITION_NONE marks every existing page as stale, so notifyDataSetChanged destroys and
     * re-creates them all with the current ids.
     */
    @Override
    public int getItemPosition(Object object) {

        return POSITION_NONE;
    }

    public NavigationAdapter(Context ctx, FragmentManager fm) {
        super(fm);

        mContext = ctx;

        mPages = new SparseArray<AbsHomeFragment<?>>();
    }

    public void setScrollY(int mScrollY) {
        this.mScrollY = mScrollY;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;
        final Bundle args = new Bundle();

        final int navType;

        // With a single page the navigation bar is hidden (View.GONE). With two or more it is
        // View.VISIBLE.
        if (1 >= getCount()) {
            navType = View.GONE;
        } else {
            navType = View.VISIBLE;
        }


        //navigationbar visibility
        args.putInt("ARG_INITIAL_HEADER", navType);
        // position must be below getCount(); an id with no matching branch falls back to a
        // UserFragment.
        if (ids[position] == R.id.fragment_user) {
            fragment = new UserFragment();
        } else if (ids[position] == R.id.fragment_system_enable) {
            fragment = new SystemEnableFragment();
        } else if (ids[position] == R.id.fragment_system_disable) {
            fragment = new SystemDisableFragment();
        } else if (ids[position] == R.id.fragment_apk) {
            fragment = new ApkFragment();
        } else {
            fragment = new UserFragment();
        }
        if (mScrollY > 0) {
            // the header has been scrolled, so the new fragment starts at position 1
            args.putInt("ARG_INITIAL_POSITION", 1);
        }

        fragment.setArguments(args);
        // The cast requires every page class above to extend AbsHomeFragment, or a
        // ClassCastException is thrown here.
        mPages.put(position, (AbsHomeFragment<?>) fragment);

        return fragment;
    }

    /**
     * Returns null when the page at this position has not been created or was already destroyed.
     */
    public AbsHomeFragment<?> getItemAt(int position) {
        return mPages.get(position);
    }

    @Override
    public int getCount() {
        return ids.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Keeps the cache from pointing at a fragment the pager has torn down.
        if (mPages.indexOfKey(position) >= 0) {
            mPages.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Nested conditional maps each page id to its title string; an id outside the four known
        // ones gets an empty title.
        return ids[position] == R.id.fragment_user ? mContext.getString(R.string.fragment_title_user) : ids[position] == R.id.fragment_system_enable ? mContext.getString(R.string.fragment_title_enable) : ids[position] == R.id.fragment_system_disable ? mContext.getString(R.string.fragment_title_disable) : ids[position] == R.id.fragment_apk ? mContext.getString(R.string.fragment_title_apk) : "";
    }


    public int getNavigationId() {
        return mNavigation_id;
    }

    public void setNavigationId(int navigation_id) {
        // Checks are reset first because refreshIds empties mPages; after it there would be no
        // pages left to reset.
        mNavigation_id = navigation_id;
        resetDataCheck();
        refreshIds();
    }

    public void refreshIds() {
        // An id other than 0, 1 or 2 keeps the previous ids array, but the cache is still cleared
        // and the pager still refreshed.
        switch (mNavigation_id) {
            case 0:
                ids = new int[]{
                        R.id.fragment_user
                };
                break;
            case 1:
                ids = new int[]{
                        R.id.fragment_system_enable,
                        R.id.fragment_system_disable
                };
                break;
            case 2:
                ids = new int[]{
                        R.id.fragment_apk
                };
                break;
        }
        // Walks from the end so removing a key never shifts an index still to be visited.
        for (int i = mPages.size() - 1; i >= 0; i--) {
            int key = mPages.keyAt(i);
            mPages.remove(key);
        }
        notifyDataSetChanged();
    }

    /**
     * データロードが完了したこを通知
     */
    public void loadingCompleteDataSet() {
        for (int i = 0; i < mPages.size(); i++) {
            mPages.valueAt(i).loadingCompleteDataSet();
        }
    }

    /**
     * バックアップテイクが完了したこを通知
     */
    public void backUpCompleteDataSet() {
        // Backup completion only concerns the APK page, so other navigations ignore it.
        if(mNavigation_id == 2){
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

    public void dataChangeAppInfo(AppInfo item){
        // Only navigation 1, the two system pages, receives detail changes.
        if(mNavigation_id != 2 && mNavigation_id != 0){
            for (int i = 0; i < mPages.size(); i++) {
                if(mPages.valueAt(i) instanceof AppFragment){
                    ((AppFragment) mPages.valueAt(i)).changeDetailApp(item);
                }
            }
        }

    }

    public void dataUninstallRemoveAppInfo(AppInfo item) {
        // Removal reaches navigations 0 and 1, the pages that list installed apps.
        if(mNavigation_id != 2){
            for (int i = 0; i < mPages.size(); i++) {
                if(mPages.valueAt(i) instanceof AppFragment){
                    ((AppFragment) mPages.valueAt(i)).dataRemove(item);
                }
            }
        }
    }

    /**
     * 新しくインストールされたアプリをリストに追加する<br/>
     * システムアプリのシステムアプリタブでやる必要がない
     */
    public void dataAddAppInfo(AppInfo in){
        // New installs are only added while the user-app page (navigation 0) is showing.
        if(mNavigation_id == 0){
            for (int i = 0; i < mPages.size(); i++) {
                if(mPages.valueAt(i) instanceof AppFragment){
                    ((AppFragment) mPages.valueAt(i)).dataAdd(in);
                }
            }
        }
    }


    /**
     * 保存先が変わったらApkFragmentのリストを作り直す
     * 但し、ApkFragmentが選択済みの場合のみ
     */
    public void changeBackupPath(){
        // Any exception during the rebuild is caught and discarded, so a failure here never
        // propagates to the caller.
        try{
            if(mNavigation_id == 2){
                for (int i = 0; i < mPages.size(); i++) {
                    if(mPages.valueAt(i) instanceof ApkFragment){
                        ApkFragment f = (ApkFragment)mPages.valueAt(i);
                        // A page whose sort filter is active is left as it is.
                        if(!f.isSortFilter()){
                            f.backUpCompleteDataSet();
                        }

                    }
                }
            }
        }catch (Exception e){

        }

    }


    /**
     * Re-attaches fragments the FragmentManager already holds, such as after the activity is
     * re-created; returns true when fragments is null or every page the navigation needs was
     * found.
     */
    public boolean setUpFragment(int navigation_id, List<Fragment> fragments) {
        mNavigation_id = navigation_id;
        refreshIds();
        if (fragments != null) {
            boolean enablePageFound = false;
            for (Fragment fragment : fragments) {
                if (navigation_id == 0) {
                    if (fragment instanceof UserFragment) {
                        mPages.put(0, (AbsHomeFragment<?>) fragment);
                        return true;
                    }
                } else if (navigation_id == 1) {
                    // The enabled page must come before the disabled one in the list: for
                    // [SystemDisableFragment, SystemEnableFragment] the enabled page lands at 0,
                    // the disabled one is skipped and the method returns false.
                    if (fragment instanceof SystemEnableFragment && !enablePageFound) {
                        mPages.put(0, (AbsHomeFragment<?>) fragment);
                        enablePageFound = true;
                    } else if (fragment instanceof SystemDisableFragment && enablePageFound) {
                        mPages.put(1, (AbsHomeFragment<?>) fragment);
                        return true;
                    }
                } else if (navigation_id == 2) {
                    if (fragment instanceof ApkFragment) {
                        mPages.put(0, (AbsHomeFragment<?>) fragment);
                        return true;
                    }
                }
            }
            // Reached when a required page is absent, or when navigation_id is not 0, 1 or 2.
            return false;
        }
        return true;
    }

    /**
     * Hands out the cache itself, so caller edits change what the broadcasts reach.
     */
    public SparseArray<AbsHomeFragment<?>> getFragments() {
        return mPages;
    }
}
