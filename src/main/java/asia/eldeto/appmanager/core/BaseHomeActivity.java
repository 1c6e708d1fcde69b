/*
 * Holds the list of installed-app records behind the home screen. Loader 10 fills it on first
 * start, and a saved bundle restores it when the activity is recreated. onLoadFinished stores the
 * list and sets loading, and getDatas returns the list only once that flag is set. The fragment
 * callbacks finishUninstall, installPackage and changeDetailApp edit that same list in place, then
 * tell the view-pager adapter about each removed, added or changed record so the two stay in step.
 * Subclasses supply the app name, info text, contact text, ad slot and help action used by the
 * options menu and the info dialog.
 */
package asia.eldeto.appmanager.core;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.setting.myutil.Disablable;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.view.AbsHomeActivity;
import com.eldeto.core.frame.view.OnFragmentCallBackListener;
import com.eldeto.core.frame.widget.LoadAppInfoTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseHomeActivity extends AbsHomeActivity implements LoaderManager.LoaderCallbacks<List<AppInfo>>, OnFragmentCallBackListener{
    /**
     * Shared by getDatas and the three package callbacks; null until a load or restore sets it.
     */
    private List<AppInfo> mDatas;
    /**
     * Despite the name, true means the data set is ready: it is set after a load finishes or a
     * restore succeeds, and cleared when a restore fails.
     */
    private boolean loading = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a ready list is saved, as an AppInfo array under "datas"; onCreate reads it back
        // under the same key.
        if(mDatas != null && loading){
            outState.putParcelableArray("datas", mDatas.toArray(new AppInfo[mDatas.size()]));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring from the bundle lets getDatas return records before the loader delivers again.
        if(savedInstanceState != null && savedInstanceState.containsKey("datas")){
            List<Parcelable> pList = Arrays.asList(savedInstanceState.getParcelableArray("datas"));
            if(pList != null) {
                try {
                    // Each entry is cast to AppInfo; if anything throws, the partial list is
                    // dropped and loading reset, so getDatas returns null rather than a
                    // half-filled list.
                    mDatas = new ArrayList<>();
                    for(Parcelable s : pList){
                        mDatas.add((AppInfo)s);
                    }
                    loading = true;
                } catch(Exception e){
                    e.printStackTrace();
                    if(mDatas != null){
                        mDatas.clear();
                        mDatas = null;
                    }
                    loading = false;
                }
            }
        }

        // Registers this activity as the callbacks for loader 10; whenever it delivers,
        // onLoadFinished replaces any list restored above.
        getLoaderManager().initLoader(10, null, this);
        Context c = getApplicationContext();
        // The permission dialog opens only when storage write access is missing and the stored
        // show flag is still true, which is its default.
        if(!GlobalState.isStorageAllowed(c) && GlobalState.getPermissionTempShow(c)) {
            onCallPermissionDialog(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == R.id.menu_info) {
            showInfoDialog();
        }
        else if (menuId == R.id.menu_help) {
            onShowHelp();
        }
        else if(menuId == R.id.menu_netwark_usage) {
            publishNetUsage();
        }
        else if(menuId == R.id.menu_battery_usage) {
            publishBatteryUsage();
        }
        else if(menuId == R.id.menu_view_settings) {
            onRequestViewSetting();
        }
        else if(menuId == R.id.menu_backup_settings) {
            onRequestBackUpSetting();
        }
        // Every item, handled here or not, is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the info dialog from the subclass resources; nothing is shown if the dialog has no
     * custom view.
     */
    private void showInfoDialog(){
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(getAppNameRes()))
                .iconRes(R.drawable.ic_launcher)
                .maxIconSizeRes(R.dimen.list_icon_size_normal)
                .customView(R.layout.dialog_infoview, true)
                .build();

        View root = dialog.getCustomView();
        if(root != null) {
            TextView vd = ((TextView) root.findViewById(R.id.info_message));
            if (vd != null) {
                vd.setText(VersionSuportUtility.fromHtml(getString(getInfoMessageRes())));
            }

            // The contact action builds a message intent whose text is the getInfoContactRes
            // string formatted with this app's versionName; the dialog closes whether or not an
            // intent was created.
            root.findViewById(R.id.info_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = Utilty.createIntentForSendToMessage("mailto:support@mail.example", "", getString(getInfoContactRes(), Utilty.getPackageInfo(getApplicationContext(), getPackageName()).versionName));
                    if(in != null) {
                        startActivity(in);
                    }

                    dialog.dismiss();
                }
            });

            // Starts the store intent Utilty builds for this package when it is non-null, then
            // closes the dialog.
            root.findViewById(R.id.info_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = Utilty.createIntentForPackageGooglePlay(getPackageManager(), getPackageName());
                    if(in != null) {
                        startActivity(in);
                    }

                    dialog.dismiss();
                }
            });

            // The subclass receives the ad view and the dialog before show, so anything it sets is
            // in place when the dialog opens.
            setInfoAd(root.findViewById(R.id.info_ad), dialog);

            dialog.show();
        }
    }

    /**
     * Hooks each subclass fills in: resource ids for the dialog title, the HTML info message and
     * the contact format string, plus the ad slot and the help action.
     */
    public abstract int getAppNameRes();
    public abstract int getInfoMessageRes();
    public abstract int getInfoContactRes();
    public abstract void setInfoAd(View view, MaterialDialog currentDialog);
    public abstract void onShowHelp();

    @Override
    public List<AppInfo> getDatas() {
        // Returns null until a load or restore has finished, so callers must read null as not
        // ready rather than as no apps.
        return loading && mDatas != null ? mDatas : null;
    }

    @Override
    public void onLoadFinished(Loader<List<AppInfo>> loader, List<AppInfo> data) {
        // The loader's list becomes the shared list, and only then is the adapter told the full
        // data set is available.
        mDatas = data;
        loading = true;
        getViewPagerAdapter().loadingCompleteDataSet();
    }

    @Override
    public void onLoaderReset(Loader<List<AppInfo>> loader) {

    }

    @Override
    public Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
        return new LoadAppInfoTask(getApplicationContext());
    }

    @Override
    public void finishUninstall(String pk) {
        // Walks from the end so a removal does not shift indexes still to be visited; every entry
        // whose pk matches is removed, and the adapter is told before each removal.
        if(mDatas != null && pk != null){
            for(int i = mDatas.size() - 1; i >= 0; i--) {
                if (mDatas.get(i).pk.equals(pk)) {
                    AppInfo out = mDatas.get(i);
                    getViewPagerAdapter().dataUninstallRemoveAppInfo(out);
                    mDatas.remove(out);
                }
            }
        }
    }

    @Override
    public void installPackage(String pk) {
        // Adds a record only when no entry has this pk and package info is found, so repeated
        // install events for one package add it once.
        if(mDatas != null && pk != null){
            boolean in = false;
            for(int i = mDatas.size() - 1; i >= 0; i--) {
                if (mDatas.get(i).pk.equals(pk)) {
                    in = true;
                    break;
                }
            }

            if(!in) {
                PackageInfo info = Utilty.getPackageInfo(getPackageManager(), pk);
                if(info != null) {
                    AppInfo out = new AppInfo(info, Disablable.getInstance(getApplicationContext()));
                    mDatas.add(out);
                    getViewPagerAdapter().dataAddAppInfo(out);
                }
            }
        }
    }

    @Override
    public void changeDetailApp(String pk) {
        if(mDatas != null && pk != null){
            AppInfo out;

            // Every matching entry takes the package's current enabled state and has its check
            // mark cleared, then the adapter is told of the change.
            for(int i = mDatas.size() - 1; i >= 0; i--) {
                if (mDatas.get(i).pk.equals(pk)) {
                    out = mDatas.get(i);
                    out.enabled = Utilty.getPackageInfo(getPackageManager(), pk).applicationInfo.enabled;
                    out.check = false;
                    getViewPagerAdapter().dataChangeAppInfo(out);
                }
            }
        }
    }

    /**
     * Maps fragment requests onto the base activity's toolbar and floating button.
     */
    @Override
    public void showActionBar() {
        showToolbar();
    }

    @Override
    public void showFooterButton(boolean show) {
        showFloatingButton(show);
    }
}
