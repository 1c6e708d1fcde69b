/*
 * Resolves DocumentFile handles for paths inside one storage tree granted through the Storage
 * Access Framework, using its tree URI and the filesystem path of the tree root. Paths on
 * removable storage are mapped onto the tree: splitDocumentPathFromPath removes mTreeUriFullPath
 * from the front, then the rest is walked segment by segment from the tree root. Paths on
 * non-removable storage are wrapped directly with DocumentFile.fromFile. Removability is decided
 * for each file by isExternalStorageRemovable, which is inherited from SAFInfo.
 */
package com.eldeto.core.frame.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * Prefers the tree URI for lookups; the plain path is used only where isExternalStorageRemovable
 * gives EXTERNAL_STORAGE_NOT_REMOVE.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class SAFInfoApi21 extends SAFInfo {
    /**
     * Granted tree URI; when null, every tree lookup is skipped.
     */
    private final Uri    mTreeUri;
    /**
     * Filesystem path of the tree root, used as the prefix that splitDocumentPathFromPath strips
     * from absolute paths.
     */
    private final String mTreeUriFullPath;

    SAFInfoApi21(Uri uri, String path, int requestId) {
        super(requestId);
        mTreeUri = uri;
        mTreeUriFullPath = path;
    }

    @Override
    public boolean exist(Context context) {
        if (mTreeUri != null) {
            // When a URI is present its exists() result is returned as is, even false; the path
            // check below runs only when there is no URI or the lookup throws.
            try {
                DocumentFile df = DocumentFile.fromTreeUri(context, mTreeUri);
                return df.exists();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mTreeUriFullPath != null) {
            File file = new File(mTreeUriFullPath);

            if (file.exists()) {
                // An existing plain path counts only on non-removable storage, where direct file
                // access works without the tree.
                if (isExternalStorageRemovable(file) == EXTERNAL_STORAGE_NOT_REMOVE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getTreeUriFullPath() {
        return mTreeUriFullPath;
    }

    @Override
    public DocumentFile getDocumentFileFromFile(Context context, File file) {
        if (file != null && file.exists()) {
            int cnd = isExternalStorageRemovable(file);
            DocumentFile df = null;
            // Removable storage needs the granted tree, other storage uses a plain file. Any other
            // result, or no match, yields null.
            if (cnd == EXTERNAL_STORAGE_REMOVE) {
                if (context != null && mTreeUri != null) {
                    DocumentFile sddf = DocumentFile.fromTreeUri(context, mTreeUri);
                    // The absolute path is translated relative to the tree root, so a file outside
                    // mTreeUriFullPath gives null here.
                    df = getTreeDocumentFileFromPath(sddf, file.getAbsolutePath());
                    if (df != null && df.exists()) return df;
                }
            } else if (cnd == EXTERNAL_STORAGE_NOT_REMOVE) {
                df = DocumentFile.fromFile(file);
                if (df.exists()) return df;
            }
        }
        return null;
    }

    @Override
    public DocumentFile getDocumentFileFromTree(Context context) {
        if (context != null && mTreeUri != null) {
            return DocumentFile.fromTreeUri(context, mTreeUri);
        }

        return null;
    }

    @Override
    public boolean isDocumentTreeFormFile(String path) {
        if (path != null) {
            int cnd = isExternalStorageRemovable(new File(path));
            // Storage that is not removable always counts. Otherwise the path must lie under
            // mTreeUriFullPath.
            if(cnd == EXTERNAL_STORAGE_NOT_REMOVE) {
                return true;
            } else {
                return splitDocumentPathFromPath(mTreeUriFullPath, path) != null;
            }
        }

        return false;
    }

    private DocumentFile getTreeDocumentFileFromPath(DocumentFile base, String path) {
        // Example: if the split yields DCIM/a.jpg, the segments are DCIM and a.jpg; DCIM is a
        // directory, so the search moves into it, and then a.jpg is found and returned.
        String documentPath = splitDocumentPathFromPath(mTreeUriFullPath, path);
        DocumentFile file = null, f;
        if (documentPath != null) {

            String documentPaths[] = documentPath.split("/");
            // Starting from base means that an empty relative path, which splits into one empty
            // segment, returns the tree root itself when findFile finds nothing for that segment.
            file = base;
            // Walk the path segments, descending into each directory that is found
            for (String p : documentPaths) {
                f = base.findFile(p);
                if (f != null) {
                    if (f.isDirectory()) {
                        base = f;
                    }
                    file = f;
                } else if (!p.isEmpty()) {
                    // A missing segment means the path does not exist in the tree.
                    return null;
                }
            }

            if (file != null && file.exists()) {
                return file;
            }
        }

        return null;
    }
}
