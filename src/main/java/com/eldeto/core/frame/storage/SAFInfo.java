/*
 * Holds one granted storage location together with the file operations that go through it, while
 * subclasses decide how files map to DocumentFile objects. The static factory picks the subclass:
 * below API 21 a directory path, created on demand, gives RowSAFInfo; from API 21 a working tree
 * Uri gives SAFInfoApi21, and otherwise a non-removable path gives RowSAFInfo. Writes open an
 * output stream through the ContentResolver on the target document's Uri. Removability checks
 * return an int so a failure (-1) stays distinct from both answers.
 */
package com.eldeto.core.frame.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.OutputStream;

/**
 * Android SAFフレームワークの核心機能に対するラップ
 * - ファイル書き込み、ファイル削除、FileProvider Uri作成など。
 */
public abstract class SAFInfo {

    private int requestId = 0;


    /**
     * SAFInfoオブジェクトを生成する
     *
     * @param context Context
     * @param treeUri OPEN_DOCUMENT_TREE で取得したTreeUri情報、無いなら、NULL
     * @param requestId request Id
     * @param treeUriFullPath Tree情報に付属する書き込み場所のフルパス
     * */
    public static SAFInfo createSAFInfo(Context context, Uri treeUri, String treeUriFullPath, int requestId) {

        //未対応処理（SdkVerが21未満の場合）
        if (!SAFInfo.isLOLLIPOP()) {
            // Below API 21 only the path is used; initFilePath creates the directory if it is
            // missing, and a failed mkdirs gives null.
            if (treeUriFullPath != null) {
                File file = new File(treeUriFullPath);
                try {
                    if (initFilePath(file)) {
                        return new RowSAFInfo(treeUriFullPath, requestId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        //対応処理（SdkVerが21以降の場合）
        // uri優先方式
        // 条件：FullPathと一致　且つ　Uriも使える
        if (treeUriFullPath != null && treeUri != null) {
            try {
                DocumentFile dir = DocumentFile.fromTreeUri(context, treeUri);
                // A tree Uri whose DocumentFile exists wins, and SAFInfoApi21 is built without
                // checking the path.
                if (dir.exists()) {
                    return new SAFInfoApi21(treeUri, treeUriFullPath, requestId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If the Uri does not resolve, the stored path is used instead, but only on
            // non-removable storage; a -1 from an exception fails this test.
            File file = new File(treeUriFullPath);
            //SDK21以上かつ外部ストレージが取り外し可能以外は対応
            if (file.exists() && SAFInfo.isExternalStorageRemovable(file) == EXTERNAL_STORAGE_NOT_REMOVE) {
                return new RowSAFInfo(treeUriFullPath, requestId);
            }
        }
        // fullpath優先方式
        // 条件：SDK21以後で外部ストレージが取り外し不可能なら
        else if (treeUriFullPath != null && SAFInfo.isLOLLIPOP()) {
            //SDK21以上かつ外部ストレージが取り外し可能以外は対応
            File file = new File(treeUriFullPath);
            try {
                // Unlike the Uri branch, this path-only branch creates the directory when it is
                // missing before checking removability.
                if (initFilePath(file) && SAFInfo.isExternalStorageRemovable(file) == EXTERNAL_STORAGE_NOT_REMOVE) {
                    return new RowSAFInfo(treeUriFullPath, requestId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static boolean initFilePath(File file) {
        // True if the directory exists or mkdirs created it; mkdirs also builds any missing
        // parents.
        return file.exists() || file.mkdirs();
    }

    public static boolean isLOLLIPOP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static final int EXTERNAL_STORAGE_REMOVE = 1;
    public static final int EXTERNAL_STORAGE_NOT_REMOVE = 0;

    /** 外部ストレージ状態を取得、例外時は-1とする */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int isExternalStorageRemovable(File file) {
        try {
            // Below API 21 the result is always NOT_REMOVE, because the short-circuit skips
            // Environment.isExternalStorageRemovable(File); -1 comes only from an exception.
            return (SAFInfo.isLOLLIPOP() && Environment.isExternalStorageRemovable(file))
                    ? EXTERNAL_STORAGE_REMOVE : EXTERNAL_STORAGE_NOT_REMOVE;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Exceptions from close are printed and ignored, so cleanup never throws.
     */
    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    SAFInfo(int requestId) {
        this.requestId = requestId;
    }

    /**
     * 以下システムエクスプローラーを利用する場合
     * これからにおいて、ファイル処理機能を実装する時
     * 全て同じUriから書き込み場所を把握する前提
     **/
    public boolean createFile(Context context, BufferedInputStream inputStream,
                              DocumentFile dir, String saveFileName, String mime, boolean isForce) {


        // As in the Uri overload, inputStream is closed on every path, these early returns too.
        if (context == null || inputStream == null || dir == null || saveFileName == null) {
            close(inputStream);
            return false;
        }
        if (!dir.exists() || !dir.isDirectory()) {
            close(inputStream);
            return false;
        }

        //一旦DocumentFileを作る
        DocumentFile file = dir.findFile(saveFileName);
        if (file != null) {
            //存在する場合、上書きせよと指定してたら、消し＆再生成しもう一度。しないなら、直接使う
            if (isForce) {
                deleteSdcardFile(file);
                file = dir.createFile(mime, saveFileName);
            }
        }
        //存在しない場合、新しく生成
        else {
            file = dir.createFile(mime, saveFileName);
        }
        // Fails when no regular file could be created or found; a directory with that name also
        // fails here.
        if (file == null || !file.exists() || !file.isFile()) {
            close(inputStream);
            return false;
        }

        //書き込み失敗の場合、作成したファイルを削除する
        boolean result = createFile(context, inputStream, file.getUri());
        if (!result) {
            // On failure the file is looked up by name again and removed, so a partly written file
            // does not remain; with isForce false this also removes the file that existed before.
            DocumentFile tempFile = dir.findFile(saveFileName);
            if (tempFile != null) {
                deleteSdcardFile(tempFile);
            }
        }

        return result;
    }

    public boolean createFile(Context context, BufferedInputStream inputStream, Uri newFileUri) {
        boolean result = false;
        if (context == null || inputStream == null || newFileUri == null) {
            return result;
        }

        OutputStream outputStream = null;
        try {
            // openOutputStream may return null, which is treated as failure.
            outputStream = context.getContentResolver().openOutputStream(newFileUri);
            if (outputStream == null) {
                return false;
            }
            // Copies in chunks of up to 4098 bytes. result becomes true only when read reports end
            // of stream, so any exception leaves it false.
            byte[] bts = new byte[4098];
            // 読み込みデータを書き込む
            while (true) {
                int readCount = inputStream.read(bts, 0, bts.length);
                if (readCount < 0) {
                    result = true;
                    break;
                }
                outputStream.write(bts, 0, readCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally, on success and on failure alike.
            close(inputStream);
            close(outputStream);
        }

        return result;
    }

    public boolean deleteSdcardFile(DocumentFile file) {
        // Null gives false without attempting a delete.
        return file != null && file.delete();
    }

    public boolean deleteFile(Context context, File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // The subclass maps the File to a DocumentFile; only an existing, writable regular file is
        // deleted, and directories are refused.
        DocumentFile sdcardFile = getDocumentFileFromFile(context, file);
        if (sdcardFile != null && sdcardFile.exists() && sdcardFile.isFile() && sdcardFile.canWrite()) {
            return deleteSdcardFile(sdcardFile);
        }
        return false;
    }

    /**
     * Returns the part of targetPath after rootPath plus "/", "" when the two are equal, and null
     * otherwise. For example, ("/a/b", "/a/b/c/d") gives "c/d". indexOf also matches when rootPath
     * occurs mid-string.
     */
    String splitDocumentPathFromPath(String rootPath, String targetPath) {
        String word = null;
        if (rootPath != null && targetPath != null) {
            if (!rootPath.equals(targetPath)) {
                String rootPrefix = rootPath + "/";
                int index = targetPath.indexOf(rootPrefix);
                if (index != -1) {
                    index += rootPrefix.length();
                    if (targetPath.length() > index) {
                        word = targetPath.substring(index);
                    }
                }
            } else {
                word = "";
            }
        }
        return word;
    }

    /**
     * ディレクトリーが存在性をチェック
     * @param context Context
     */
    public abstract boolean exist(Context context);

    /**
     * TreeのFULL PATHファイルパスを取得
     **/
    public abstract String getTreeUriFullPath();

    /**
     * ファイル情報から、FileProviderに対応するUriを返却する
     *
     * @param context Context
     * @param file    File情報
     * @param packageName FileProviderのauthority、NULLの時FileProviderを使わない
     * @return FileProvider.getUriForFile で取得した形式のUri
     */
    public Uri createFileProviderUri(Context context, File file, String packageName) {
        if (context == null || file == null) {
            return null;
        }
        Uri uri = null;

        try {
            //LOLLIPOP以降は取り外し可能かで分岐する
            if (SAFInfo.isLOLLIPOP()) {
                //(1)外部ストレージが取り外し可能の場合、DocumentFileのUri
                if (SAFInfo.isExternalStorageRemovable(file) == EXTERNAL_STORAGE_REMOVE) {
                    //ex: content://...../
                    DocumentFile documentFile = getDocumentFileFromFile(context, file);
                    if (documentFile != null) {
                        uri = documentFile.getUri();
                    }
                }
                //(2)外部ストレージが取り外し不可能の場合
                else if (packageName != null) {
                    // FileProvider.getUriForFile throws IllegalArgumentException when the file is
                    // outside its configured paths; that exception is caught below and null is
                    // returned.
                    uri = FileProvider.getUriForFile(context, packageName, file);
                }
            } else if (packageName != null) {
                uri = FileProvider.getUriForFile(context, packageName, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uri;
    }

    /**
     * ファイル情報からDocumentFileを返却する（内部＆取り外し可能SDCARDを対応）
     *
     * @param context Context
     * @param file    File情報
     * @return DocumentFile、取得できない場合はnull
     */
    public abstract DocumentFile getDocumentFileFromFile(Context context, File file);

    /**
     * TreeのDocumentFileを取得する
     * */
    public abstract DocumentFile getDocumentFileFromTree(Context context);

    /**
     * パスとTree情報合っているか？
     */
    public abstract boolean isDocumentTreeFormFile(String path);
}
