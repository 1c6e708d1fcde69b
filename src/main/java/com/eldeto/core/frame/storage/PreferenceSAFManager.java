/*
 * Backs BaseSAFManager with SharedPreferences, where each request code maps, through
 * subclass-supplied keys, to one stored tree Uri string and one full path. Reads fall back to a
 * default path when no path is stored. Saving always clears both keys first and then writes new
 * values depending on the API level; on API 21 and up it may also release the grant of a replaced
 * Uri and take the new one. Subclasses choose the preference file, key names, default path and
 * whether an old Uri is released.
 */
package com.eldeto.core.frame.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public abstract class PreferenceSAFManager extends BaseSAFManager {


    /**
     * 接口一：TreeUriをPreferenceより取る
     * */
    @Override
    protected Uri getTreeUri(Context context, int requestCode) {
        SharedPreferences preferences = getPreference(context);
        // A null preference object means nothing can be read, so null is returned.
        if (preferences == null) {
            return null;
        }

        String uriString = null;
        String key = getPreferenceTreeUriKey(requestCode);
        if (key != null) {
            uriString = preferences.getString(key, null);
        }

        // A stored string is turned back into a Uri with Uri.parse; a missing key or value gives
        // null.
        return uriString == null ? null : Uri.parse(uriString);
    }

    /**
     * 接口二：TreeのFullPathをPreferenceより取る。無い場合はデフォルト値を返す
     * */
    @Override
    protected String getTreeUriFullPath(Context context, int requestCode) {
        SharedPreferences preferences = getPreference(context);
        if (preferences == null) {
            return null;
        }

        String realPathKey = getPreferenceTreeRealPathKey(requestCode);
        String defaultValue = getDefaultTreeUriFullPath(requestCode);
        // The default is returned both when no path key is defined and when the key has no stored
        // value.
        return realPathKey == null ? defaultValue : preferences.getString(realPathKey, defaultValue);
    }

    /**
     * Uri形式対応時のみ利用、取った権限を切り離す時用。
     * */
    public abstract boolean isTakeReleaseOldUri(Context context,
                                                Uri newUri, Uri oldUri, int requestCode);

    /**
     * Uri形式対応時のみ利用、新しいのUriを取る時用。
     * */
    public boolean isSaveAfterTakeNewUri() {
        return true;
    }

    protected void saveNewTreeUriAfter(Context context,
                                       Uri newUri, Uri oldUri,
                                       int requestCode, boolean isChangeDefaultPath) {
        //旧い情報を破棄
        if (oldUri == null || isUriContains(newUri, oldUri)
                || !isTakeReleaseOldUri(context, newUri, oldUri, requestCode)) {
            return;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            // The old grant is released first; a SecurityException from taking the new grant is
            // caught and printed, and the preference values staged by saveTreeUri are still
            // applied afterwards.
            releasePersistableUriPermission(resolver, oldUri);
            // isChangeDefaultPath comes from isSaveAfterTakeNewUri, which returns true unless
            // overridden.
            if (isChangeDefaultPath) {
                takePersistableUriPermission(resolver, newUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uri付与以前の旧い情報クリアして、新しいの保存する
     * */
    @Override
    protected boolean saveTreeUri(Context context, Uri newUri, String newRealPath, int requestCode) {
        SharedPreferences preferences = getPreference(context);
        if (preferences == null) {
            return false;
        }

        SharedPreferences.Editor editor = preferences.edit();
        String uriKey = getPreferenceTreeUriKey(requestCode);
        String realKey = getPreferenceTreeRealPathKey(requestCode);
        //旧い情報を破棄
        String oldUriText = preferences.getString(uriKey, null);
        Uri oldUri = oldUriText != null ? Uri.parse(oldUriText) : null;
        editor.remove(uriKey);
        editor.remove(realKey);
        // ファイル方式対応
        if (!SAFInfo.isLOLLIPOP()) {
            if (newRealPath != null) {
                editor.putString(realKey, newRealPath);
            }
        }
        // LOLLIPOPではUri方式も対応
        else {

            // On API 21 and up a value is written only when both the Uri and the path are given;
            // otherwise both keys stay removed.
            if (newUri != null && newRealPath != null) {
                String uriString = newUri.toString();
                if (uriString != null) {
                    editor.putString(uriKey, uriString);
                    editor.putString(realKey, newRealPath);

                    boolean canChangeDefaultPath = isSaveAfterTakeNewUri();
                    saveNewTreeUriAfter(context, newUri, oldUri, requestCode, canChangeDefaultPath);
                }
            }
        }
        // apply writes asynchronously, so true means the edit was queued, not that it reached
        // disk.
        editor.apply();
        return true;
    }


    /**
     * Uri Key 属性を取得
     *
     * @param requestCode request code result用のコードでも識別に使う対応。
     **/
    public abstract String getPreferenceTreeUriKey(int requestCode);

    /**
     * FullPath Key 属性を取得
     *
     * @param requestCode request code
     */
    public abstract String getPreferenceTreeRealPathKey(int requestCode);

    /**
     * デフォルトのフルパスを取る
     *
     **/
    public abstract String getDefaultTreeUriFullPath(int requestCode);

    /**
     * SharedPreferenceオブジェクトを取得
     *
     * @param context Context
     **/
    public abstract SharedPreferences getPreference(Context context);

}
