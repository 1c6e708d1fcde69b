/*
 * Lists the enabled non-user apps for a tab built on AppFragment, and keeps only those marked
 * disablable unless a saved "no disable" toggle is on. onCreate reads the toggle from default
 * shared preferences. The options menu flips it, saves it, picks the menu resource and sets what
 * getDisableFlag reports. dataAdd and changeDetailApp pass each incoming app through filters to
 * add, refresh or drop rows. The footer button opens details for the checked packages one at a
 * time: the first goes to onRequestDetails now, and the rest wait in detailsHolder until each
 * details result comes back.
 */
package asia.eldeto.appmanager.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.view.AppFragment;

import java.util.ArrayList;

public class SystemEnableFragment extends AppFragment {

    public final String SORT_FLAG_KEY = "ENABLE_SORT_FLAG_KEY";
    public final String SORTUP_FLAG_KEY = "ENABLE_SORTUP_FLAG_KEY";

    public final String ITEM_ACTION_TYPE_KEY = "ENABLE_ITEM_ACTION_TYPE_KEY";
    /**
     * Default click action code. It must be one of the codes in getActionTypeSelectList, which
     * includes 3.
     */
    public final int ITEM_ACTION_TYPE_DEFAULT = 3;

    public final String ITEM_LONG_ACTION_TYPE_KEY = "ENABLE_ITEM_LONG_ACTION_TYPE_KEY";
    public final int ITEM_LONG_ACTION_TYPE_DEFAULT = 10;

    private final String NO_DISABLE_PREF = "NO_DISABLE_PREF";

    /**
     * Queue of checked packages still waiting for a details screen. It is null when no chain is
     * running.
     */
    private ArrayList<String> detailsHolder;

    public SystemEnableFragment() {
        super();
        detailsHolder = null;
        // Replaced in onCreate by the saved preference, so this false only holds before onCreate.
        nodisable = false;
    }

    @Override
    public String getSortFilterKey() {
        return SORT_FLAG_KEY;
    }

    @Override
    public String getSortUpFilterKey() {
        return SORTUP_FLAG_KEY;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_tab_listview;
    }

    @Override
    public String getItemClickActionTypeName() {
        return ITEM_ACTION_TYPE_KEY;
    }

    @Override
    public int getItemClickActionTypeDefault() {
        return ITEM_ACTION_TYPE_DEFAULT;
    }

    @Override
    public String getItemLongClickActionTypeName() {
        return ITEM_LONG_ACTION_TYPE_KEY;
    }

    @Override
    public int getItemLongClickActionTypeDefault() {
        return ITEM_LONG_ACTION_TYPE_DEFAULT;
    }

    @Override
    public int[] getActionTypeSelectList() {
        // Unlike UserFragment's list, this one leaves out 4; both lists leave out 9.
        return new int[]{
                0,
                1,
                2,
                3,
                5,
                6,
                7,
                8,
                10};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The saved toggle is loaded before the menu is built, so the menu and the filter start
        // out matching.
        nodisable = getNoDisableFilter();
    }

    public void setNoDisableFilter(boolean switchs){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(NO_DISABLE_PREF, switchs);
        // commit writes to storage synchronously before it returns; its boolean result is not
        // checked.
        editor.commit();
    }

    public boolean getNoDisableFilter(){
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(NO_DISABLE_PREF, false);
    }

    /**
     * When true, filters also accepts enabled system apps that are not disablable.
     */
    private boolean nodisable = false;

    @Override
    public int getLoaderId() {
        // Differs from the 100 that UserFragment returns.
        return 110;
    }

    @Override
    public boolean getDisableFlag() {
        return nodisable;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        if(nodisable) {
            inflater.inflate(R.menu.system_nofilter_enable, menu);
        }else{
            inflater.inflate(R.menu.system_enable, menu);
        }
        // The lookup can return null if the inflated resource has no such item; the guard then
        // skips setting the check mark.
        MenuItem filterItem = menu.findItem(R.id.menu_enable_filter);
        if(filterItem != null){
            filterItem.setChecked(nodisable);
        }
        setUpMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if(i == R.id.menu_enable_filter) {
            nodisable = !nodisable;
            setNoDisableFilter(nodisable);
            // Turning the filter off while sort 4 is active resets the sort to 0, so sort 4 stays
            // in use only while the filter is on.
            if(!nodisable && getSortFlg() == 4){
                setSortFilter(0);
            }
            // Rebuilds the options menu, so onCreateOptionsMenu runs again and inflates the menu
            // resource that matches the new toggle state.
            getActivity().invalidateOptionsMenu();
            // Reloads the full data set so rows are filtered again under the new toggle value.
            loadingCompleteDataSet();
        }
        return super.onOptionsItemSelected(item);
    }

    // Enabled system apps; non-disablable ones only when the filter is off
    public boolean filters(AppInfo in){
        // Example: an app with user=false, enabled=true and disablable=false passes only when
        // nodisable is true.
        return (in != null && !in.user && in.enabled && (nodisable || in.disablable));
    }

    @Override
    public void dataAdd(AppInfo in) {
        if (adapter != null) {
            if (filters(in)){
                adapter.add(in);
                updateAllviews();
                onSort();
            }
        }
    }

    @Override
    public void changeDetailApp(AppInfo info) {
        if(adapter != null){
            if(filters(info)){
                // A result of -1 means the adapter holds no equal item yet, so the app is added;
                // otherwise the existing row is only redrawn.
                if(adapter.getPosition(info) == -1){
                    adapter.add(info);
                }else{
                    adapter.notifyDataSetChanged();
                }
            }else{
                try {
                    adapter.remove(info);
                }catch (Exception e){
                    // If remove throws, this scans backwards and matches by package name. Going
                    // backwards means removals never shift the indices still to be checked, and
                    // every row with that package name goes, duplicates included.
                    for(int i = adapter.getCount() - 1;0 <= i;i--){
                        AppInfo ainn = adapter.getItem(i);
                        if (ainn.pk.equals(info.pk)) {
                            adapter.remove(adapter.getItem(i));
                        }
                    }
                }
                if (listLastVisiblePosition())
                    getCallBack().showActionBar();
            }

            updateAllviews();
            onSort();
        }
    }

    @Override
    public void footerButtonClick(View v) {
        ArrayList<String> s = getChoicedPackages();
        if (s != null && s.size() > 0) {
            // The first checked package is opened now; the list minus that package becomes the
            // queue.
            String pk = s.get(0);
            s.remove(pk);
            detailsHolder = s;
            onRequestDetails(pk, true);
        } else {
            Toast.makeText(getActivity(), getString(R.string.notice_no_choiced), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (detailsHolder != null) {
            // Dropping the queue means a later details result finds nothing to continue.
            detailsHolder.clear();
            detailsHolder = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // resultCode is not checked, so any details result, cancelled or not, moves on to the next
        // queued package.
        if (requestCode == REQUEST_CODE_SELECT_DETAILS) {
            if (detailsHolder != null && detailsHolder.size() > 0) {
                String pk = detailsHolder.get(0);
                detailsHolder.remove(pk);
                onRequestDetails(pk, true);
            } else {
                // An empty queue is set to null, which ends the chain.
                detailsHolder = null;
            }
        }
    }

}
