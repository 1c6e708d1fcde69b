package com.eldeto.core.frame.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

public class FileUtil {

    /**
     * The file path that a document-tree Uri points at, or null when it is not one. Volume
     * "primary" is the external storage; any other volume id lies under /storage, so
     * "primary:Download/x" gives ".../Download/x" and "1A2B-3C4D:x" gives "/storage/1A2B-3C4D/x".
     */
    public static String getFullPathFromTreeUri(Uri treeUri, Context context) {
        if (treeUri == null) {
            return null;
        }
        String[] split;
        try {
            split = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        } catch (Exception e) {
            return null;
        }
        String volumePath = "primary".equalsIgnoreCase(split[0])
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + split[0];
        String documentPath = split.length > 1 ? split[1] : "";
        while (documentPath.endsWith(File.separator)) {
            documentPath = documentPath.substring(0, documentPath.length() - 1);
        }
        return documentPath.isEmpty() ? volumePath : volumePath + File.separator + documentPath;
    }
}
