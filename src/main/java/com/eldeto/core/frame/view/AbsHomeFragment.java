/*
 * Base for list pages whose host Activity must implement OnFragmentCallBackListener, checked at
 * attach. onCreate reads package-name display and text scale from GlobalState. Taps and long taps
 * are routed to the subclass with an action type read lazily from default SharedPreferences and
 * cached. A menu badge shows the checked count: tapping it checks or unchecks every row, and the
 * footer button follows that count through the callback. The class also asks for storage
 * permission and, once it is granted, notifies the page through onStorageAllowedResult.
 */
package com.eldeto.core.frame.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import asia.eldeto.appmanager.core.GlobalState;
import asia.eldeto.appmanager.core.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.widget.ObservableListView;

public abstract class AbsHomeFragment<T> extends BaseViewPagerTabListViewFragment<T> {

    protected boolean package_name_show = false;
    protected float base_text_scale = 1.0f;
    /**
     * -1 means not read yet: the getter loads the stored value on first use and keeps it. Both
     * action type fields follow this rule.
     */
    private int mActionType = -1;
    private int mActionTypeLong = -1;
    private OnFragmentCallBackListener mCallBack;
    /**
     * Checked item count; it drives the badge text, whether a badge tap clears or selects all, and
     * whether the footer button is shown.
     */
    private int mNotificationsCount = 0;
    TextView mCounter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachContext(context);
    }

    /*
     * Deprecated on API 23
     * Use onAttachContext instead
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binds here only up to API 22; on newer versions binding is left to onAttach(Context).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            onAttachContext(activity);
        }
    }

    private void onAttachContext(Context context) {
        // A context that is not an Activity is ignored and leaves mCallBack null. An Activity that
        // lacks the listener fails attach with ClassCastException.
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            if (activity instanceof OnFragmentCallBackListener) {
                mCallBack = (OnFragmentCallBackListener) activity;
            } else {
                throw new ClassCastException("activity not set OnFragmentCallBackListener.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        package_name_show = GlobalState.getPackageNameShow(getActivity());
        base_text_scale = GlobalState.getBaseTextScale(getActivity());
    }

    @Override
    public void initListView(Activity parent, ObservableListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The action type is resolved on every tap, so a choice saved from the action menu
                // dialog applies to the next tap.
                listItemClick(parent, view, position, id, getItemClickActionType(getItemClickActionTypeName()));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                listItemLongClick(parent, view, position, id, getItemLongClickActionType(getItemLongClickActionTypeName()));
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    public OnFragmentCallBackListener getCallBack() {
        return mCallBack;
    }

    public abstract String getItemClickActionTypeName();
    public abstract String getItemLongClickActionTypeName();

    public abstract int getItemClickActionTypeDefault();
    public abstract int getItemLongClickActionTypeDefault();

    public abstract int[] getActionTypeSelectList();

    public abstract CharSequence[] createActionTypeSelectListValues(int[] entris);

    public abstract void listItemClick(AdapterView<?> parent, View view, int position, long id, int actionType);

    public abstract void listItemLongClick(AdapterView<?> parent, View view, int position, long id, int actionType);

    /**
     * Saves the choice under the given key and updates the cache at once, so the next tap uses it
     * without rereading preferences.
     */
    public void setItemClickActionType(String actionType_name, int actionType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = sp.edit();
        e.putInt(actionType_name, actionType);
        e.apply();
        mActionType = actionType;
    }

    /**
     * actionType_name is used only on the first read; later calls return the cached value whatever
     * name is passed.
     */
    public int getItemClickActionType(String actionType_name) {
        if (mActionType == -1) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mActionType = sp.getInt(actionType_name, getItemClickActionTypeDefault());
        }
        return mActionType;
    }

    public void setItemLongClickActionType(String actionType_name, int actionType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = sp.edit();
        e.putInt(actionType_name, actionType);
        e.apply();
        mActionTypeLong = actionType;
    }

    public int getItemLongClickActionType(String actionType_name) {
        if (mActionTypeLong == -1) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mActionTypeLong = sp.getInt(actionType_name, getItemLongClickActionTypeDefault());
        }
        return mActionTypeLong;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.checked_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_select);
        MenuItemCompat.setActionView(item, R.layout.badge_layout);
        View view = MenuItemCompat.getActionView(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with any item checked unchecks all, and a tap with none checked checks
                // all. setAllChoices returns the new checked count, which the badge then shows.
                if (mNotificationsCount > 0) {
                    updateNotificationsBadge(setAllChoices(false));
                } else {
                    updateNotificationsBadge(setAllChoices(true));
                }
                // The adapter is refreshed so row checkboxes match the new state, then the footer
                // button follows the new count.
                getAdapter().notifyDataSetChanged();
                refreshShowFotterButton();
            }
        });
        mCounter = (TextView) view.findViewById(R.id.menu_badge_text);
        mCounter.setTypeface(Typeface.SANS_SERIF);
        // The badge view is rebuilt with the menu, so the stored count is shown on it again.
        updateNotificationsBadge(mNotificationsCount);
    }

    public void updateNotificationsBadge(int count) {
        mNotificationsCount = count;
        // Before the menu exists mCounter is null; the count is still stored here and shown once
        // the menu is built.
        if (mCounter != null) {
            if (mNotificationsCount > 0) {
                // Counts above 999 read "+999" in a smaller size. For example, 1500 shows "+999",
                // and dropping to 42 restores the normal size and shows "42". The size changes
                // only when the text crosses that boundary.
                if (mNotificationsCount > 999) {
                    if (mCounter.getText() != null && !mCounter.getText().equals("+999")) {
                        mCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.badge_text_over));
                    }
                    mCounter.setText("+999");
                } else {
                    if (mCounter.getText() != null && mCounter.getText().equals("+999")) {
                        mCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.badge_text_nomal));
                    }
                    mCounter.setText(Integer.toString(mNotificationsCount));
                }
                if (mCounter.getVisibility() != View.VISIBLE) {
                    mCounter.setVisibility(View.VISIBLE);
                }
            } else {
                mCounter.setVisibility(View.GONE);
                // The text no longer reads "+999", so the normal size is restored with it.
                mCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.badge_text_nomal));
                mCounter.setText("");
            }
        }
    }

    public int getNotificationsCount(){
        return mNotificationsCount;
    }

    public void refreshShowFotterButton(){
        if (mNotificationsCount > 0) {
            getCallBack().showFooterButton(true);
        } else {
            getCallBack().showFooterButton(false);
        }
    }

    public void resetCheck(){

    }

    public abstract void footerButtonClick(View view);

    public abstract void footerButtonLongClick(View view);

    public abstract int setAllChoices(boolean check);

    public abstract void dataAdd(T data);

    public abstract void backUpCompleteDataSet();
    public abstract void loadingCompleteDataSet();
    public abstract void updatePackageShow();
    public abstract void updateTextScale();

    /**
     * Shows a single-choice dialog of the action types for a tap or a long tap, as longTap
     * selects. It preselects the current type, or the first entry if the current type is not
     * listed.
     */
    protected void onItemActionMenuDialog(final boolean longTap){
        int actinType;
        if (!longTap) {
            actinType = getItemClickActionType(getItemClickActionTypeName());
        } else {
            actinType = getItemLongClickActionType(getItemLongClickActionTypeName());
        }
        final int[] entris = getActionTypeSelectList();
        // No dialog appears if the subclass returns null for either list.
        if (entris != null) {
            final CharSequence[] lists = createActionTypeSelectListValues(entris);
            if (lists != null) {
                int selected = 0;
                for (int i = 0 ;i < entris.length; i++) {
                    if (actinType == entris[i]) {
                        selected = i;
                        break;
                    }
                }
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title(!longTap ? getString(R.string.menu_action_click_item) : getString(R.string.menu_action_longclick_item))
                        .listSelector(R.drawable.dialog_item_selector)
                        .items(lists)
                        .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (!longTap) {
                                    // which indexes entris, so the labels must come in the same
                                    // order and count as entris.
                                    setItemClickActionType(getItemClickActionTypeName(), entris[which]);
                                } else {
                                    setItemLongClickActionType(getItemLongClickActionTypeName(), entris[which]);
                                }
                                return true;
                            }
                        })
                        .build();
                dialog.show();
            }
        }
    }

    public void changePackageShow(boolean show){
        package_name_show = show;
        updatePackageShow();
    }

    public void changeTextScale(float scale){
        base_text_scale = scale;
        // Only the header info text is rescaled here; list rows are left to the subclass through
        // updateTextScale.
        setInfoTextScale(base_text_scale);
        updateTextScale();
    }

    /**
     * True from Android 7, where files are handed to other apps as FileProvider content Uris.
     */
    protected final boolean isNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    protected void onCallPermissionDialog(){
        MaterialDialog.Builder dialog=new MaterialDialog.Builder(getActivity());
        dialog.title(R.string.permission_dialog_title)
                .content(VersionSuportUtility.fromHtml(getString(R.string.permission_dialog_message)))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        requestStoragePermission();
                    }
                })
                .positiveText(getString(R.string.permission_dialog_positive))
                .positiveColor(ContextCompat.getColor(getActivity(), R.color.material_red_600));
        dialog.show();

    }

    private void requestStoragePermission() {

        // The code must match the case in onRequestPermissionsResult.
        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, AbsHomeActivity.REQUEST_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //사용자가 이 접근을 허락 했을 때 이다
        switch (requestCode){
            case AbsHomeActivity.REQUEST_EXTERNAL_STORAGE:{
                // The toast and reload run only on API 23 and above, and only if GlobalState
                // reports storage as allowed; a denied request does nothing.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && GlobalState.isStorageAllowed(getActivity())){
                    Toast.makeText(getActivity(), R.string.permission_success_message, Toast.LENGTH_SHORT).show();
                    onStorageAllowedResult();
                }
                break;
            }
        }
    }

    /**
     * Called once storage access has been granted, so a page can reload what it could not read.
     */
    public void onStorageAllowedResult(){

    }
}
