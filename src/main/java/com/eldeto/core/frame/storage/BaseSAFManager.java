/*
 * Grants and records Storage Access Framework folder access per request code, leaving storage of
 * the tree Uri and its full path to subclasses through the abstract getters and saveTreeUri. On
 * API 21 and up, a picked tree Uri is first made persistable and then converted to a real
 * directory path. If that conversion fails and the caller allows it, an AsyncTask creates a marker
 * file inside the tree and scans the file system for it to learn the path, then saves and reports
 * the outcome through toasts and local broadcasts. The two fields track the one running search,
 * and each grant call first cancels any earlier search. createSAFInfo reads the saved values back
 * into a SAFInfo.
 */
package com.eldeto.core.frame.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * App全般をSAFサポートするときに、タイミングがものすごい複雑になるので、
 * SdkのSAF機能のコアだけ、このManagerにまとめる。
 */
public abstract class BaseSAFManager {

    /**
     * SAFInfoオブジェクトを生成する。
     * 対応するSDKに注意。
     *
     * @param context Context
     * @param requestCode ActivityかFragmentから呼び出す時のリクエストコード
     * */
    protected SAFInfo createSAFInfo(Context context, int requestCode) {
        // Both values come from the subclass's store for this request code and either may be null;
        // SAFInfo.createSAFInfo then decides which kind of info, if any, they support.
        Uri uri = getTreeUri(context, requestCode);
        String fullPath = getTreeUriFullPath(context, requestCode);
        return SAFInfo.createSAFInfo(context, uri, fullPath, requestCode);
    }

    /**
     * アクセス許可情報を再設定する
     *
     * @param context Context
     * @param requestCode ActivityかFragmentから呼び出す時のリクエストコード
     *
     * @return true/設定OK；false/保存失敗,Context=null
     * */
    public boolean resetAccessPermission(Context context, int requestCode) {
        if (context == null) {
            return false;
        }
        // Passing null for both the Uri and the path asks the subclass to clear the entry; in
        // PreferenceSAFManager this removes both keys and writes nothing new.
        return saveTreeUri(context, null, null, requestCode);
    }

    /**
     * UriのTree情報が即ち、すでにあるTree情報が同じかどうか
     *
     * @param newUri 比較対象Uri
     * @param oldUri 比較対象Uri
     *
     * @return true/一致, false/不一致
     * */
    public boolean isUriContains(Uri newUri, Uri oldUri) {
        // Compares the full string forms, so the two match only when every character agrees; a
        // null on either side gives false.
        return newUri != null && oldUri != null && newUri.toString().equals(oldUri.toString());
    }

    /**
     * 以前にあるアクセス許可を取り消す
     *
     * @param resolver ContentResolver
     * @param treeUri 取り消すTree Uri
     * */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void releasePersistableUriPermission(ContentResolver resolver, Uri treeUri) {
        if (resolver == null || treeUri == null) {
            return;
        }
        try {
            // Read and write grants are released together, matching the flags taken in
            // takePersistableUriPermission; any exception is printed and swallowed, so callers
            // cannot tell whether the release happened.
            final int takeFlags = (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            resolver.releasePersistableUriPermission(treeUri, takeFlags);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新しいTree Uri情報で許可する
     *
     * @param resolver ContentResolver
     * @param newUri 更新するTree情報
     *
     * @throws SecurityException 権限不足
     * */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void takePersistableUriPermission(ContentResolver resolver, Uri newUri) throws SecurityException {
        if (resolver == null || newUri == null) {
            return;
        }
        final int takeFlags = (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Unlike the release method, nothing is caught here, so a SecurityException from the
        // resolver reaches the caller.
        resolver.takePersistableUriPermission(newUri, takeFlags);
    }

    /**
     * SAFアクセス許可画面を起動する
     *
     * @param activity FileChooserOpenは必ずActivityで実行するため
     * @param requestCode 処理中、result時に使う
     * */
    public void requestSAFAccessPermission(Activity activity, int requestCode) {
        // Does nothing below API 21 or without an Activity; the picked tree arrives later in the
        // Activity's onActivityResult under this same requestCode.
        if (!SAFInfo.isLOLLIPOP() || activity == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 楽（Row）なアクセス許可をかける。権限はエラーの時のフラグとしてつかう。
     *
     * @param context Context
     * @param dir 参照するのファイル
     * @param requestCode 処理中、result時に使う
     *
     * @return Tree情報保存結果：0/失敗；1/成功
     * */
    public int grantNoRemovalSAFAccess(Context context, File dir, int requestCode) {
        return setGrantNoRemovalSAFAccess(context, dir, requestCode);
    }

    /**
     * 楽（Row）なアクセス許可をかける。権限はエラーの時のフラグとしてつかう。
     *
     * @param context Context
     * @param dir 参照するのファイル
     * @param requestCode 処理中、result時に使う
     *
     * @return Tree情報保存結果：0/失敗；1/成功
     * */
    private int setGrantNoRemovalSAFAccess(Context context, File dir, int requestCode) {
        // Any running full-storage search is cancelled quietly first, so it cannot save a
        // different path after this call returns.
        onCancelAllDirSearchLoading(false);
        if (context == null || dir == null || !dir.exists() || !dir.isDirectory()) {
            return 0;
        }

        //外部ストレージが取り外し不可能な場合のみ対応
        if (SAFInfo.isLOLLIPOP()) {
            // Only EXTERNAL_STORAGE_NOT_REMOVE passes; both a removable result (1) and the -1
            // returned on an exception give 0. Below API 21 this check is skipped and any existing
            // directory is accepted.
            int removableState = SAFInfo.isExternalStorageRemovable(dir);
            if (removableState != SAFInfo.EXTERNAL_STORAGE_NOT_REMOVE) {
                return 0;
            }
        }

        //FullPath情報を登録
        String fullPath = dir.getAbsolutePath();
        // Only the absolute path is passed, with no tree Uri, so this grant depends on plain file
        // access to the directory.
        boolean result = saveTreeUri(context, null, fullPath, requestCode);
        return result ? 1 : 0;
    }

    /**
     * SAFアクセス許可を得る。成功したら、記録！
     *
     * @param context Context
     * @param newUri 取得したTree Uri
     * @param requestCode 処理中、result時に使う
     * @param isTryGetFullPathByAllSearch :trueならUri方式エラーの時修復処理実行
     *
     * @return AllDirSearch: 2/成功（非同期でTree情報保存する）, Tree情報保存結果: 0/失敗；1/成功
     * */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int grantSAFAccessPermission(Context context, Uri newUri, int requestCode,
                                        boolean isTryGetFullPathByAllSearch) {

        return setGrantSAFAccessPermission(context, newUri, requestCode, isTryGetFullPathByAllSearch);
    }

    /**
     * SAFアクセス許可を得る。LOLLIPOP未満は0を返す。成功したら、記録！
     *
     * @param context Context
     * @param newUri 取得したTree Uri
     * @param requestCode 処理中、result時に使う
     * @param isTryGetFullPathByAllSearch :trueならUri方式エラーの時修復処理実行
     *
     * @return AllDirSearch: 2/成功（非同期でTree情報保存する）, Tree情報保存結果: 0/失敗；1/成功
     * */
    private int setGrantSAFAccessPermission(Context context, Uri newUri, int requestCode,
                                         boolean isTryGetFullPathByAllSearch) {
        // Cancels any earlier search quietly, so at most the search started below stays referenced
        // by this manager.
        onCancelAllDirSearchLoading(false);
        if (context == null || newUri == null || !SAFInfo.isLOLLIPOP()) {
            return 0;
        }
        // Firstly, try to set Uri type.
        try {
            ContentResolver resolver = context.getContentResolver();
            // The persistable grant is taken before any path work; if taking it throws, nothing is
            // saved and 0 is returned.
            resolver.takePersistableUriPermission(newUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        // Fast path: convert the Uri straight to a path; 1 is returned only when that path is an
        // existing directory and the subclass reports a successful save.
        String fullPath = getFullPathFromTreeUriUseFileUtil(context, newUri);
        // If Success,
        if (fullPath != null) {
            File dir = new File(fullPath);
            if (dir.exists() && dir.isDirectory() && saveTreeUri(context, newUri, fullPath, requestCode)) {
                return 1;
            }
        }
        // Secondly, try to set Full path type if you want.
        if (!isTryGetFullPathByAllSearch) {
            return 0;
        }
        // Returns 2 once the search is started; the real outcome arrives later through the task's
        // toasts and broadcasts, not through this return value.
        return getFullPathFromTreeUriUseAllDirSearch(context, newUri, requestCode);
    }

    /**
     * 安全性考えるので、getContentsのuriからRead Writeできるフルパスが取れるように
     * FileUtilsを使って
     *
     * @param context Context
     * @param newUri 取得したTree Uri
     *
     * @return フルパス。パース失敗、Context=null並びにUri=null, 存在しない場合はnull
     * */
    private String getFullPathFromTreeUriUseFileUtil(Context context , Uri newUri) {
        if (context == null || newUri == null) {
            return null;
        }
        // Only a path that exists on disk is handed back; a non-null result naming a missing file
        // is turned into null.
        String fullPath = FileUtil.getFullPathFromTreeUri(newUri, context);
        // 照合
        if (fullPath != null) {
            File file = new File(fullPath);
            if (!file.exists()) {
                fullPath = null;
            }
        }
        return fullPath;
    }

    /** 実行中の全ディレクトリ検索をキャンセルする */
    public void onCancelAllDirSearchLoading(boolean isToast) {
        // cancelWithToast interrupts the worker thread and decides whether onCancelled shows its
        // toast. The fields are cleared right here, so when the old task later runs onCloseTask it
        // finds a different or null reference and leaves them alone.
        if (mSAFAllDirSearchTask != null) {
            if (!mSAFAllDirSearchTask.isCancelled()) {
                mSAFAllDirSearchTask.cancelWithToast(true,isToast);
            }
            isAllDirSearchLoading = false;
            mSAFAllDirSearchTask = null;
        }
    }

    /**
     * The single search task owned by this manager, or null; replaced on each new search and
     * cleared on cancel or when the task closes.
     */
    private SAFAllDirSearchTask mSAFAllDirSearchTask = null;
    /**
     * Set true in the task's onPreExecute and false again on close or on cancel through this
     * manager.
     */
    private boolean isAllDirSearchLoading = false;

    /**
     * Uri形式のTreeURIからフルパス形式のTree情報を追加するとき利用
     *
     * @param context Context
     * @param newUri 取得したTree Uri
     * @param requestCode 処理中、result時に使う
     *
     * @return 非同期処理を実行する：0/失敗；2/成功（非同期）
     * */
    private int getFullPathFromTreeUriUseAllDirSearch(Context context, Uri newUri, int requestCode) {
        if (context == null || newUri == null) {
            return 0;
        }
        onCancelAllDirSearchLoading(false);

        mSAFAllDirSearchTask = new SAFAllDirSearchTask(context, newUri, requestCode);
        // THREAD_POOL_EXECUTOR lets the long scan run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        mSAFAllDirSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return 2;
    }

    protected abstract Uri getTreeUri(Context context, int requestCode);

    protected abstract String getTreeUriFullPath(Context context, int requestCode);

    /**
     * Subclass contract: store the Uri and path for the code, with nulls meaning clear. It is
     * called on the calling thread by the grant methods and on the background thread at the end of
     * a search, so implementations must work from both.
     */
    protected abstract boolean saveTreeUri(Context context, Uri newUri,
                                           String newRealPath, int requestCode);

    /**
     * String resource ids for the toasts the search task shows on error, cancel and completion.
     */
    protected abstract int getAllSearchErrorToastStringRes();

    protected abstract int getAllSearchCancelToastStringRes();

    protected abstract int getAllSearchCompleteToastStringRes();

    /**
     * uri形式のtree情報はfullpathに変換できない時、ストレージ全体を検索してフルパスを特定する。
     * - (1) チェックファイルを選択したTreeに生成
     * - (2) 調べるのフルパスを集中して、listFiles を実行
     * - (3) 名前と更新日時が一致するファイルの親ディレクトリをフルパスとする
     * - (4) チェックファイルを削除
     * */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class SAFAllDirSearchTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final Uri tree;
        private final int requestId;
        /**
         * Created lazily for the marker-file suffix and dropped again in onCloseTask.
         */
        private Random r;
        /**
         * Base name of the marker file; a number from 0 to 999 is appended to it.
         */
        private final String PICKER_TREE_URI_REAL_PATH_HANDLE_FILE_NAME = ".saf_support_check_file";
        /**
         * Controls toasts only; only cancelWithToast sets it to false.
         */
        private boolean notify = true;
        /**
         * Null only when no context was given, which also suppresses the completion and error
         * toasts in onPostExecute.
         */
        private LocalBroadcastManager localBroadcastManager;

        SAFAllDirSearchTask(Context context, Uri tree, int requestId) {
            this.context = context;
            this.tree = tree;
            this.requestId = requestId;
            if (this.context != null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(this.context.getApplicationContext());
            }
        }

        private DocumentFile createCheckFileForFullPathPickerName(DocumentFile dir) {
            if (dir == null) {
                return null;
            }
            if (r == null) {
                r = new Random();
            }
            // The random suffix avoids reusing an existing file. A taken name leads to another
            // random try; a file that cannot be created gives null, as the tree allows none.
            int i = r.nextInt(1000);
            if (dir.findFile(PICKER_TREE_URI_REAL_PATH_HANDLE_FILE_NAME + i) == null) {
                // The file is created with MIME type "text"; later steps read the name back from
                // the returned DocumentFile rather than from this string.
                return dir.createFile("text", PICKER_TREE_URI_REAL_PATH_HANDLE_FILE_NAME + i);
            }
            return createCheckFileForFullPathPickerName(dir);
        }

        private File getExternalStorageDirectoryRootPath() {
            File externalFile = Environment.getExternalStorageDirectory();
            String fullPath = externalFile.getAbsolutePath();
            // Builds the path up one segment at a time and returns the first non-empty prefix that
            // exists. For example, "/storage/emulated/0" splits into "", "storage", "emulated",
            // "0"; the empty piece is skipped, "/storage" is built next, and if it exists it is
            // returned.
            String[] subPaths = fullPath.split("/");
            File resultRoot = null;
            StringBuilder pathBuffer = new StringBuilder();
            for(int i=0; i<subPaths.length; i++){
                if(i != 0){
                    pathBuffer.append("/");
                }
                pathBuffer.append(subPaths[i]);
                // The empty first piece left by the leading slash is skipped, so "/" itself is
                // never returned.
                if (subPaths[i] == null || subPaths[i].equals("")) {
                    continue;
                }
                resultRoot = new File(pathBuffer.toString());
                if (resultRoot.exists()) {
                    break;
                }
            }
            // When no prefix exists, the last built, missing File is returned, and the caller's
            // exists check then rejects it.
            return resultRoot;
        }

        private String searchRealPath(DocumentFile checkFile, File targetRoot, IOFileFilter searchCondition) {
            if (checkFile == null || targetRoot == null) {
                return null;
            }
            // Only the immediate children of the root are walked here; each readable subdirectory
            // is then searched recursively by FileUtils.listFiles, where TrueFileFilter descends
            // into every subdirectory and the name filter keeps only files named like the marker.
            File[] dirs = targetRoot.listFiles();
            if (dirs == null) {
                return null;
            }
            for (File dir : dirs) {
                if (!dir.isDirectory() || !dir.canRead()) {
                    continue;
                }
                // A same-named file elsewhere is accepted only if its modification time also
                // equals the marker's.
                Collection<File> items = FileUtils.listFiles(dir, searchCondition, TrueFileFilter.TRUE);
                for (File item : items) {
                    // 名前と更新日時がチェックファイルと一致するか照合する
                    if (item.getName().equals(checkFile.getName())
                            && item.lastModified() == checkFile.lastModified()) {
                        //調べられたら、処理を終了
                        File resultFile = item.getParentFile();
                        // The parent of the matched marker is the picked tree's real directory,
                        // and the first match ends the whole scan.
                        if (resultFile != null && resultFile.exists()) {
                            return resultFile.getAbsolutePath();
                        }
                    }
                }
            }
            return null;
        }

        @SuppressLint("SdCardPath")
        private Set<File> getExtraExternalStorageList(File rootDir) {
            // These are fallback roots for when the scan under the storage root finds nothing. The
            // HashSet drops duplicates, the root already scanned is excluded, and the iteration
            // order of the set is not fixed.
            Set<File> rootDirSet = new HashSet<>();
            setupExtraFileSet(rootDirSet, new File("/storage"), rootDir);
            setupExtraFileSet(rootDirSet, new File("/sdcard"), rootDir);
            setupExtraFileSet(rootDirSet, new File("/mnt/sdcard"), rootDir);
            setupExtraFileSet(rootDirSet, new File("/mnt"), rootDir);
            setupExtraFileSet(rootDirSet, Environment.getRootDirectory(), rootDir);
            setupExtraFileSet(rootDirSet, Environment.getDataDirectory(), rootDir);
            return rootDirSet;
        }

        private void setupExtraFileSet(Set<File> set, File file, File checkedRootDir) {
            // Skips missing roots and ones already added; File equality compares paths, so a path
            // given twice is added only once.
            if (file == null || set == null || !file.exists() || set.contains(file)) {
                return;
            }
            // Compared by absolute path so the first-pass root is not scanned a second time.
            if (checkedRootDir != null && checkedRootDir.getAbsolutePath().equals(file.getAbsolutePath())) {
                return;
            }
            set.add(file);
        }

        void cancelWithToast(boolean isInterrupt, boolean isNotify) {
            this.notify = isNotify;
            // cancel(true) interrupts the worker thread. With isNotify set to false, onCancelled
            // skips its toast but still sends the cancel broadcast.
            cancel(isInterrupt);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            isAllDirSearchLoading = true;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (context == null || tree == null) {
                return false;
            }

            // fromTreeUri gives the picked directory itself; a missing or non-directory tree ends
            // with false, which onPostExecute reports as an error.
            DocumentFile dir = DocumentFile.fromTreeUri(context, tree);
            if (dir == null || !dir.exists() || !dir.isDirectory()) {
                return false;
            }
            // 選択したダイレクトリーの場所を確認するため、空ファイルを作って、全ストレージから検索する
            String fullPath = null;
            DocumentFile checkFile = null;
            try {
                // Marker creation, both scans and the final save all run on the background thread.
                checkFile = createCheckFileForFullPathPickerName(dir);
                if (checkFile != null) {
                    try {
                        String checkFileName = checkFile.getName();
                        IOFileFilter fileFilter =  new NameFileFilter(checkFileName);

                        // First pass: the top-level directory that holds external storage, for
                        // example /storage for /storage/emulated/0.
                        File rootDir = getExternalStorageDirectoryRootPath();
                        if (rootDir != null && rootDir.exists()) {
                            fullPath = searchRealPath(checkFile, rootDir, fileFilter);
                        }

                        // The second pass runs only if the first found nothing and no cancel has
                        // come; cancellation is checked between roots, not inside a single root's
                        // listing.
                        if (!isCancelled() && fullPath == null) {
                            Set<File> dirSet = getExtraExternalStorageList(rootDir);
                            if (dirSet != null) {
                                for (File aDirSet : dirSet) {
                                    if (isCancelled()) {
                                        break;
                                    }
                                    fullPath = searchRealPath(checkFile, aDirSet, fileFilter);
                                    if (fullPath != null) {
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The marker is removed even after an exception. If the first delete fails, it is
                // looked up again by name in the tree and deleted once more, and only a warning is
                // logged if that fails too.
                if (checkFile != null && !checkFile.delete()) {
                    DocumentFile file = dir.findFile(checkFile.getName());
                    if (file != null && file.exists()) {
                        boolean retry = file.delete();
                        if (!retry) {
                            Log.w("SAFManager Warning", "Failed to delete check file.");
                        }
                    }
                }
            }
            // 見つかったフルパスでTree情報を保存する
            if (!isCancelled() && fullPath != null) {
                File file = new File(fullPath);
                if (file.exists() && file.isDirectory()) {
                    // The subclass's save result becomes the task result, and it is true only when
                    // the subclass stores the values.
                    return saveTreeUri(context, tree, fullPath, requestId);
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // AsyncTask calls onCancelled instead of this method after a cancel. Toasts and
            // broadcasts here both depend on localBroadcastManager being present.
            if (localBroadcastManager != null) {
                if (result) {
                    toaster(getAllSearchCompleteToastStringRes());
                    Intent it = new Intent("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_COMPLETE");
                    // sendBroadcastSync runs the registered local receivers before returning, so
                    // they see the state before onCloseTask clears the task.
                    localBroadcastManager.sendBroadcastSync(it);
                } else  {
                    toaster(getAllSearchErrorToastStringRes());
                    Intent it = new Intent("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_ERROR");
                    localBroadcastManager.sendBroadcastSync(it);
                }
            }
            //最後Task閉じる
            onCloseTask();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Unlike onPostExecute, the cancel toast does not depend on localBroadcastManager; it
            // is shown whenever notify is still true and a context exists.
            toaster(getAllSearchCancelToastStringRes());
            if (localBroadcastManager != null) {
                Intent it = new Intent("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_CANCEL");
                localBroadcastManager.sendBroadcastSync(it);
            }
            onCloseTask();
        }

        private void toaster(int stringRes) {
            if (notify && context != null) {
                // Nothing is shown when cancelWithToast turned notify off or no context was given.
                Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
            }
        }

        private void onCloseTask() {
            if (r != null) {
                r = null;
            }
            // A cancelled task may close after a newer search started; that one stays referenced.
            if (mSAFAllDirSearchTask == this) {
                isAllDirSearchLoading = false;
                mSAFAllDirSearchTask = null;
            }
        }
    }

}
