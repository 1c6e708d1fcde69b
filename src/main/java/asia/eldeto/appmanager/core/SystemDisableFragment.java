/*
 * List tab for system apps that are disabled but could be disabled, supplying its own preference
 * keys, layout, loader id and menu to the shared AppFragment. Incoming add and change events go
 * through filters, so the list only holds matching apps and is re-sorted after each edit. The
 * footer button opens the details screen for the first chosen package and queues the rest; each
 * returning details result opens the next until the queue is empty.
 */
package asia.eldeto.appmanager.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.view.AppFragment;

import java.util.ArrayList;

public class SystemDisableFragment extends AppFragment {
    /**
     * Returns this fragment's own key names, each prefixed with DISABLE_.
     */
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
        return new int[]{0, 1, 2, 3, 5, 6, 7, 8, 10};
    }

    public final String SORT_FLAG_KEY = "DISABLE_SORT_FLAG_KEY";
    public final String SORTUP_FLAG_KEY = "DISABLE_SORTUP_FLAG_KEY";

    public final String ITEM_ACTION_TYPE_KEY = "DISABLE_ITEM_ACTION_TYPE_KEY";
    public final int ITEM_ACTION_TYPE_DEFAULT = 3;

    public final String ITEM_LONG_ACTION_TYPE_KEY = "DISABLE_ITEM_LONG_ACTION_TYPE_KEY";
    public final int ITEM_LONG_ACTION_TYPE_DEFAULT = 10;

    /**
     * Packages still waiting for their details screen; null when no footer run is in progress.
     */
    private ArrayList<String> detailsHolder = null;

    public SystemDisableFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.system_disable, menu);
        setUpMenu(menu);
    }

    @Override
    public int getLoaderId() {
        return 120;
    }

    @Override
    public boolean getDisableFlag() {
        return false;
    }

    public boolean filters(AppInfo in) {
        // Matches apps that are not user apps, are not enabled and are disablable.
        if (in != null && !in.user && !in.enabled && in.disablable) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void dataAdd(AppInfo in) {
        // Non-matching apps are ignored; after an add the views are updated and the list re-sorted
        // to keep the current order.
        if (adapter != null) {
            if (filters(in)) {
                adapter.add(in);
                updateAllviews();
                onSort();
            }
        }
    }

    @Override
    public void changeDetailApp(AppInfo info) {

        if (adapter != null) {

            if (filters(info)) {
                // getPosition returns -1 when the item is absent; a present item is only redrawn,
                // since it already holds the changed data.
                if (adapter.getPosition(info) == -1) {
                    adapter.add(info);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {

                // An app that no longer matches, for instance after being enabled again, is
                // removed from the list.
                try {
                    adapter.remove(info);
                } catch (Exception e) {
                    // If remove throws, items are matched by package name instead, walking
                    // backwards so removals do not skip entries.
                    for (int i = adapter.getCount() - 1; i >= 0; i--) {
                        if (adapter.getItem(i).pk.equals(info.pk)) {
                            adapter.remove(adapter.getItem(i));
                        }
                    }
                }

                if (listLastVisiblePosition()) {
                    getCallBack().showActionBar();
                }
            }
            updateAllviews();
            onSort();
        }

    }

    @Override
    public void footerButtonClick(View v) {

        ArrayList<String> choices = getChoicedPackages();

        // An empty or null selection only shows a toast and starts nothing.
        if (choices != null && choices.size() > 0) {
            String pk = choices.get(0);
            // The first package is opened now; the remaining list becomes the queue that
            // onActivityResult consumes.
            choices.remove(pk);
            detailsHolder = choices;
            onRequestDetails(pk, true);
        } else {
            Toast.makeText(getActivity(), getString(R.string.notice_no_choiced), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending queue with the view.
        if (detailsHolder != null) {
            detailsHolder.clear();
            detailsHolder = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each REQUEST_CODE_SELECT_DETAILS result opens the next queued package, so the choices are
        // shown one at a time until the queue is empty.
        if (requestCode == REQUEST_CODE_SELECT_DETAILS) {
            if (detailsHolder != null && detailsHolder.size() > 0) {
                String pk = detailsHolder.get(0);
                detailsHolder.remove(pk);
                onRequestDetails(pk, true);
            } else {
                detailsHolder = null;
            }
        }
    }
}
