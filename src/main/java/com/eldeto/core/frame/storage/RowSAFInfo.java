/*
 * SAFInfo backed by a plain directory path with no tree Uri, which createSAFInfo builds below API
 * 21 or for non-removable storage. Its lookups wrap java.io.File objects with
 * DocumentFile.fromFile, so access goes through the file system rather than a content provider.
 */
package com.eldeto.core.frame.storage;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;

class RowSAFInfo extends SAFInfo{

    private final String mTreeUriFullPath;

    RowSAFInfo(String rawTreeUriFullPath, int requestId) {
        super(requestId);
        mTreeUriFullPath = rawTreeUriFullPath;
    }

    @Override
    public boolean exist(Context context) {
        boolean result = false;
        // Only the saved path is checked, and a null path counts as missing.
        if (mTreeUriFullPath != null ) {
            File file = new File(mTreeUriFullPath);
            result = file.exists();
        }
        return result;
    }

    @Override
    public String getTreeUriFullPath() {
        return mTreeUriFullPath;
    }

    @Override
    public DocumentFile getDocumentFileFromFile(Context context, File file) {
        if (file != null && file.exists()) {
            DocumentFile documentFile = DocumentFile.fromFile(file);
            // DocumentFile.fromFile wraps the File without checking it, so exists is checked again
            // on the wrapper.
            return documentFile.exists() ? documentFile : null;
        }
        return null;
    }

    @Override
    public DocumentFile getDocumentFileFromTree(Context context) {
        // Returns a wrapper for the saved path without checking that it exists.
        return mTreeUriFullPath == null ? null : DocumentFile.fromFile(new File(mTreeUriFullPath));
    }

    /**
     * パスが取り外し不可能なストレージ上にある、またはTreeフルパス配下にある場合にtrue
     * */
    @Override
    public boolean isDocumentTreeFormFile(String realPath) {
        //判断する条件：
        //- SDK21未満は常にtrue
        //- 外部ストレージが取り外し不可能
        //- ファイルパスがTreeフルパスと等価或いはその配下
        if (!SAFInfo.isLOLLIPOP()) {
            return true;
        } else if (realPath == null) {
            return false;
        } else if(SAFInfo.isExternalStorageRemovable(new File(realPath)) == SAFInfo.EXTERNAL_STORAGE_NOT_REMOVE){
            return true;
        } else {
            // Falls back to a path test: a path equal to the tree path gives "" and passes, a path
            // below it gives the remainder, and null means the path is outside the tree. For
            // example, ("/a", "/a/x") gives "x".
            String resultPath = splitDocumentPathFromPath(mTreeUriFullPath, realPath);
            return resultPath != null;
        }
    }
}
