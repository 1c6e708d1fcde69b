/*
 * Robolectric tests that drive HomeActivity as a user would and check what reaches the host: the
 * intents it starts, the broadcasts it sends and the rows each page lists. The tests act through
 * the toolbar title popup, menu items, list rows, the select badge and the floating action button.
 * setUp runs before each test and makes the platform package answer the uninstall and app-details
 * intents, so those intents resolve. Pages fill in the background, so a test waits through
 * Host.start or Host.waitRows before it reads rows. Rows read "label : version", and Host.install
 * always sets the version to 1.0.
 */
package asia.eldeto.appmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldeto.core.frame.view.AbsHomeFragment;
import com.melnykov.fab.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPagesTest {

    /**
     * The app's own package, which counts as a user app; the batch uninstall expects it last.
     */
    private static final String SELF = "asia.eldeto.appmanager";

    @Before
    public void setUp() throws Exception {
        Host.storage();
        Host.grantStorage();
        // A platform activity with a package-scheme filter for each action gives the delete and
        // details intents somewhere to resolve when a test taps a row or the fab.
        Host.handles(Intent.ACTION_DELETE, "package");
        Host.handles(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
    }

    /**
     * Gives the resource id the fab's current drawable was created from, so a test can tell which
     * icon the page set shows.
     */
    private static int fabIcon(HomeActivity activity) {
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        return shadowOf(fab.getDrawable()).getCreatedFromResId();
    }

    /**
     * Removes and returns the oldest intent the activity started with startActivity that no test
     * has read yet, or null when none is left.
     */
    private static Intent nextStarted(HomeActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Adds the platform package plus three system apps: Core, signed with the platform signature,
     * Clock enabled and Radio disabled.
     */
    private static void installSystemApps() throws Exception {
        Host.platform();
        PackageInfo core = Host.install("com.example.sys.core", "Core", true, true, 100);
        core.signatures = new Signature[]{Host.PLATFORM};
        // Core is installed a second time so the package manager holds the info that now carries
        // the platform signature.
        shadowOf(Host.context().getPackageManager()).installPackage(core);
        Host.install("com.example.sys.clock", "Clock", true, true, 100);
        Host.install("com.example.sys.radio", "Radio", true, false, 100);
    }

    @Test
    public void titlePopupSwitchesPagesAndFabIcon() throws Exception {
        HomeActivity activity = Host.start();
        // Navigation index 0 is the user apps set, whose fab deletes.
        assertEquals(R.drawable.ic_delete_white_24dp, fabIcon(activity));

        // Index 1 is the system apps set; it has two tabs, and its fab searches instead of
        // deleting.
        Host.navigate(activity, 1);
        TextView title = (TextView) activity.findViewById(R.id.navigation_spinner_title);
        assertEquals("System apps", title.getText().toString());
        assertEquals(2, activity.getViewPagerAdapter().getCount());
        assertEquals("Enabled", activity.getViewPagerAdapter().getPageTitle(0));
        assertEquals("Disabled", activity.getViewPagerAdapter().getPageTitle(1));
        assertEquals(R.drawable.ic_search_white_24dp, fabIcon(activity));

        // Index 2 is the APK files set, a single ApkFragment page whose fab deletes again.
        Host.navigate(activity, 2);
        assertEquals("APK files", title.getText().toString());
        assertTrue(Host.page(activity, 0) instanceof ApkFragment);
        assertEquals(R.drawable.ic_delete_white_24dp, fabIcon(activity));
    }

    @Test
    public void systemTabsListEnabledDisablableAndDisabledApps() throws Exception {
        installSystemApps();
        HomeActivity activity = Host.start();
        Host.navigate(activity, 1);
        // Enabled lists only Clock by default, since Core is platform-signed and Radio is
        // disabled; Disabled lists only Radio.
        Host.waitRows(activity, 0, 1);
        assertEquals(Arrays.asList("Clock : 1.0"), Host.rows(activity, 0));
        Host.waitRows(activity, 1, 1);
        assertEquals(Arrays.asList("Radio : 1.0"), Host.rows(activity, 1));

        // The filter also lists what cannot be disabled: the platform and what it signed.
        Host.menu(activity, R.id.menu_enable_filter);
        // With the filter on, Enabled shows three rows: Clock plus the two platform-signed
        // packages.
        Host.waitRows(activity, 0, 3);
        assertTrue(Host.rows(activity, 0).containsAll(Arrays.asList("Clock : 1.0", "Core : 1.0", "Android System : 1.0")));
        AbsHomeFragment<?> enabled = Host.page(activity, 0);
        for (int i = 0; i < enabled.getAdapter().getCount(); i++) {
            View row = enabled.getAdapter().getView(i, null, enabled.getListView());
            String label = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            // Every row except Clock's shows the not-disablable marker; the label doubles as the
            // assertion message, so a failure names its row.
            assertEquals(label, label.startsWith("Clock") ? View.GONE : View.VISIBLE,
                    row.findViewById(R.id.not_diable_flg).getVisibility());
        }
        // Once the filter is on, the menu offers menu_sort_nofilter.
        assertNotNull(Host.menuItem(activity, R.id.menu_sort_nofilter));
    }

    @Test
    public void tapAndLongPressRunTheChosenActions() throws Exception {
        Host.install("com.example.one", "One", false, true, 100);
        HomeActivity activity = Host.start();
        Host.menu(activity, R.id.menu_sort_name);
        // Two rows: One and the app itself, labelled "App Manager", which sorts first by name, so
        // One is row 1.
        Host.waitRows(activity, 0, 2);
        assertEquals("One : 1.0", Host.rows(activity, 0).get(1));

        // A tap uninstalls by default.
        Host.tapRow(activity, 0, 1, false);
        Intent uninstall = nextStarted(activity);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The package travels as the scheme-specific part of a package: URI.
        assertEquals("com.example.one", uninstall.getData().getSchemeSpecificPart());

        // A long press opens the action list; its first entry here is the details screen.
        Host.tapRow(activity, 0, 1, true);
        Host.choose(Host.dialog(), 0);
        Intent details = nextStarted(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("com.example.one", details.getData().getSchemeSpecificPart());

        // Choosing "Details" for a tap stores it for this page and the next tap runs it.
        Host.menu(activity, R.id.menu_action_click_item);
        // Entry 3 of the tap-action list is the details screen; its index is stored under
        // USER_ITEM_ACTION_TYPE_KEY in the default shared preferences.
        Host.choose(Host.dialog(), 3);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("USER_ITEM_ACTION_TYPE_KEY", -1));
        // The same kind of tap now opens details instead of uninstalling.
        Host.tapRow(activity, 0, 1, false);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(activity).getAction());
    }

    @Test
    public void sortsReorderRowsAndAreRemembered() throws Exception {
        // The sizes give a size order (Bravo, Alpha, Charlie, largest first) that differs from the
        // name order, so each sort shows in the rows.
        Host.install("com.example.b", "Bravo", false, true, 300000);
        Host.install("com.example.c", "Charlie", false, true, 100);
        Host.install("com.example.a", "Alpha", false, true, 200000);
        HomeActivity activity = Host.start();
        // Four rows: the three installed apps plus this app.
        Host.waitRows(activity, 0, 4);

        Host.menu(activity, R.id.menu_sort_size);
        List<String> bySize = Host.rows(activity, 0);
        // The app's own APK size is not fixed here, so only the relative order of the three
        // installed apps is checked.
        assertTrue(bySize.indexOf("Bravo : 1.0") < bySize.indexOf("Alpha : 1.0"));
        assertTrue(bySize.indexOf("Alpha : 1.0") < bySize.indexOf("Charlie : 1.0"));
        Host.menu(activity, R.id.menu_sort_name);
        assertEquals(Arrays.asList("Alpha : 1.0", "App Manager : 1.0", "Bravo : 1.0", "Charlie : 1.0"),
                Host.rows(activity, 0));
        assertTrue(Host.menuItem(activity, R.id.menu_sort_name).isChecked());
        // After menu_sort_up the name order runs backwards and Charlie leads.
        Host.menu(activity, R.id.menu_sort_up);
        assertEquals("Charlie : 1.0", Host.rows(activity, 0).get(0));

        // The second activity gets no menu calls yet shows the same order, so the sort choice
        // outlives the first activity.
        HomeActivity again = Host.start();
        Host.waitRows(again, 0, 4);
        assertEquals("Charlie : 1.0", Host.rows(again, 0).get(0));
    }

    @Test
    public void badgeChecksAndClearsAllAndTheFabFollows() throws Exception {
        Host.install("com.example.one", "One", false, true, 100);
        HomeActivity activity = Host.start();
        Host.waitRows(activity, 0, 2);
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
        // The select item's action view is the badge, and its text counts the checked rows.
        View badge = MenuItemCompat.getActionView(Host.menuItem(activity, R.id.menu_select));
        TextView count = (TextView) badge.findViewById(R.id.menu_badge_text);

        // The first click checks both rows, One and the app itself, so the count reads 2 and the
        // fab shows.
        badge.performClick();
        assertEquals("2", count.getText().toString());
        assertTrue(fab.isVisible());

        // A second click clears all checks, which hides both the count and the fab.
        badge.performClick();
        assertEquals(View.GONE, count.getVisibility());
        assertFalse(fab.isVisible());

        // The row's checkbox checks one.
        ListView list = Host.page(activity, 0).getListView();
        // A fresh row view from the list's adapter; clicking its checkbox checks exactly one row.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.check).performClick();
        assertEquals("1", count.getText().toString());
        assertTrue(fab.isVisible());
    }

    @Test
    public void userFabUninstallsTheCheckedAppsOneByOneThisAppLast() throws Exception {
        Host.install("com.example.one", "One", false, true, 100);
        Host.install("com.example.two", "Two", false, true, 100);
        HomeActivity activity = Host.start();
        Host.waitRows(activity, 0, 3);
        // By name the app itself ("App Manager") would come first, yet the expected uninstall
        // order puts it last.
        Host.menu(activity, R.id.menu_sort_name);
        MenuItemCompat.getActionView(Host.menuItem(activity, R.id.menu_select)).performClick();

        // The user-page fab uninstalls the checked apps one at a time, each started for a result.
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity shadow = shadowOf(activity);
        String[] expected = {"com.example.one", "com.example.two", SELF};
        for (String pk : expected) {
            ShadowActivity.IntentForResult uninstall = shadow.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
            assertEquals(pk, uninstall.intent.getData().getSchemeSpecificPart());
            // Returning RESULT_OK and idling is what lets the activity start the next uninstall;
            // without it the loop would find no further intent.
            shadow.receiveResult(uninstall.intent, Activity.RESULT_OK, null);
            Host.idle();
        }
        // After the three uninstalls nothing else was started.
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void systemFabOpensTheDetailsOfEachCheckedApp() throws Exception {
        installSystemApps();
        HomeActivity activity = Host.start();
        Host.navigate(activity, 1);
        // The filter lists all three enabled system packages: Clock, Core and the platform.
        Host.menu(activity, R.id.menu_enable_filter);
        Host.waitRows(activity, 0, 3);
        MenuItemCompat.getActionView(Host.menuItem(activity, R.id.menu_select)).performClick();

        // On the system page the fab opens the details of each checked app, again one per returned
        // result.
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 3; i++) {
            ShadowActivity.IntentForResult details = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
            shadow.receiveResult(details.intent, Activity.RESULT_OK, null);
            Host.idle();
        }
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void packageBroadcastsAddRemoveAndMoveApps() throws Exception {
        Host.install("com.example.one", "One", false, true, 100);
        HomeActivity activity = Host.start();
        Host.waitRows(activity, 0, 2);

        // The package is installed before the broadcast, so the reload the broadcast triggers
        // finds it and adds a row.
        Host.install("com.example.new", "New", false, true, 100);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        Host.waitRows(activity, 0, 3);
        assertTrue(Host.rows(activity, 0).contains("New : 1.0"));

        // Removal keeps the same order: delete from the package manager first, then broadcast.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.one");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.one")));
        Host.waitRows(activity, 0, 2);
        assertFalse(Host.rows(activity, 0).contains("One : 1.0"));

        installSystemApps();
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.sys.clock")));
        // Idling lets the add broadcast take effect before switching to the system apps set.
        Host.idle();
        Host.navigate(activity, 1);
        Host.waitRows(activity, 0, 1);
        // Clock is reinstalled as disabled; PACKAGE_CHANGED moves it from the Enabled tab, now 0
        // rows, to Disabled.
        Host.install("com.example.sys.clock", "Clock", true, false, 100);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.sys.clock")));
        Host.waitRows(activity, 0, 0);
        Host.waitRows(activity, 1, 1);
        assertEquals(Arrays.asList("Clock : 1.0"), Host.rows(activity, 1));
    }

    @Test
    public void shortcutMenuAndActionBroadcastHomeScreenShortcuts() throws Exception {
        HomeActivity activity = Host.start();
        // A shortcut takes three steps: pick a shortcut creator, run it for a result, then
        // broadcast the shortcut it returns.
        Host.menu(activity, R.id.menu_shortcut_create);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());

        Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("com.example.host", "com.example.host.Creator");
        // The picked creator comes back as the result data, and the activity then starts that
        // component for a result.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, creator);
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals("com.example.host.Creator", create.intent.getComponent().getClassName());

        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"));
        Intent made = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Example")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The creator's result holds the name, target intent and icon that the install-shortcut
        // broadcast has to carry.
        shadow.receiveResult(create.intent, Activity.RESULT_OK, made);
        Host.idle();
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The most recent broadcast is the shortcut.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Example", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(target, shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));

        // The shortcut action (8) makes one for a launchable app, with its icon: the host's default,
        // adaptive one.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.example.one", "com.example.one.Main");
        // A shortcut needs a launchable app, so One gets a MAIN/LAUNCHER activity besides being
        // installed.
        Host.install("com.example.one", "One", false, true, 100);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launch.getComponent());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launch.getComponent(), launcher);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.one")));
        Host.waitRows(activity, 0, 2);
        Host.menu(activity, R.id.menu_sort_name);
        // The action is written straight to preferences, so a second activity is started to read
        // it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("USER_ITEM_ACTION_TYPE_KEY", 8).commit();
        HomeActivity second = Host.start();
        Host.waitRows(second, 0, 2);
        // The name sort from the first activity still applies, so row 1 is One.
        Host.tapRow(second, 0, 1, false);
        broadcasts = shadowOf(second.getApplication()).getBroadcastIntents();
        shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("One", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("com.example.one",
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getPackageName());
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
    }
}
