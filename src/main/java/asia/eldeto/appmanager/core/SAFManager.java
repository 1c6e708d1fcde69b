/*
 * Singleton that manages the one storage-access-framework tree used for backups, through default
 * shared preferences under fixed keys. It keeps the SAFInfo built by the base class in a weak
 * reference. That info is rebuilt after garbage collection, or after saveTreeUri drops it, so
 * readers see the newest saved tree. getSetTreePath returns the tree's full path only when the
 * info exists, and falls back to the default backup path when that path is null.
 */
package asia.eldeto.appmanager.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.eldeto.core.frame.storage.PreferenceSAFManager;
import com.eldeto.core.frame.storage.SAFInfo;

import java.lang.ref.WeakReference;

public final class SAFManager extends PreferenceSAFManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static SAFManager ourInstance = new SAFManager();

    public static SAFManager getInstance() {
        return ourInstance;
    }

    private SAFManager() {

    }

    /**
     * Unsynchronized cache. Once the referent is collected, getSAFInfo rebuilds it on the next
     * call.
     */
    WeakReference<SAFInfo> reference;

    private SAFInfo getSAFInfo(Context c) {
        SAFInfo info;
        if(reference != null && reference.get() != null) {
            info = reference.get();
        } else {
            // Always built with request code 0. The key overrides below ignore the request code,
            // so every request shares one stored tree.
            info = createSAFInfo(c, 0);
            reference = new WeakReference<>(info);
        }
        return info;
    }

    public SAFInfo createSAFInfo(Context c) {
        return getSAFInfo(c);
    }

    /**
     * Returns null when isEnableSAFInfo is false. Otherwise it returns the tree's full path, or
     * the default backup path.
     */
    public String getSetTreePath(Context c) {
        String setTreePath = null;
        if(isEnableSAFInfo(c)) {
            SAFInfo info = getSAFInfo(c);
            if (info != null) {
                setTreePath = info.getTreeUriFullPath();
                if(setTreePath == null) {
                    setTreePath = GlobalState.getDefaultBackUpOutPath();
                }
            }
        }
        return setTreePath;
    }

    /**
     * Both building the info and checking that it exists on the device need a Context.
     */
    public boolean isEnableSAFInfo(Context context) {
        SAFInfo info = getSAFInfo(context);
        return info != null && info.exist(context);
    }

    @Override
    public String getPreferenceTreeUriKey(int requestCode) {
        return "BACKUP_TREE_URI_KEY";
    }

    @Override
    public String getPreferenceTreeRealPathKey(int requestCode) {
        return "BACKUP_PATH_KEY";
    }

    @Override
    public String getDefaultTreeUriFullPath(int requestCode) {
        return GlobalState.getDefaultBackUpOutPath();
    }

    @Override
    public SharedPreferences getPreference(Context context) {
        return (context == null) ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public boolean isTakeReleaseOldUri(Context context, Uri newUri, Uri oldUri, int requestCode) {
        return true;
    }

    @Override
    protected boolean saveTreeUri(Context c, Uri uri, String realPath, int requestCode) {
        // The cached info is dropped before saving, so the next getSAFInfo builds a fresh one from
        // the new URI instead of the old tree.
        if(reference != null) {
            reference.clear();
            reference = null;
        }
        return super.saveTreeUri(c, uri, realPath, requestCode);
    }

    @Override
    protected int getAllSearchCompleteToastStringRes() {
        return R.string.notice_saf_all_search_complete;
    }

    @Override
    protected int getAllSearchErrorToastStringRes() {
        return R.string.notice_saf_grant_uri_missing;
    }

    @Override
    protected int getAllSearchCancelToastStringRes() {
        return R.string.notice_saf_all_search_cancel;
    }
}
