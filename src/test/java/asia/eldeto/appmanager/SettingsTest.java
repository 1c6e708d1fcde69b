/*
 * Robolectric tests that drive HomeActivity and HelpActivity through their option menus and
 * dialogs, then check the values stored in GlobalState, the rows shown on the pages and the
 * intents started. Most tests grant storage, install packages or register intent handlers through
 * Host, and only then start the activity, so the activity sees that setup from its first frame. A
 * test then opens a menu item, takes the custom view of the latest dialog from Host.dialog(),
 * clicks views inside it and asserts. The two permission tests build HomeActivity directly without
 * granting storage, so the app's own permission dialog appears at start.
 */
package asia.eldeto.appmanager;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.view.AbsHomeFragment;
import com.idunnololz.widgets.AnimatedExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import asia.eldeto.appmanager.core.GlobalState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any Host.grantStorage or Host.install call in the test
        // body.
        Host.storage();
    }

    /**
     * Asks the page's adapter for the row at index with a null convert view, so the row is built
     * from the adapter's data and the current settings rather than taken from the list on screen;
     * id must name a TextView or the cast fails.
     */
    private static TextView rowView(AbsHomeFragment<?> page, int index, int id) {
        return (TextView) page.getAdapter().getView(index, null, page.getListView()).findViewById(id);
    }

    @Test
    public void viewSettingsApplyToEveryPageAtOnce() throws Exception {
        Host.grantStorage();
        Host.install("com.example.sys.clock", "Clock", true, true, 100);
        Host.install("com.example.sys.radio", "Radio", true, false, 100);
        HomeActivity activity = Host.start();
        Host.navigate(activity, 1);
        // Both pages are first waited on until each holds one row, so the settings changes below
        // act on rows that are already loaded.
        Host.waitRows(activity, 0, 1);
        Host.waitRows(activity, 1, 1);

        Host.menu(activity, R.id.menu_view_settings);
        View settings = Host.dialog().getCustomView();
        // One click on the package-name toggle stores true and must show the package name in the
        // text3 view of the first row on both pages at once.
        settings.findViewById(R.id.view_setting_package_show).performClick();
        assertTrue(GlobalState.getPackageNameShow(activity));
        for (int page = 0; page < 2; page++) {
            TextView pk = rowView(Host.page(activity, page), 0, R.id.text3);
            assertEquals(View.VISIBLE, pk.getVisibility());
            assertTrue(pk.getText().toString().startsWith("com.example.sys."));
        }

        SeekBar seek = (SeekBar) settings.findViewById(R.id.view_setting_text_size_seek);
        seek.setProgress(10);
        assertEquals("150%", ((TextView) settings.findViewById(R.id.view_setting_text_size_progress)).getText().toString());
        // setProgress only moves the bar and updates the percent label, here to 150% for progress
        // 10; the scale is stored when the touch stops, so the listener's onStopTrackingTouch is
        // called by hand.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(1.5f, GlobalState.getBaseTextScale(activity), 0.001f);
        // The 16sp base size in pixels for this display; row titles and the list header must both
        // come out 1.5 times this, for instance 16 * 1.5 = 24 where one sp is one pixel.
        float normal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, activity.getResources().getDisplayMetrics());
        for (int page = 0; page < 2; page++) {
            assertEquals(normal * 1.5f, rowView(Host.page(activity, page), 0, android.R.id.text1).getTextSize(), 0.01f);
            TextView header = (TextView) Host.page(activity, page).getListView().findViewById(R.id.info);
            assertEquals(normal * 1.5f, header.getTextSize(), 0.01f);
        }
    }

    @Test
    public void backupSettingsStoreConfirmationsAndChooseTheFolder() throws Exception {
        Host.grantStorage();
        HomeActivity activity = Host.start();
        Host.navigate(activity, 2);
        // The backup folder as it stands before any change; later checks compare against it and
        // expect the chooser to create it.
        String folder = GlobalState.getBackUpOutPath(activity);

        Host.menu(activity, R.id.menu_backup_settings);
        View settings = Host.dialog().getCustomView();
        CheckedTextView single = (CheckedTextView) settings.findViewById(R.id.backup_setting_conf_single);
        assertTrue(single.isChecked());
        // The false argument reads the setting behind this checkbox, which the click turns off,
        // while the true argument reads one that stays on.
        single.performClick();
        assertFalse(GlobalState.getBackupDialogShow(activity, false));
        assertTrue(GlobalState.getBackupDialogShow(activity, true));

        // "Change folder" opens the chooser at the backup folder, which it makes first; ".." goes
        // up, and closing it reopens the settings with the folder unchanged.
        settings.findViewById(R.id.backup_setting_change_path).performClick();
        // Host.idle() runs after each click that opens or closes a dialog, before the next dialog
        // is read.
        Host.idle();
        assertTrue(new File(folder).isDirectory());
        MaterialDialog chooser = Host.dialog();
        assertEquals(folder, chooser.getTitleView().getText().toString());
        Host.choose(chooser, 0);
        assertEquals(new File(folder).getParent(), chooser.getTitleView().getText().toString());
        chooser.getActionButton(DialogAction.NEGATIVE).performClick();
        Host.idle();
        assertNotNull(Host.dialog().getCustomView().findViewById(R.id.backup_setting_conf_single));
        assertEquals(folder, GlobalState.getBackUpOutPath(activity));

        // Choosing a folder stores it; the settings reopen with it and the APK page follows.
        File sub = new File(folder, "sub");
        // The subfolder is made before the chooser opens, so it is listed as entry 1, right after
        // "..".
        sub.mkdirs();
        Host.dialog().getCustomView().findViewById(R.id.backup_setting_change_path).performClick();
        Host.idle();
        chooser = Host.dialog();
        Host.choose(chooser, 1);
        assertEquals(sub.getAbsolutePath(), chooser.getTitleView().getText().toString());
        // The APK goes into the subfolder before the folder is confirmed; the page's reload after
        // the change must then list it as "label : version".
        File apk = Host.apk(new File(sub, "x.apk"), "com.example.x", "X", "1.0");
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertEquals(sub.getAbsolutePath(), GlobalState.getBackUpOutPath(activity));
        TextView summary = (TextView) Host.dialog().getCustomView().findViewById(R.id.backup_setting_change_path_summary);
        assertEquals("Now: " + sub.getAbsolutePath(), summary.getText().toString());
        Host.waitRows(activity, 0, 1);
        assertEquals("X : 1.0", Host.rows(activity, 0).get(0));
        assertTrue(apk.exists());

        // "Default folder" goes back to Downloads/eldeto.appmanager.
        Host.dialog().getCustomView().findViewById(R.id.backup_setting_change_default).performClick();
        // Resetting to the default stores Downloads/eldeto.appmanager; the same summary view must
        // then read the starting folder, so that starting folder was this default.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "eldeto.appmanager").getAbsolutePath(), GlobalState.getBackUpOutPath(activity));
        assertEquals("Now: " + folder, summary.getText().toString());
    }

    @Test
    public void infoDialogContactsWithTheVersionAndOpensPlay() throws Exception {
        Host.grantStorage();
        // A handler for market links is registered before start so the Play button has an activity
        // to open.
        Host.handles(Intent.ACTION_VIEW, "market");
        HomeActivity activity = Host.start();
        Host.menu(activity, R.id.menu_info);
        View info = Host.dialog().getCustomView();
        assertEquals(activity.getString(R.string.info_message),
                ((TextView) info.findViewById(R.id.info_message)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.info_ad).getVisibility());

        assertEquals("Contact", ((TextView) info.findViewById(R.id.info_contact)).getText().toString());
        info.findViewById(R.id.info_contact).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail body carries the app version after the "Contact" label.
        assertEquals("Contact (version 1.0)", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The info dialog is opened again and read fresh for the Play click.
        Host.menu(activity, R.id.menu_info);
        Host.dialog().getCustomView().findViewById(R.id.info_play).performClick();
        assertEquals(Uri.parse("market://details?id=asia.eldeto.appmanager"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void helpListsTopicsThatExpandToTheirText() throws Exception {
        Host.grantStorage();
        HomeActivity home = Host.start();
        Host.menu(home, R.id.menu_help);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        AnimatedExpandableListView list = (AnimatedExpandableListView) activity.findViewById(R.id.help_list);
        // Five topics; all start collapsed, so list position 4 is the header of the last group.
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        list.performItemClick(null, 4, 4);
        Host.idle();
        assertTrue(list.isGroupExpanded(4));
        String text = list.getExpandableListAdapter().getChild(4, 0).toString();
        assertEquals("Backups are saved to " + GlobalState.getBackUpOutPath(activity), text);
        // The header stays at position 4 because the expanded group's children come after it, so
        // the same click collapses it again.
        list.performItemClick(null, 4, 4);
        assertFalse(list.isGroupExpanded(4));

        // The home button in the action bar finishes the help screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usageAndSecurityItemsOpenTheirScreensWhereTheSystemHasThem() throws Exception {
        Host.grantStorage();
        HomeActivity bare = Host.start();
        Host.navigate(bare, 2);
        // With no package handling data usage, battery usage or security settings, the three items
        // are absent from the menu.
        assertNull(Host.menuItem(bare, R.id.menu_netwark_usage));
        assertNull(Host.menuItem(bare, R.id.menu_battery_usage));
        assertNull(Host.menuItem(bare, R.id.menu_security));

        Host.install("com.android.settings", "Settings", true, true, 100);
        // Data usage is reached through an explicit component of the settings package, which needs
        // an activity with a MAIN/DEFAULT filter, while the other two are reached by actions.
        ComponentName dataUsage = new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        shadowOf(Host.context().getPackageManager()).addActivityIfNotPresent(dataUsage);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.context().getPackageManager()).addIntentFilterForActivity(dataUsage, main);
        Host.handles(Intent.ACTION_POWER_USAGE_SUMMARY, null);
        Host.handles(Settings.ACTION_SECURITY_SETTINGS, null);
        // A newly started activity is checked, one started after the handlers exist.
        HomeActivity activity = Host.start();
        Host.navigate(activity, 2);
        Host.menu(activity, R.id.menu_netwark_usage);
        assertEquals(dataUsage, shadowOf(activity).getNextStartedActivity().getComponent());
        Host.menu(activity, R.id.menu_battery_usage);
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(activity).getNextStartedActivity().getAction());
        Host.menu(activity, R.id.menu_security);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void storagePermissionIsAskedAtStartAndItsGrantReloadsTheApkPage() throws Exception {
        // Built without Host.grantStorage, so the app shows its permission dialog at start.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        MaterialDialog ask = Host.dialog();
        assertEquals(activity.getString(R.string.permission_dialog_title), ask.getTitleView().getText().toString());

        Host.navigate(activity, 2);
        // The APK page starts empty; the file is then written straight into Downloads before any
        // grant.
        Host.waitRows(activity, 0, 0);
        Host.apk(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "new.apk"),
                "com.example.new", "New", "1.0");

        ask.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        Host.grantStorage();
        // Robolectric records the request but never answers it, so the grant is delivered by hand
        // after the permission is granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Storage access allowed", ShadowToast.getTextOfLatestToast());
        Host.waitRows(activity, 0, 1);
        // The grant must reload the APK page so the file written earlier now shows.
        assertEquals("New : 1.0", Host.rows(activity, 0).get(0));
    }

    @Test
    public void dontAskStopsThePermissionDialog() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The negative button ("don't ask") stores false for the permission prompt.
        Host.dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(GlobalState.getPermissionTempShow(Host.context()));

        // Counting shown dialogs before and after a second start proves the second activity opens
        // no prompt.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
