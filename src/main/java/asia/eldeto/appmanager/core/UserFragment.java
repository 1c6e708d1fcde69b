/*
 * Lists apps flagged as user apps and uninstalls the checked ones one after another. On a footer
 * click, the checked packages are collected and this app's own package is put last. If any checked
 * app's source dir passes BaseBackUpService.checkSouceDir, a caution dialog must be confirmed
 * first. The first package then goes to onRequestUninstalls and the rest wait in uninstallsHolder.
 * Each REQUEST_CODE_SELECT_UNINSTALLS result pops the next one, until the queue is empty or the
 * view is destroyed.
 */
package asia.eldeto.appmanager.core;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.view.AppFragment;

import java.util.ArrayList;

public class UserFragment extends AppFragment {

    public final String SORT_FLAG_KEY = "USER_SORT_FLAG_KEY";
    public final String SORTUP_FLAG_KEY = "USER_SORTUP_FLAG_KEY";

    public final String ITEM_ACTION_TYPE_KEY = "USER_ITEM_ACTION_TYPE_KEY";
    /**
     * This default, 4, is in this tab's select list but not in the system tab's list.
     */
    public final int ITEM_ACTION_TYPE_DEFAULT = 4;

    public final String ITEM_LONG_ACTION_TYPE_KEY = "USER_ITEM_LONG_ACTION_TYPE_KEY";
    public final int ITEM_LONG_ACTION_TYPE_DEFAULT = 10;

    /**
     * Packages still waiting to be uninstalled; null when no chain is running.
     */
    private ArrayList<String> uninstallsHolder;
    /**
     * Cached package name of this app, used to move it to the end of the uninstall order.
     */
    private String myPk;

    public UserFragment() {
        super();
        uninstallsHolder = null;
        myPk = null;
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
        return new int[]{
                0,
                1,
                2,
                3,
                4,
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
        // Cached here and cleared in onDestroyView; footerButtonClick fetches it again if it is
        // null.
        myPk = getActivity().getPackageName();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.user, menu);
        setUpMenu(menu);
    }

    public boolean filters(AppInfo in){
        // Only the user flag is checked, so disabled user apps are listed too.
        return in != null && in.user;
    }

    @Override
    public void dataAdd(AppInfo in) {
        if(adapter != null){
            if(filters(in)){
                adapter.add(in);
                updateAllviews();
                // Every accepted app re-sorts the whole list.
                onSort();
            }
        }
    }

    @Override
    public int getLoaderId() {
        return 100;
    }

    @Override
    public boolean getDisableFlag() {
        // This tab reports false at all times; unlike SystemEnableFragment, it has no toggle.
        return false;
    }

    @Override
    public void footerButtonClick(View v) {
        if(adapter != null) {
            final ArrayList<String> s = new ArrayList<>();
            // Becomes true at the first checked app whose source dir passes checkSouceDir; after
            // that the check is skipped for the remaining apps.
            boolean backs = false;
            if(myPk == null){
                myPk = getActivity().getPackageName();
            }
            // This app itself is uninstalled last
            String myApp = null;
            for (int i = 0; i < adapter.getCount(); i++) {
                AppInfo in = adapter.getItem(i);
                if (in.check) {
                    // Example: checked packages [a, self, b] give s = [a, b], and then self is
                    // appended, giving [a, b, self].
                    if(in.pk.equals(myPk)){
                        myApp = in.pk;
                    }else {
                        s.add(in.pk);
                    }
                    if(backs == false && BaseBackUpService.checkSouceDir(in.soruceDir)){
                        backs = true;
                    }
                }
            }
            if(myApp != null){
                s.add(myApp);
            }
            if (s.size() > 0) {
                if(backs){
                    // The dialog has only a positive button. Closing it any other way starts
                    // nothing and leaves uninstallsHolder as it was.
                    new MaterialDialog.Builder(getActivity())
                            .title(getString(R.string.notice_caution))
                            .titleColor(ContextCompat.getColor(getContext(), R.color.material_red_600))
                            .content(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_with_uninstall_message)))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // s is final so this callback can capture it. The queue is
                                    // taken from s only when the user confirms.
                                    String pk = s.get(0);
                                    s.remove(pk);
                                    uninstallsHolder = s;
                                    onRequestUninstalls(pk, true);
                                }
                            })
                            .positiveText(getString(R.string.notice_backup_with_uninstall_button))
                            .positiveColor(ContextCompat.getColor(getContext(), R.color.material_red_600))
                            .show();
                }else {
                    // The first package is uninstalled now; the rest wait in uninstallsHolder for
                    // onActivityResult with REQUEST_CODE_SELECT_UNINSTALLS.
                    String pk = s.get(0);
                    s.remove(pk);
                    uninstallsHolder = s;
                    onRequestUninstalls(pk, true);
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.notice_no_choiced), Toast.LENGTH_SHORT).show();
            }
        }else {
            // With no adapter yet, the user gets the same "nothing chosen" notice as with an empty
            // selection.
            Toast.makeText(getActivity(), getString(R.string.notice_no_choiced), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the queue ends the chain; a later uninstall result finds nothing to continue.
        if (uninstallsHolder != null) {
            uninstallsHolder.clear();
            uninstallsHolder = null;
        }
        // Cleared along with the queue; footerButtonClick refetches it if it is still null.
        myPk = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // resultCode is not checked, so a cancelled or failed uninstall still moves on to the next
        // queued package.
        if(requestCode == REQUEST_CODE_SELECT_UNINSTALLS) {
            if (uninstallsHolder != null && uninstallsHolder.size() > 0) {
                String pk = uninstallsHolder.get(0);
                uninstallsHolder.remove(pk);
                onRequestUninstalls(pk, true);
            }else{
                // The queue is empty, so it is set to null and the chain ends.
                uninstallsHolder = null;
            }
        }
    }

}
