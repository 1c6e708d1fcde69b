package asia.eldeto.appmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldeto.core.frame.view.AbsHomeFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android host does for the tests: installs packages (with real APK files as their
 * sources), gives the storage its size, starts HomeActivity and lets its background work finish.
 */
public final class Host {
    private Host() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a package whose source APK is a real file of `size` bytes. */
    public static PackageInfo install(String pk, String label, boolean system, boolean enabled, int size) throws Exception {
        File apk = new File(context().getFilesDir(), "apps/" + pk + ".apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[size]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pk;
        info.versionName = "1.0";
        info.firstInstallTime = System.currentTimeMillis();
        info.lastUpdateTime = info.firstInstallTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pk;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.enabled = enabled;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(context().getPackageManager()).installPackage(info);
        return info;
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The internal storage gets a size, so the header can show its share. */
    public static void storage() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024 * 1024, 512 * 1024, 512 * 1024);
    }

    /** Runs the main looper until the condition holds, giving background work time to finish. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    public static HomeActivity start() throws Exception {
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page(activity, 0) != null && page(activity, 0).getAdapter() != null
                        && page(activity, 0).getAdapter().getCount() > 0;
            }
        });
        return activity;
    }

    public static AbsHomeFragment<?> page(HomeActivity activity, int position) {
        return activity.getViewPagerAdapter().getItemAt(position);
    }

    /** Waits until the page shows `count` rows. */
    public static void waitRows(final HomeActivity activity, final int position, final int count) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AbsHomeFragment<?> page = page(activity, position);
                return page != null && page.getAdapter() != null && page.getAdapter().getCount() == count;
            }
        });
    }

    /** The first line of each row of the page, as the user sees it. */
    public static List<String> rows(HomeActivity activity, int position) {
        AbsHomeFragment<?> page = page(activity, position);
        ListView list = page.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            View row = page.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    public static String header(HomeActivity activity, int position) {
        View header = page(activity, position).getListView().findViewById(R.id.info);
        return ((TextView) header).getText().toString();
    }
}
