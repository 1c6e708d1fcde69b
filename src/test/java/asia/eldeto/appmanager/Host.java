package asia.eldeto.appmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import asia.eldeto.appmanager.core.SAFManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.view.AbsHomeFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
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
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (pk.hashCode() + i);
        }
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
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

    /** The signature of the platform package, "android". */
    public static final Signature PLATFORM = new Signature("0102030405");

    /** Installs the platform package, "android", signed with PLATFORM. */
    public static void platform() throws Exception {
        try {
            context().getPackageManager().getPackageInfo("android", 0);
        } catch (PackageManager.NameNotFoundException e) {
            PackageInfo android = install("android", "Android System", true, true, 100);
            android.signatures = new Signature[]{PLATFORM};
            shadowOf(context().getPackageManager()).installPackage(android);
        }
    }

    /** An activity of the platform answers intents with this action (and data scheme). */
    public static void handles(String action, String scheme) throws Exception {
        handles(action, scheme, null);
    }

    public static void handles(String action, String scheme, String type) throws Exception {
        platform();
        ComponentName component = new ComponentName("android", "android." + action.replace('.', '_'));
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Packages an APK file with aapt, as a build does: its manifest names package, label and version. */
    public static File apk(File dest, String pk, String label, String version) throws Exception {
        dest.getParentFile().mkdirs();
        File dir = java.nio.file.Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        try (FileOutputStream out = new FileOutputStream(manifest)) {
            out.write(("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pk
                    + "\" android:versionCode=\"1\" android:versionName=\"" + version + "\">"
                    + "<application android:label=\"" + label + "\" /></manifest>").getBytes("UTF-8"));
        }
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dest.getPath())
                .inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        return dest;
    }

    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row of a dialog's list. */
    public static void choose(MaterialDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Chooses a menu item of the toolbar, as a tap on it does. */
    public static void menu(HomeActivity activity, int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    public static MenuItem menuItem(HomeActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Taps (or long-presses) row `index` of the page's list. */
    public static void tapRow(HomeActivity activity, int position, int index, boolean longPress) {
        ListView list = page(activity, position).getListView();
        int listPosition = index + list.getHeaderViewsCount();
        View row = list.getAdapter().getView(listPosition, null, list);
        if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, listPosition, listPosition);
        } else {
            list.performItemClick(row, listPosition, listPosition);
        }
        idle();
    }

    /** Switches the page set with the toolbar title's popup. */
    public static void navigate(HomeActivity activity, int navigation) {
        activity.findViewById(R.id.navigation_spinner_title).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(navigation);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The internal storage gets a size, so the header can show its share, and the external
     * storage holds the public folders, as on a device. Each test has storage folders of its own,
     * so what the process kept of the last test's folders is dropped: the FileProvider's roots and
     * SAFManager's folder access.
     */
    public static void storage() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1024 * 1024, 512 * 1024, 512 * 1024);
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        SAFManager.getInstance().resetAccessPermission(context(), 0);
    }

    /** Runs the main looper until the condition holds, giving background work time to finish. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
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
