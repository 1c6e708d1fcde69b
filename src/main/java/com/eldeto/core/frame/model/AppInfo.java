/*
 * Holds one installed package, read from a PackageInfo, with a check flag for list selection, and
 * moves it between components as a Parcelable. The label is not read at construction; getName
 * loads it on first call and keeps it. enabled and disablable are filled only for packages that
 * are not user-installed. writeToParcel and readFromParcel must keep the same order of values,
 * since the parcel stores them by position.
 */
package com.eldeto.core.frame.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.setting.myutil.Disablable;

import com.eldeto.core.frame.app.Utilty;

public class AppInfo implements Parcelable{
    public String pk;
    public String name;
    public String ver;
    public String soruceDir;
    public long size;
    public long install;
    public long update;
    public boolean user;
    public boolean enabled;
    public boolean disablable;
    public boolean check;

    public AppInfo(){

    }

    public AppInfo(PackageInfo info, Disablable disablable) {
        pk = info.packageName;
        ver = info.versionName;
        soruceDir = info.applicationInfo.sourceDir;
        install = info.firstInstallTime;
        update = info.lastUpdateTime;
        size = Utilty.getPackageSize(info);
        user = Utilty.isPackageForUserInstall(info.applicationInfo.flags);
        // User-installed packages skip both lookups, so enabled and disablable stay false for them
        // even when the app is enabled.
        if (!user) {
            enabled = info.applicationInfo.enabled;
            this.disablable = disablable.isDisablable(info.applicationInfo);
        }
        check = false;
    }

    public String getName(PackageManager packageManager){
        // The label is looked up once and cached in name; if the lookup yields null, the next call
        // tries again.
        if (name == null) {
            name =  Utilty.getPackageLabel(packageManager, pk);
        }
        return name;
    }

    private AppInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents(){
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags){
        out.writeString(pk);
        // name is still null here if getName was never called; a null string is written and read
        // back as null.
        out.writeString(name);
        out.writeString(ver);
        out.writeString(soruceDir);
        out.writeLong(size);
        out.writeLong(install);
        out.writeLong(update);
        out.writeInt(check ? 1 : 0);
        out.writeInt(user ? 1 : 0);
        out.writeInt(enabled ? 1 : 0);
        out.writeInt(disablable ? 1 : 0);
    }

    public void readFromParcel(Parcel in){
        pk = in.readString();
        name = in.readString();
        ver = in.readString();
        soruceDir = in.readString();
        size = in.readLong();
        install = in.readLong();
        update = in.readLong();
        check = in.readInt() > 0;
        user = in.readInt() > 0;
        enabled = in.readInt() > 0;
        disablable = in.readInt() > 0;
    }

    public static final Parcelable.Creator<AppInfo> CREATOR =
            new Parcelable.Creator<AppInfo>(){
                @Override
                public AppInfo createFromParcel(Parcel in) {
                    return new AppInfo(in);
                }

                @Override
                public AppInfo[] newArray(int size) {
                    return new AppInfo[size];
                }
            };
}
