/*
 * Static accessors for this app's settings in the default SharedPreferences: backup folder, list
 * text scale, package-name display, backup dialog flags and the permission dialog flag, plus a
 * storage permission check. Each setter ignores a null context and writes with apply. Each getter
 * returns a fixed default when the context is null or the key is missing. The backup folder falls
 * back to getDefaultBackUpOutPath whenever no path is stored.
 */
package asia.eldeto.appmanager.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

public class GlobalState {
    /**
     * Returns the same value as getMyBackupPath.
     */
    public static String getBackUpOutPath(Context context){
        return getMyBackupPath(context);
    }

    public static void setMyBackupPath(Context context, String filePath){
        // A null path is ignored rather than stored, so returning to the default goes through
        // resetMyBackupPath.
        if(context != null && filePath != null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putString("BACKUP_PATH_KEY", filePath);
            e.apply();
        }
    }

    /**
     * Removes the stored path so getMyBackupPath falls back to the default. Returns true only when
     * the removed value differed from that default; with no stored key, old equals the default and
     * the result is false, as it is for a null context.
     */
    public static boolean resetMyBackupPath(Context context){
        boolean changed = false;
        if(context != null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String def = getDefaultBackUpOutPath();
            String old  = sp.getString("BACKUP_PATH_KEY", getDefaultBackUpOutPath());

            SharedPreferences.Editor e = sp.edit();
            e.remove("BACKUP_PATH_KEY");
            e.apply();

            if(!def.equals(old))changed = true;
        }
        return changed;
    }

    public static String getMyBackupPath(Context context){
        String out;
        if(context == null){
         out = getDefaultBackUpOutPath();
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            out  = sp.getString("BACKUP_PATH_KEY", getDefaultBackUpOutPath());
        }
        return out;
    }

    /**
     * Computed on each call. The result is the public Downloads directory plus
     * "/eldeto.appmanager", for example ".../Download/eldeto.appmanager".
     */
    public static String getDefaultBackUpOutPath(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/eldeto.appmanager";
    }

    public static void setBaseTextScale(Context context, float scale){
        if(context != null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putFloat("BASE_LIST_TEXTSIZE_SCALE_KEY", scale);
            e.apply();
        }
    }
    /**
     * Defaults to 1, so text keeps its dimension size until a scale is saved.
     */
    public static float getBaseTextScale(Context context){
        if(context == null){
            return 1;
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            return sp.getFloat("BASE_LIST_TEXTSIZE_SCALE_KEY", 1);
        }
    }

    public static void setPackageNameShow(Context context, boolean enable){
        if(context != null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("PACKAGE_NAME_SHOW_KEY", enable);
            e.apply();
        }
    }

    /**
     * False for a null context or when the flag was never set.
     */
    public static boolean getPackageNameShow(Context context){
        return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PACKAGE_NAME_SHOW_KEY", false);
    }

    /**
     * singleOrMulti true selects the multiple-backup key and false the single-backup key; the
     * getter uses the same mapping.
     */
    public static void setBackupDialogShow(Context context, boolean enable, boolean singleOrMulti){
        if(context != null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(singleOrMulti ? "BACKUP_DIALOG_MULTIPLE_KEY" : "BACKUP_DIALOG_SINGLE_KEY", enable);
            e.apply();
        }
    }

    /**
     * Defaults to true, so the dialog shows until it is turned off, but a null context gives
     * false.
     */
    public static boolean getBackupDialogShow(Context context, boolean singleOrMulti){
        return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(singleOrMulti ? "BACKUP_DIALOG_MULTIPLE_KEY" : "BACKUP_DIALOG_SINGLE_KEY", true);
    }

    public static void setPermissionTempShow(Context context, boolean enable){
        if(context != null){
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("PERMISSION_TEMP_SHOW_KEY", enable);
            e.apply();
        }
    }

    /**
     * Defaults to true; BaseHomeActivity reads it together with isStorageAllowed when deciding
     * whether to show the permission dialog at start.
     */
    public static boolean getPermissionTempShow(Context context){
        return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PERMISSION_TEMP_SHOW_KEY", true);
    }

    /**
     * Below API 23 the result is always true, because runtime permissions start at that level.
     * From 23 on it is true only when WRITE_EXTERNAL_STORAGE is granted, and any exception from
     * the check counts as not granted.
     */
    public static boolean isStorageAllowed(Context context) {
        //Getting the permission status
        boolean out = true;
        //If permission is not granted returning false
        //If permission is granted returning true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (result != PackageManager.PERMISSION_GRANTED) {
                out = false;
                }
            } catch (Exception e){
                e.printStackTrace();
                out = false;
            }
        }

        return out;
    }
}
