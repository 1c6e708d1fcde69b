/*
 * Robolectric tests of APK backup, in which HomeActivity asks for BackUpService and the test
 * builds and starts that service itself. The tests then check the notice on the home screen, the
 * copies in the backup folder and the failures dialog. runService keeps the controller in the
 * service field, and tearDown waits for the service to stop itself before destroying it. Tests
 * that call tearDown early set the field to null so the @After run skips it. Copies run in the
 * background, so each result is awaited by polling the notice text.
 */
package asia.eldeto.appmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import asia.eldeto.appmanager.core.GlobalState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Set by runService, and null when no service was started or a test has already torn it down.
     */
    private ServiceController<BackUpService> service;

    @Before
    public void setUp() throws Exception {
        Host.storage();
        Host.grantStorage();
    }

    /** The host destroys the service once it has stopped itself. */
    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // Polls until the service stops itself, up to idleUntil's time limit, and only then
            // destroys it.
            Host.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(service.get()).isStoppedBySelf();
                }
            });
            service.destroy();
        }
    }

    private static File backupOf(String pk) {
        // Expected backup name is package, underscore, versionName and .apk, for example
        // com.example.one_1.0.apk.
        return new File(GlobalState.getBackUpOutPath(Host.context()), pk + "_1.0.apk");
    }

    /** The host creates and starts the service that the activity asked for. */
    private void runService() {
        // The service only runs once the test takes the service intent the application was asked
        // to start and builds the service from it.
        runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private void runService(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(BackUpService.class, intent).create().startCommand(0, 1);
    }

    private static void waitNotice(final HomeActivity activity, final String text) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The notice has to read exactly text, for example "1 backed up".
                return text.equals(((TextView) activity.findViewById(R.id.notification_text)).getText().toString());
            }
        });
    }

    private static void checkAll(HomeActivity activity) {
        // One click on the select badge checks every row.
        android.support.v4.view.MenuItemCompat.getActionView(Host.menuItem(activity, R.id.menu_select)).performClick();
    }

    @Test
    public void backupActionCopiesTheApkIntoTheBackupFolder() throws Exception {
        // A 50000-byte source whose bytes come from the package hash, so the byte comparison
        // proves a real copy.
        PackageInfo one = Host.install("com.example.one", "One", false, true, 50000);
        HomeActivity activity = Host.start();
        Host.menu(activity, R.id.menu_sort_name);
        Host.waitRows(activity, 0, 2);

        // Long press: the action list; "Back up" is its second entry, then the confirmation.
        Host.tapRow(activity, 0, 1, true);
        Host.choose(Host.dialog(), 1);
        Host.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runService();
        waitNotice(activity, "1 backed up");

        // The copy must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(one.applicationInfo.sourceDir).toPath()),
                Files.readAllBytes(backupOf("com.example.one").toPath()));
    }

    @Test
    public void failuresShowAsAnAlertWhoseTapListsThem() throws Exception {
        Host.install("com.example.one", "One", false, true, 1000);
        PackageInfo broken = Host.install("com.example.broken", "Broken", false, true, 1000);
        File source = new File(broken.applicationInfo.sourceDir);
        source.delete();
        source.mkdirs(); // a folder cannot be read as a file
        PackageInfo missing = Host.install("com.example.missing", "Missing", false, true, 1000);
        // Missing's source is gone and Broken's is a folder, so these two fail while One is still
        // copied.
        new File(missing.applicationInfo.sourceDir).delete();
        HomeActivity activity = Host.start();
        Host.waitRows(activity, 0, 4);
        checkAll(activity);

        // Long-pressing the fab backs up the checked apps once the confirmation is accepted.
        activity.findViewById(R.id.fab).performLongClick();
        Host.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runService();
        waitNotice(activity, "2 failed");
        assertTrue(backupOf("com.example.one").exists());

        activity.findViewById(R.id.notification_frame).performClick();
        MaterialDialog failures = Host.dialog();
        assertEquals("Failed backups", failures.getTitleView().getText().toString());
        ListView list = failures.getListView();
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            failed.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        // Sorted so the check does not depend on the order in which failures are listed.
        Collections.sort(failed);
        assertEquals(Arrays.asList("Broken", "Missing"), failed);
    }

    @Test
    public void tapWhileRunningCancelsAndDropsThePartialCopy() throws Exception {
        PackageInfo big = Host.install("com.example.big", "Big", false, true, 10);
        try (RandomAccessFile file = new RandomAccessFile(big.applicationInfo.sourceDir, "rw")) {
            // At 400 MB the copy is still running when the tap arrives.
            file.setLength(400L * 1024 * 1024);
        }
        // With these flags the test presses no confirmation after choosing Back up.
        GlobalState.setBackupDialogShow(Host.context(), false, false);
        HomeActivity activity = Host.start();
        Host.menu(activity, R.id.menu_sort_name);
        Host.waitRows(activity, 0, 2);
        Host.tapRow(activity, 0, 1, true);
        Host.choose(Host.dialog(), 1);
        runService();

        // The tap cancels the running copy; tearDown then waits for the self-stop and destroys the
        // service, and the null stops @After from doing it again.
        activity.findViewById(R.id.notification_frame).performClick();
        tearDown();
        service = null;
        assertFalse(backupOf("com.example.big").exists());
    }

    @Test
    public void secondBackupWhileOneRunsIsMergedWithoutDuplicates() throws Exception {
        PackageInfo big = Host.install("com.example.big", "Big", false, true, 10);
        try (RandomAccessFile file = new RandomAccessFile(big.applicationInfo.sourceDir, "rw")) {
            // At 100 MB the first backup is still running when the second request arrives.
            file.setLength(100L * 1024 * 1024);
        }
        PackageInfo small = Host.install("com.example.small", "Small", false, true, 100);
        HomeActivity activity = Host.start();
        activity.onBackUpApps(new ArrayList<>(Arrays.asList("com.example.big")),
                new ArrayList<>(Arrays.asList(big.applicationInfo.sourceDir)));
        runService();

        // The second request repeats big, and the notice counts 2 rather than 3, so big is copied
        // only once.
        activity.onBackUpApps(new ArrayList<>(Arrays.asList("com.example.big", "com.example.small")),
                new ArrayList<>(Arrays.asList(big.applicationInfo.sourceDir, small.applicationInfo.sourceDir)));
        waitNotice(activity, "2 backed up");
        assertTrue(backupOf("com.example.big").exists());
        assertTrue(backupOf("com.example.small").exists());
    }

    @Test
    public void withoutTheHomeScreenTheNotificationReopensItWithTheFailures() throws Exception {
        Host.install("com.example.one", "One", false, true, 100);
        PackageInfo broken = Host.install("com.example.broken", "Broken", false, true, 100);
        new File(broken.applicationInfo.sourceDir).delete();
        new File(broken.applicationInfo.sourceDir).mkdirs();
        // With HomeActivity.starting false, the test expects the result in a system notification
        // rather than in the home screen notice.
        HomeActivity.starting = false;
        // The extras are parallel lists in matching order: source paths under "souces" and package
        // names under "pks".
        Intent start = new Intent(Host.context(), BackUpService.class)
                .putStringArrayListExtra("souces", new ArrayList<>(Arrays.asList(
                        new File(Host.context().getFilesDir(), "apps/com.example.one.apk").getPath(),
                        broken.applicationInfo.sourceDir)))
                .putStringArrayListExtra("pks", new ArrayList<>(Arrays.asList("com.example.one", "com.example.broken")));
        runService(start);
        // The service has to stop and be destroyed before the notification is read.
        tearDown();
        service = null;

        NotificationManager manager = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification result = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("1 failed", shadowOf(result).getContentText().toString());
        // The notification's PendingIntent opens HomeActivity, and starting the activity with that
        // intent shows the one failure.
        Intent reopen = shadowOf(result.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), reopen.getComponent().getClassName());

        Robolectric.buildActivity(HomeActivity.class, reopen).setup();
        Host.idle();
        MaterialDialog failures = Host.dialog();
        assertEquals("Failed backups", failures.getTitleView().getText().toString());
        assertEquals(1, failures.getListView().getAdapter().getCount());
    }
}
