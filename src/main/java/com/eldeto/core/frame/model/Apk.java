/*
 * Describes one archive file found on storage. The constructor reads its label, package name and
 * version through the PackageManager, and takes size and time from the file itself. The Parcelable
 * methods carry it between components. writeToParcel and readFromParcel must keep the same field
 * order, because the parcel holds values only by position.
 */
package com.eldeto.core.frame.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.eldeto.core.frame.storage.SAFInfo;

import java.io.File;

public class Apk implements Parcelable {
    public String pk;
    public String name;
    public String ver;
    public String souceDir;
    public long size;
    public boolean check;
    public long update;
    /**
     * True for a file on removable storage.
     */
    public boolean removal;

    public Apk(File souce, PackageManager pm) {
        souceDir = souce.getAbsolutePath();
        try {
            PackageInfo info = pm.getPackageArchiveInfo(souceDir, PackageManager.GET_META_DATA);
            // Both source paths are pointed at the archive so that loadLabel on the next lines
            // reads the label resources from this file rather than from an installed package.
            info.applicationInfo.publicSourceDir = souceDir;
            info.applicationInfo.sourceDir = souceDir;
            name = info.applicationInfo.loadLabel(pm).toString();
            pk = info.packageName;
            ver = info.versionName;
            size = souce.length();
            update = souce.lastModified();
            // The result is compared with SAFInfo's removable constant, so any other result counts
            // as not removable.
            removal = SAFInfo.isExternalStorageRemovable(souce) == SAFInfo.EXTERNAL_STORAGE_REMOVE;
            check = false;
        } catch (Exception e) {

        }
    }

    /**
     * True when the file lies under the tree path, where it can be deleted.
     */
    public boolean isRemovalTree(String treePath) {
        // The separator is appended so that a sibling sharing a prefix does not match. With tree
        // "/a/b", "/a/b/x.apk" matches, while "/a/bc/x.apk" and "/a/b" itself do not.
        return treePath != null && souceDir != null && souceDir.startsWith(treePath + File.separator);
    }

    private Apk(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents(){
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags){
        out.writeString(souceDir);
        out.writeString(name);
        out.writeString(pk);
        out.writeString(ver);
        out.writeLong(size);
        out.writeLong(update);
        out.writeInt(check ? 1 : 0);
    }

    public void readFromParcel(Parcel in){
        souceDir = in.readString();
        name = in.readString();
        pk = in.readString();
        ver = in.readString();
        size = in.readLong();
        update = in.readLong();
        check = in.readInt() > 0;
    }

    public static final Parcelable.Creator<Apk> CREATOR =
            new Parcelable.Creator<Apk>(){
                @Override
                public Apk createFromParcel(Parcel in) {
                    return new Apk(in);
                }

                @Override
                public Apk[] newArray(int size) {
                    return new Apk[size];
                }
            };
}
