/*
 * Lists APK files found by a background loader and lets the user install, share, open in a store,
 * or delete them, singly or as a checked batch. onActivityCreated starts LoaderApkTask with the
 * all-show flag and the paths currently checked. onLoadFinished fills ApkAdapter, reapplies the
 * sort kept in the default SharedPreferences, and recounts totals through updateAllviews. A tap is
 * routed by a numeric action type into onItemClickedAction, and the footer buttons share or delete
 * every checked row. Deletion and content Uris go through SAFManager's SAFInfo, and each subclass
 * supplies the file provider authority through getAuthority.
 */
package asia.eldeto.appmanager.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.app.Converter;
import com.eldeto.core.frame.app.StorageUtility;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.model.Apk;
import com.eldeto.core.frame.storage.SAFInfo;
import com.eldeto.core.frame.view.AbsHomeFragment;
import com.eldeto.core.frame.view.OnPackageAdapterCallBackListener;
import com.eldeto.core.frame.widget.LoaderApkTask;
import com.eldeto.core.frame.widget.ObservableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract page that is both the list's loader callback and the adapter's checkbox listener. The
 * adapter field is only set in initListView, so the menu handlers that call adapter directly rely
 * on the list having been built first.
 */
public abstract class BaseApkFragment extends AbsHomeFragment<Apk> implements LoaderManager.LoaderCallbacks<List<Apk>>, OnPackageAdapterCallBackListener {

    /**
     * Created in initListView over mApkDatas; the null checks elsewhere cover calls made before
     * that.
     */
    private ApkAdapter adapter;
    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces this page's
     * single loader instead of adding a second one.
     */
    private int LODER_APK_ID = 130;
    /**
     * Backing list handed to the adapter; it is written to the saved state under "datas" and
     * rebuilt from it in onCreate.
     */
    private List<Apk> mApkDatas;

    /**
     * In-memory copy of ALL_SHOW_FILTER_PREF, read by onCreateLoader each time the loader is
     * created or restarted.
     */
    private boolean mFilter;

    private final String ALL_SHOW_FILTER_PREF = "ALL_SHOW_FILTER_PREF";

    public final String SORT_FLAG_KEY = "APK_SORT_FLAG_KEY";
    /**
     * Cached sort code: 0 install, 1 name, 2 size, 3 check, 5 removal, matching the menu items in
     * setUpMenu.
     */
    private int sortFlag;
    public final String SORTUP_FLAG_KEY = "APK_SORTUP_FLAG_KEY";
    /**
     * Cached sort direction, defaulting to true in getSortUpFilter; it is flipped by the
     * menu_sort_up item.
     */
    private boolean sortUp;

    /**
     * Labels for the store chooser dialog, built on first use in requestAppGooglePlay and reused
     * afterwards.
     */
    private CharSequence[] playList = null;

    public boolean isSortFilter(){
        return mFilter;
    }

    /**
     * Gives the superclass the preference key under which the tap action code is stored.
     */
    @Override
    public String getItemClickActionTypeName() {
        return ITEM_ACTION_TYPE_KEY;
    }

    /**
     * Default tap action is 9, which onItemClickedAction handles by opening the APK file for
     * installation.
     */
    @Override
    public int getItemClickActionTypeDefault() {
        return ITEM_ACTION_TYPE_DEFAULT;
    }

    /**
     * Gives the superclass the preference key under which the long-press action code is stored.
     */
    @Override
    public String getItemLongClickActionTypeName() {
        return ITEM_LONG_ACTION_TYPE_KEY;
    }

    /**
     * Default long-press action is 10, which opens the per-APK detail menu dialog.
     */
    @Override
    public int getItemLongClickActionTypeDefault() {
        return ITEM_LONG_ACTION_TYPE_DEFAULT;
    }



    public final String ITEM_ACTION_TYPE_KEY = "APK_ITEM_ACTION_TYPE_KEY";
    public final int ITEM_ACTION_TYPE_DEFAULT = 9;

    public final String ITEM_LONG_ACTION_TYPE_KEY = "APK_ITEM_LONG_ACTION_TYPE_KEY";
    public final int ITEM_LONG_ACTION_TYPE_DEFAULT = 10;

    /**
     * Action codes offered to the user, in display order; createActionTypeSelectListValues labels
     * them in the same order, and onItemClickedAction carries out each of them except 0, which
     * does nothing.
     */
    @Override
    public int[] getActionTypeSelectList() {
        return new int[]{0, 1, 9, 6, 7, 4, 10};
    }

    /**
     * Builds a label array parallel to entris, so index i of the result names entris[i]. Example:
     * {9, 4} gives the install and delete strings. A code with no case gets an empty label, and a
     * null input gives a null result.
     */
    @Override
    public CharSequence[] createActionTypeSelectListValues(int[] entris) {
        CharSequence[] s;
        if (entris == null) {
            s = null;
        } else {
            int size = entris.length;
            s = new CharSequence[size];
            for (int i = 0; i < size; i++) {
                switch (entris[i]) {
                    case 0:
                        s[i] = getString(R.string.no_action);
                        break;
                    case 1:
                        s[i] = getString(R.string.check_action);
                        break;
                    case 9:
                        s[i] = getString(R.string.install);
                        break;
                    case 6:
                        s[i] = getString(R.string.g_play);
                        break;
                    case 7:
                        s[i] = getString(R.string.share);
                        break;
                    case 10:
                        s[i] = getString(R.string.action_list);
                        break;
                    case 4:
                        s[i] = getString(R.string.delete);
                        break;
                    default:
                        s[i] = "";
                }
            }
        }
        return s;
    }

    /**
     * Saves the current list as a Parcelable array so onCreate can restore it without waiting for
     * the loader.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mApkDatas != null) {
            outState.putParcelableArray("datas", mApkDatas.toArray(new Apk[mApkDatas.size()]));
        }
    }

    /**
     * Restores the saved list before initListView runs, so the adapter starts with the previous
     * rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("datas")) {
                Parcelable[] pp = savedInstanceState.getParcelableArray("datas");
                if (pp != null) {
                    List<Parcelable> pList;
                    // If any saved element cannot be cast to Apk, the partly built list is
                    // discarded and left null, and initListView then starts from an empty list.
                    try {
                        pList = Arrays.asList(pp);
                        mApkDatas = new ArrayList<>();
                        for (Parcelable s : pList) {
                            mApkDatas.add((Apk) s);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mApkDatas != null) {
                            mApkDatas.clear();
                            mApkDatas = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * mFilter is read before initLoader because onCreateLoader passes it to LoaderApkTask. With
     * storage access present the SAF tree check runs at once; otherwise the permission dialog is
     * shown first, and onStorageAllowedResult runs the check later.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFilter = getAllShowFilter();
        getLoaderManager().initLoader(LODER_APK_ID, null, this);

        if (GlobalState.isStorageAllowed(getActivity())) {
            checkSAFEnableSetting();
        } else {
            onCallPermissionDialog();
        }
    }

    @Override
    public int getEmptyTextRes() {
        return R.string.list_no_apk;
    }

    @Override
    public ApkAdapter getAdapter() {
        return adapter;
    }

    /**
     * The adapter wraps mApkDatas itself, so the restored or new list becomes the adapter's data.
     * It is created before super.initListView is called.
     */
    @Override
    public void initListView(Activity parent, ObservableListView listView) {
        if (mApkDatas == null) mApkDatas = new ArrayList<>();
        adapter = new ApkAdapter(parent, mApkDatas, package_name_show, base_text_scale, this);
        listView.setAdapter(adapter);
        super.initListView(parent, listView);
    }

    @Override
    public void loadingCompleteDataSet() {
    }

    /**
     * Reloads from scratch through restartLoader, which calls onCreateLoader again with the
     * current mFilter and checked paths. Nothing happens before the adapter exists, since
     * onLoadFinished could not show the result.
     */
    @Override
    public void backUpCompleteDataSet() {
        if (adapter != null) {
            getLoaderManager().restartLoader(LODER_APK_ID, null, this);
        }
    }

    /**
     * Hands the tree path that SAFManager currently holds to the adapter after the storage
     * location changes.
     */
    public void changeSDPath() {
        if (adapter != null) {
            adapter.resetTreePath(SAFManager.getInstance().getSetTreePath(getContext()));
        }
    }

    /**
     * Only persists the flag; callers update mFilter and reload the list themselves, as the
     * menu_apk_filter branch does.
     */
    public void setAllShowFilter(boolean enable) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(ALL_SHOW_FILTER_PREF, enable);
        e.apply();
    }

    /**
     * Reads the all-show flag, with false by default.
     */
    public boolean getAllShowFilter() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(ALL_SHOW_FILTER_PREF, false);
    }

    /**
     * Persists the sort code read back by setUpMenu and onLoadFinished; getSortFilter defaults to
     * 0, the install-order sort.
     */
    public void setSortFilter(int flag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = sp.edit();
        e.putInt(SORT_FLAG_KEY, flag);
        e.apply();
    }

    public int getSortFilter() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(SORT_FLAG_KEY, 0);
    }

    public void setSortUpFilter(boolean flag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(SORTUP_FLAG_KEY, flag);
        e.apply();
    }

    public boolean getSortUpFilter() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(SORTUP_FLAG_KEY, true);
    }

    /**
     * Removes the security item when no activity can handle the security settings intent, then
     * checks the filter item and the current sort items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.apk, menu);

        if (!publishSecurityCheck()) {
            menu.removeItem(R.id.menu_security);
        }

        MenuItem e = menu.findItem(R.id.menu_apk_filter);
        if (e != null) {
            e.setChecked(mFilter);
        }
        setUpMenu(menu);
    }

    /**
     * Opens the system security settings screen, or shows a toast when no activity can handle that
     * intent.
     */
    public void publishSecurity() {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Utilty.hasIntentAvailable(getActivity().getPackageManager(), intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.notice_intent_notfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same intent as publishSecurity, only tested for a handler; onCreateOptionsMenu uses it to
     * decide whether to show the menu item.
     */
    private boolean publishSecurityCheck() {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Utilty.hasIntentAvailable(getActivity().getPackageManager(), intent);
    }

    private void setUpMenuCheck(MenuItem e, boolean ck) {
        if (e != null) e.setChecked(ck);
    }

    /**
     * Reloads both sort values from preferences and checks the matching menu item. A stored code
     * with no case, such as 4, leaves every sort item unchecked. The direction item is set on its
     * own.
     */
    public void setUpMenu(Menu menu) {
        if (menu != null) {
            sortFlag = getSortFilter();
            sortUp = getSortUpFilter();

            switch (sortFlag) {
                case 0:
                    setUpMenuCheck(menu.findItem(R.id.menu_sort_install), true);
                    break;
                case 1:
                    setUpMenuCheck(menu.findItem(R.id.menu_sort_name), true);
                    break;
                case 2:
                    setUpMenuCheck(menu.findItem(R.id.menu_sort_size), true);
                    break;
                case 3:
                    setUpMenuCheck(menu.findItem(R.id.menu_sort_check), true);
                    break;
                case 5:
                    setUpMenuCheck(menu.findItem(R.id.menu_sort_removal), true);
                    break;
            }

            setUpMenuCheck(menu.findItem(R.id.menu_sort_up), sortUp);
        }
    }

    /**
     * Each sort item stores its code, re-sorts the adapter and invalidates the options menu so
     * that setUpMenu checks the new item. The direction and filter toggles set their own check
     * state instead. The filter toggle saves the new flag before backUpCompleteDataSet because the
     * reload reads mFilter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_security) {
            publishSecurity();

        } else if (i == R.id.menu_sort_install) {
            sortFlag = 0;
            setSortFilter(sortFlag);
            adapter.setSort(sortFlag);
            getActivity().invalidateOptionsMenu();

        } else if (i == R.id.menu_sort_size) {
            sortFlag = 2;
            setSortFilter(sortFlag);
            adapter.setSort(sortFlag);
            getActivity().invalidateOptionsMenu();

        } else if (i == R.id.menu_sort_check) {
            sortFlag = 3;
            setSortFilter(sortFlag);
            adapter.setSort(sortFlag);
            getActivity().invalidateOptionsMenu();

        } else if (i == R.id.menu_sort_name) {
            sortFlag = 1;
            setSortFilter(sortFlag);
            adapter.setSort(sortFlag);
            getActivity().invalidateOptionsMenu();

        } else if (i == R.id.menu_sort_removal) {
            sortFlag = 5;
            setSortFilter(sortFlag);
            adapter.setSort(sortFlag);
            getActivity().invalidateOptionsMenu();

        } else if (i == R.id.menu_sort_up) {
            sortUp = !sortUp;
            setSortUpFilter(sortUp);
            adapter.setSort(sortFlag, sortUp);
            item.setChecked(sortUp);
        } else if (i == R.id.menu_apk_filter) {
            mFilter = !mFilter;
            setAllShowFilter(mFilter);
            backUpCompleteDataSet();
            item.setChecked(mFilter);
        } else if (i == R.id.menu_action_click_item) {
            onItemActionMenuDialog(false);
        } else if (i == R.id.menu_action_longclick_item) {
            onItemActionMenuDialog(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Flips the row's check state and moves the badge by one from its current count rather than
     * recounting. Example: badge 3, row becomes checked, badge 4.
     */
    @Override
    public void onClickCheckBox(int posithon, CheckBox check) {
        final Apk i = adapter.getItem(posithon);
        if (i != null) {
            i.check = !i.check;
            check.setChecked(i.check);
            updateNotificationsBadge(i.check ? getNotificationsCount() + 1
                    : getNotificationsCount() - 1);
            refreshShowFotterButton();
        }
    }


    //インストールファイルを開く
    private void onRequestOpenApkFile(String souceDir) {
        // A null path and a missing file both end in the no-file toast; the permission check comes
        // before the file is touched.
        if (souceDir != null) {

            if (!GlobalState.isStorageAllowed(getActivity())) {
                onCallPermissionDialog();
            } else {
                File f = new File(souceDir);
                if (f.exists()) {
                    Context context = getContext();

                    // The Uri comes from createFileUri; a null Uri or any exception ends in the
                    // security toast instead of starting the installer.
                    SAFInfo info = SAFManager.getInstance().createSAFInfo(context);
                    try {
                        Uri fileURI = createFileUri(context, info, f);
                        if (fileURI != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(fileURI, "application/vnd.android.package-archive");

                            // When isNougat is set the Uri comes from a file provider, so the
                            // receiving activity needs the grant flags to read it.
                            if (isNougat) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }

                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.notice_security), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.notice_security), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.notice_no_file), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.notice_no_file), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Codes 7, 5, 6 and 8 fill the dialog list through DetailAdapter. These codes are local to
     * this dialog, which maps 6 to share, whereas the action codes map 7 to share.
     */
    private void showDetailApkMenuDialog(final Apk info) {
        if (info != null) {
            final PackageManager pm = getActivity().getPackageManager();
            final List<Integer> li = new ArrayList<>();
            li.add(7);
            li.add(5);
            li.add(6);
            li.add(8);


            // The title adds the version text and goes through fromHtml only when a version is
            // known; otherwise it is the plain name.
            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).title((info.ver != null) ?
                    VersionSuportUtility.fromHtml(info.name + getString(R.string.dialog_version, info.ver)) : info.name).
                    icon(Utilty.getPackageIcon(pm, info.pk)).listSelector(R.drawable.dialog_item_selector)
                    .maxIconSizeRes(R.dimen.list_icon_size_normal)
                    .adapter(new DetailAdapter(getActivity(), li, base_text_scale), null).
                            build();

            //ListViewを取得してタップイベントを設定
            ListView listView = dialog.getListView();
            if (listView != null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reads back the Integer code that DetailAdapter holds at the tapped
                        // position, then dismisses the dialog after any choice, including unknown
                        // ones.
                        int item = (int) parent.getAdapter().getItem(position);
                        switch (item) {
                            case 8:
                                onChoiceRemoveApkSingle(info);
                                break;
                            case 6:
                                onChoiceShare(info);
                                break;
                            case 7:
                                onRequestOpenApkFile(info.souceDir);
                                break;
                            case 5:
                                requestAppGooglePlay(info.pk);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
            }

            dialog.show();
        }
    }

    /**
     * Asks whether to open the package page in an app (index 0) or a browser (any other index). A
     * null helper intent leads to a toast. Does nothing for a null package name.
     */
    protected void requestAppGooglePlay(final String pk) {
        if (pk != null) {
            if (playList == null) {
                playList = new CharSequence[]{
                        getString(R.string.choice_app),
                        getString(R.string.choice_browser)
                };
            }
            new MaterialDialog.Builder(getActivity()).title(R.string.g_play).
                    items(playList).itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    if (which == 0) {
                        Intent intent = Utilty.createIntentForPackageGooglePlay(getActivity().getPackageManager(), pk);
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getContext(), R.string.toast_not_open_app,
                                    Toast.LENGTH_SHORT).show();
                        }

                    } else {

                        Intent intent = Utilty.createIntentForPackageGooglePlayBrowser(getActivity().getPackageManager(), pk);
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(getContext(), R.string.toast_not_open_app,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * The footer tap shares every checked APK; exceptions from onChoiceMultiShare are only logged.
     */
    @Override
    public void footerButtonClick(View v) {
        try {
            onChoiceMultiShare();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The footer long press deletes every checked APK after a confirmation dialog.
     */
    @Override
    public void footerButtonLongClick(View v) {
        onChoiceApkDelete();
    }

    /**
     * When isNougat is set, builds a file provider Uri from the SAFInfo and getAuthority, and
     * needs both info and context. Otherwise it uses a plain file Uri. Any exception or a null
     * file gives null, which callers turn into the security toast or the sec count.
     */
    protected Uri createFileUri(Context context, SAFInfo info, File file) {
        Uri uri = null;
        if (file != null) {
            if (isNougat) {
                if (info != null && context != null) {
                    try {
                        uri = info.createFileProviderUri(context, file, getAuthority());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    uri = Uri.fromFile(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return uri;
    }

    /**
     * Needs at least one checked row and a SAFInfo from SAFManager, and shows a different toast
     * for each missing condition. The dialog text switches on SAFInfo.isLOLLIPOP.
     */
    private void onChoiceApkDelete() {
        int c = getChoiceCount();
        if (c > 0) {
            final SAFInfo safInfo = SAFManager.getInstance().createSAFInfo(getContext());
            if (safInfo != null) {

                new MaterialDialog.Builder(getActivity()).
                        title(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_delete_title, c)))
                        .titleColor(ContextCompat.getColor(getContext(), R.color.material_red_600))
                        .content(VersionSuportUtility.fromHtml(SAFInfo.isLOLLIPOP() ? getString(R.string.notice_backup_delete_message_21) : getString(R.string.notice_backup_delete_message)))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Apk out;
                                String message;
                                int outComp = 0, outError = 0;

                                final Context c = getContext();

                                // Walks from the last index down, so adapter.remove does not shift
                                // the rows still to be visited.
                                for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                    out = adapter.getItem(i);
                                    if (out != null && out.check) {
                                        if (safInfo.deleteFile(c, new File(out.souceDir))) {
                                            adapter.remove(out);
                                            outComp++;
                                        } else {
                                            outError++;
                                        }
                                    }
                                }

                                // Example: 3 checked, 1 delete fails, giving outComp 2 and
                                // outError 1, which selects the failed message with both counts.
                                // Only when outError is 0 is the success text with outComp used.
                                if (outError > 0) {
                                    message = getString(R.string.notice_backup_delete_failed, outComp, outError);
                                } else {
                                    message = getString(R.string.notice_backup_delete_succsess, outComp);
                                }

                                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                                if (listLastVisiblePosition())
                                    getCallBack().showActionBar();

                                // Recomputes the badge, footer, info text and fast scroll after
                                // rows were removed.
                                updateAllviews();
                            }
                        })
                        .positiveText(getString(R.string.notice_backup_delete_button))
                        .positiveColor(ContextCompat.getColor(getContext(), R.color.material_red_600))
                        .show();

            } else {
                Toast.makeText(getActivity().getApplicationContext(), R.string.notice_saf_no_grant_dialog_toast, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.notice_no_choiced), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares one APK through sendShare as a one-element list, with a subject and a message that
     * includes createGooglePlayUrlForPackage for the package.
     */
    private void onChoiceShare(Apk info) {
        if (info != null) {
            if (!GlobalState.isStorageAllowed(getActivity())) {
                onCallPermissionDialog();
            } else {
                final File apkFile = new File(info.souceDir);
                if (apkFile.exists()) {
                    final String name = getString(R.string.notice_share_apk_subject, info.name);
                    final String message = getString(R.string.notice_share_apk_message, info.name, Utilty.createGooglePlayUrlForPackage(info.pk));
                    try {
                        Uri fileURI = createFileUri(getContext(), SAFManager.getInstance().createSAFInfo(getContext()), apkFile);
                        if (fileURI != null) {
                            ArrayList<Uri> files = new ArrayList<>();
                            files.add(fileURI);
                            sendShare(name, message, files);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.notice_security), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getString(R.string.notice_security), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.notice_no_file), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Collects Uris for checked rows whose files exist. A null Uri counts in sec, while a missing
     * file or an exception skips the row without counting it. Example: 3 checked, 2 Uris, 1 null,
     * giving sec 1; a dialog reports the 1 and sharing the 2 runs on OK.
     */
    private void onChoiceMultiShare() throws Exception {

        int c = getChoiceCount();
        if (c == 0) {
            Toast.makeText(getActivity(), getString(R.string.notice_no_choiced), Toast.LENGTH_SHORT).show();
        } else {
            if (!GlobalState.isStorageAllowed(getActivity())) {
                onCallPermissionDialog();
            } else {
                final ArrayList<Uri> files = new ArrayList<>();
                int max = adapter.getCount();

                Apk out;
                File file;
                Uri fileURI;
                int sec = 0;
                for (int i = 0; i < max; i++) {
                    out = adapter.getItem(i);
                    if (out != null && out.check) {
                        file = new File(out.souceDir);
                        if (file.exists()) {
                            try {

                                fileURI = createFileUri(getContext(), SAFManager.getInstance().createSAFInfo(getContext()), file);
                                if (fileURI != null) {
                                    files.add(fileURI);
                                } else {
                                    sec++;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

                if (files.size() > 0) {
                    if (sec > 0) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.menu_theme_dark_confirm_title)
                                .content(getString(R.string.conf_saf_uri_message, sec))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        try {
                                            sendShare(getString(R.string.notice_intent_multi_share_subject), null, files);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getActivity(), getString(R.string.notice_no_file), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .positiveText(android.R.string.ok).show();
                    } else {
                        try {
                            sendShare(getString(R.string.notice_intent_multi_share_subject), null, files);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getString(R.string.notice_no_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // No Uri at all: the toast says Uris could not be made when sec is above zero,
                    // otherwise that no file was found.
                    Toast.makeText(getActivity(), getString(sec > 0 ? R.string.notice_intent_multi_share_no_file : R.string.notice_no_file), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * マルチシェア
     *
     * @param subject
     * @param message
     * @param shares
     * @throws Exception
     */
    public void sendShare(String subject, String message, ArrayList<Uri> shares) throws Exception {
        if (shares != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            if (subject != null) shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (message != null) shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setType("*/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shares);
            if (Utilty.hasIntentAvailable(getActivity().getPackageManager(), shareIntent)) {
                startActivity(shareIntent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.notice_intent_multi_share_no_activity), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the source paths of checked rows, or null when the adapter is missing, empty, or has
     * nothing checked, so callers never get an empty array.
     */
    public String[] getChoicedSouce() {
        String[] ss = null;
        if (adapter != null && adapter.getCount() > 0) {
            Apk a;
            List<String> c = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                a = adapter.getItem(i);
                if (a.check) {
                    c.add(a.souceDir);
                }
            }

            if (c.size() > 0) {
                ss = c.toArray(new String[c.size()]);
                c.clear();
            } else {
                c.clear();
            }
        }
        return ss;
    }

    /**
     * Shows progress and passes the filter flag and the checked paths to LoaderApkTask; both are
     * read fresh on every restart.
     */
    @Override
    public Loader<List<Apk>> onCreateLoader(int id, Bundle args) {
        showProgresss();
        return new LoaderApkTask(getActivity(), mFilter, getChoicedSouce());
    }

    /**
     * Replaces the adapter contents with the new data, then reapplies the stored sort and
     * direction so a reload keeps the chosen order. Null data leaves the list as it was.
     */
    @Override
    public void onLoadFinished(Loader<List<Apk>> loader, List<Apk> data) {
        if (data != null) {
            if (adapter != null) {
                adapter.removeAll();
                adapter.addAll(data);
                sortFlag = getSortFilter();
                sortUp = getSortUpFilter();
                adapter.setSort(sortFlag, sortUp);

                adapter.notifyDataSetChanged();

                updateAllviews();

                hideProgresss();

                // The footer is refreshed only while this fragment is the page currently shown.
                if (getCallBack().getCurrentPage(this)) {
                    refreshShowFotterButton();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Apk>> loader) {
    }

    @Override
    public void dataAdd(Apk in) {
    }

    /**
     * Counts checked rows, all non-null rows and their total size in one pass, then updates the
     * badge, the info text and fast scroll. Example: 150 rows turn fast scroll on, and 149 turn it
     * off. An empty list clears the info text.
     */
    public void updateAllviews() {
        int c = 0;
        long size = 0;
        int max = 0;
        Apk p;

        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                p = adapter.getItem(i);
                if (p != null) {
                    if (p.check) c++;
                    size += p.size;
                    max++;
                }
            }
        }

        updateNotificationsBadge(c);

        if (getCallBack().getCurrentPage(this)) {
            refreshShowFotterButton();
        }

        if (max > 0) {
            // The size text pairs convertFileSize(size, 10) with getInternalMemoryFreeUsage for
            // the same total.
            setInfoText(VersionSuportUtility.fromHtml(getString(R.string.info_apk_count, max) + "  :  " +
                    getString(R.string.info_size, Converter.convertFileSize(size, 10), StorageUtility.getInternalMemoryFreeUsage(size))));
        } else {
            setInfoText("");
        }

        if (max >= 150) {
            VersionSuportUtility.setFastScrolledEnabled(getListView(), true);
        } else {
            VersionSuportUtility.setFastScrolledEnabled(getListView(), false);
        }
    }

    /**
     * Counts checked rows by scanning the adapter; the delete and share actions use it to refuse
     * an empty choice.
     */
    public int getChoiceCount() {
        int c = 0;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).check) c++;
            }
        }
        return c;
    }

    /**
     * Returns the number of rows checked when select is true, and 0 when clearing, after setting
     * check on every non-null row.
     */
    @Override
    public int setAllChoices(boolean select) {
        int c = 0;
        if (adapter != null) {
            Apk p;
            if (select) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    p = adapter.getItem(i);
                    if (p != null) {
                        p.check = true;
                        c++;
                    }
                }

            } else {
                for (int i = 0; i < adapter.getCount(); i++) {
                    p = adapter.getItem(i);
                    if (p != null) {
                        p.check = false;
                    }
                }
            }
        }
        return c;
    }

    /**
     * Tap and long press share onItemClickedAction; only the actionType chosen by the superclass
     * differs.
     */
    @Override
    public void listItemClick(AdapterView<?> parent, View view, int position, long id, int actionType) {
        final Apk s = (Apk) parent.getAdapter().getItem(position);
        if (s != null) {
            onItemClickedAction(parent, view, position, actionType, s);
        }
    }

    @Override
    public void listItemLongClick(AdapterView<?> parent, View view, int position, long id, int actionType) {
        final Apk s = (Apk) parent.getAdapter().getItem(position);
        if (s != null) {
            onItemClickedAction(parent, view, position, actionType, s);
        }
    }

    /**
     * Carries out one action code: 4 delete, 7 share through createIntentForSendMessage, 10 detail
     * menu, 1 toggle check, 9 open for install, 6 store chooser. Codes without a case, such as 0,
     * do nothing.
     */
    protected void onItemClickedAction(AdapterView<?> parent, View view, int position, int actionType, Apk info) {
        if (info != null) {
            switch (actionType) {
                case 4:
                    onChoiceRemoveApkSingle(info);
                    break;
                case 7:
                    File apkFile = new File(info.souceDir);
                    Intent intent = Utilty.createIntentForSendMessage(
                            getString(R.string.notice_share_apk_subject, info.name),
                            getString(R.string.notice_share_apk_message, info.name,
                                    Utilty.createGooglePlayUrlForPackage(info.pk)), apkFile);
                    if (intent != null) startActivity(intent);
                    break;
                case 10:
                    showDetailApkMenuDialog(info);
                    break;
                case 1:
                    info.check = !info.check;
                    // Updates the row's checkbox directly when it has android.R.id.checkbox,
                    // otherwise redraws the whole list to show the new state.
                    CheckBox check = (CheckBox) view.findViewById(android.R.id.checkbox);
                    if (check != null) {
                        check.setChecked(info.check);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    updateNotificationsBadge(info.check ? getNotificationsCount() + 1
                            : getNotificationsCount() - 1);
                    refreshShowFotterButton();
                    break;
                case 9:
                    onRequestOpenApkFile(info.souceDir);
                    break;
                case 6:
                    requestAppGooglePlay(info.pk);
                    break;
            }
        }
    }

    /**
     * Needs a SAFInfo from SAFManager. When SAFInfo.isLOLLIPOP holds and the path is outside the
     * document tree, it only shows a toast and no dialog. Otherwise a confirmation dialog performs
     * the delete.
     */
    public void onChoiceRemoveApkSingle(final Apk info) {
        if (info != null) {
            final SAFInfo safInfo = SAFManager.getInstance().createSAFInfo(getContext());
            if (safInfo != null) {
                if (SAFInfo.isLOLLIPOP() && !safInfo.isDocumentTreeFormFile(info.souceDir)) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.notice_saf_no_tree_delete_toast, Toast.LENGTH_SHORT).show();
                } else {
                    new MaterialDialog.Builder(getActivity()).
                            title(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_delete_single_title, info.name)))
                            .titleColor(ContextCompat.getColor(getContext(), R.color.material_red_600))
                            .content(VersionSuportUtility.fromHtml(SAFInfo.isLOLLIPOP() ? getString(R.string.notice_backup_delete_message_21) : getString(R.string.notice_backup_delete_message)))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    final Context c = getContext();
                                    String message;
                                    // SAFInfo is fetched again at click time, and a null result at
                                    // that point gives the not-saf failure message.
                                    final SAFInfo safInfo = SAFManager.getInstance().createSAFInfo(c);
                                    if (safInfo != null) {
                                        final File f = new File(info.souceDir);
                                        if (safInfo.deleteFile(c, f)) {
                                            message = getString(R.string.notice_backup_delete_single_succsess, info.name);
                                            final ObservableListView list = getListView();
                                            if (list != null) {
                                                // A visible row is animated out by
                                                // ListAnimationHelper; if the row is off screen or
                                                // the animation throws, the item is removed from the
                                                // adapter directly.
                                                final View v = list.getView(info);
                                                if (v != null) {
                                                    try {
                                                        new ListAnimationHelper<>(adapter, list).animateRemoval(list, v);
                                                        adapter.notifyDataSetChanged();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        adapter.remove(info);
                                                    }
                                                } else {
                                                    adapter.remove(info);
                                                }
                                            } else {
                                                adapter.remove(info);
                                            }
                                            if (listLastVisiblePosition())
                                                getCallBack().showActionBar();

                                            updateAllviews();
                                        } else {
                                            // On a failed delete, the message depends on whether
                                            // the file lies inside the granted document tree.
                                            if (safInfo.isDocumentTreeFormFile(f.getAbsolutePath())) {
                                                message = getString(R.string.notice_backup_delete_single_failed, info.name);
                                            } else {
                                                message = getString(R.string.notice_backup_delete_single_failed_not_tree);
                                            }
                                        }
                                    } else {
                                        message = getString(R.string.notice_backup_delete_single_failed_not_saf);
                                    }

                                    Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .positiveText(getString(R.string.notice_backup_delete_button))
                            .positiveColor(ContextCompat.getColor(getContext(), R.color.material_red_600))
                            .show();
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(), R.string.notice_saf_no_grant_dialog_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Pushes the superclass package_name_show setting to the adapter; before initListView there is
     * no adapter and nothing happens.
     */
    @Override
    public void updatePackageShow() {
        if (adapter != null) adapter.setPackageShow(package_name_show);
    }

    /**
     * Pushes the superclass base_text_scale setting to the adapter; before initListView there is
     * no adapter and nothing happens.
     */
    @Override
    public void updateTextScale() {
        if (adapter != null) adapter.setBaseTextScale(base_text_scale);
    }

    /**
     * Request code of the folder picker that checkSAFEnableSetting opens. The picked tree comes
     * back to the home activity, which grants it and refreshes this page.
     */
    public static final int REQUEST_SAF_ACCESS = 1123;

    /**
     * Asks for access to the backup folder's tree when SAFManager has no usable access to it.
     */
    protected void checkSAFEnableSetting() {
        if (!SAFManager.getInstance().isEnableSAFInfo(getContext())) {
            SAFManager.getInstance().requestSAFAccessPermission(getActivity(), REQUEST_SAF_ACCESS);
        }
    }

    /**
     * After storage permission arrives, reloads the list and then runs the SAF tree check that
     * onActivityCreated skipped.
     */
    @Override
    public void onStorageAllowedResult() {
        super.onStorageAllowedResult();
        backUpCompleteDataSet();
        checkSAFEnableSetting();
    }

    /**
     * Authority passed to createFileProviderUri in createFileUri; it must match the file provider
     * declared for the subclass's app.
     */
    public abstract String getAuthority();
}
