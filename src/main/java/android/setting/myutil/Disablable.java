package android.setting.myutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Tells whether a system app may be disabled: the platform package itself and packages signed
 * with the platform's certificate may not; every other system app may.
 */
public class Disablable {
    private static Disablable instance;
    private final Context mContext;

    private Disablable(Context context) {
        mContext = context;
    }

    public static synchronized Disablable getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.mContext != app) {
            instance = new Disablable(app);
        }
        return instance;
    }

    public boolean isDisablable(ApplicationInfo info) {
        return !"android".equals(info.packageName) && mContext.getPackageManager()
                .checkSignatures("android", info.packageName) != PackageManager.SIGNATURE_MATCH;
    }
}
