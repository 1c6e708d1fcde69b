/*
 * Robolectric tests of the APK page, page 0 of the pager after navigating with id 2. setUp writes
 * three files with modified times that put them newest first: a readable archive in Downloads, one
 * in the backup folder, and a file of plain text. Each test opens the page through Host and checks
 * its rows, header, started intents, toasts and kept settings. The last two tests drive the pick
 * of a backup folder on removable storage through a documents tree.
 */
package asia.eldeto.appmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import asia.eldeto.appmanager.core.GlobalState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkPageTest {

    private File game;
    private File tool;
    private File broken;

    @Before
    public void setUp() throws Exception {
        // Storage and access to it are set up before any file is written under it.
        Host.storage();
        Host.grantStorage();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        game = Host.apk(new File(downloads, "game.apk"), "com.example.game", "Game", "3.0");
        // Times are in milliseconds: game 3000000000, tool 2000000000 and broken 1000000000, so
        // game is the newest.
        game.setLastModified(3000000000L);
        tool = Host.apk(new File(GlobalState.getBackUpOutPath(Host.context()), "com.example.tool_2.0.apk"),
                "com.example.tool", "Tool", "2.0");
        tool.setLastModified(2000000000L);
        broken = new File(downloads, "broken.apk");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // These bytes are not an archive, so the page can't read a label or version and shows
            // "Unreadable file".
            out.write("not an archive".getBytes("UTF-8"));
        }
        broken.setLastModified(1000000000L);
    }

    private static HomeActivity openApkPage(int rows) throws Exception {
        HomeActivity activity = Host.start();
        Host.navigate(activity, 2);
        // Waits until the page holds the expected count, so the asserts don't run before the rows
        // arrive.
        Host.waitRows(activity, 0, rows);
        return activity;
    }

    /** The backup folder is "card" on removable storage. */
    private static File removableBackupFolder() {
        File card = new File(Environment.getExternalStorageDirectory(), "card");
        card.mkdirs();
        // Marking the folder removable makes the page ask for tree access when it opens, as the
        // tests below check.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        GlobalState.setMyBackupPath(Host.context(), card.getAbsolutePath());
        return card;
    }

    private static Intent nextStarted(HomeActivity activity) {
        // Takes the next started intent off Robolectric's queue, or null when none is left; each
        // call consumes one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsTheApksOfDownloadsAndTheBackupFolder() throws Exception {
        // extra.apk lies outside Downloads and the backup folder, so it shows only after the
        // filter is switched to all.
        Host.apk(new File(Environment.getExternalStorageDirectory(), "Other/extra.apk"), "com.example.extra", "Extra", "1.0")
                .setLastModified(500000000L);
        HomeActivity activity = openApkPage(3);
        assertEquals(Arrays.asList("Game : 3.0", "Tool : 2.0", "Unreadable file"), Host.rows(activity, 0));
        // Row 2 is the unreadable file; its second text line still gives its path.
        View row = Host.page(activity, 0).getAdapter().getView(2, null, Host.page(activity, 0).getListView());
        assertEquals("path : " + broken.getAbsolutePath(),
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertTrue(Host.header(activity, 0), Host.header(activity, 0).startsWith("3 files"));

        // "Show all" adds the rest of the external storage.
        Host.menu(activity, R.id.menu_apk_filter);
        Host.waitRows(activity, 0, 4);
        assertEquals("Extra : 1.0", Host.rows(activity, 0).get(2));
    }

    @Test
    public void tapInstallsThroughTheFileProvider() throws Exception {
        HomeActivity activity = openApkPage(3);
        Host.tapRow(activity, 0, 0, false);
        Intent install = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file under external storage is offered as a content Uri whose path follows
        // "external", with read permission granted to the app that opens it.
        assertEquals("content://asia.eldeto.appmanager/external/Download/game.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With the file gone, a second tap starts nothing and shows a toast instead.
        game.delete();
        Host.tapRow(activity, 0, 0, false);
        assertNull(nextStarted(activity));
        assertEquals("The file was not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOffersPlayShareAndDelete() throws Exception {
        // Set up so the page finds an app for viewing http links and for sharing several files of
        // any type.
        Host.handles(Intent.ACTION_VIEW, "http");
        Host.handles(Intent.ACTION_SEND_MULTIPLE, null, "*/*");
        HomeActivity activity = openApkPage(3);

        // Play, in the browser.
        Host.tapRow(activity, 0, 0, true);
        // Item 1 of the long-press menu opens a second dialog, and item 1 of that dialog opens the
        // Play page in the browser.
        Host.choose(Host.dialog(), 1);
        Host.choose(Host.dialog(), 1);
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.example.game"),
                nextStarted(activity).getData());

        // Share.
        Host.tapRow(activity, 0, 0, true);
        Host.choose(Host.dialog(), 2);
        Intent share = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Share sends the one file as a list of content Uris, in the same form as the install
        // intent's Uri.
        assertEquals(Arrays.asList(Uri.parse("content://asia.eldeto.appmanager/external/Download/game.apk")), streams);

        // Delete, after the confirmation.
        Host.tapRow(activity, 0, 0, true);
        Host.choose(Host.dialog(), 3);
        Host.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertFalse(game.exists());
        assertEquals("Game deleted", ShadowToast.getTextOfLatestToast());
        // The deleted row leaves the list, and the header count drops to 2.
        assertEquals(Arrays.asList("Tool : 2.0", "Unreadable file"), Host.rows(activity, 0));
        assertTrue(Host.header(activity, 0), Host.header(activity, 0).startsWith("2 files"));
    }

    @Test
    public void fabSharesAndLongPressDeletesTheCheckedFiles() throws Exception {
        Host.handles(Intent.ACTION_SEND_MULTIPLE, null, "*/*");
        HomeActivity activity = openApkPage(3);
        Host.tapRow(activity, 0, 0, false);
        // The tap starts an install intent; taking it here leaves the share below as the next
        // started intent.
        nextStarted(activity);
        // The select action view checks the rows, which the three streams below confirm.
        android.support.v4.view.MenuItemCompat.getActionView(Host.menuItem(activity, R.id.menu_select)).performClick();

        activity.findViewById(R.id.fab).performClick();
        Intent share = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(3, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // A long press on the same button deletes the checked files once the confirmation is
        // accepted.
        activity.findViewById(R.id.fab).performLongClick();
        Host.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertEquals("3 deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(game.exists() || tool.exists() || broken.exists());
        // All three files are gone from disk and from the adapter.
        assertEquals(0, Host.page(activity, 0).getAdapter().getCount());
    }

    @Test
    public void sortsIncludeRemovalAndAreRemembered() throws Exception {
        HomeActivity activity = openApkPage(3);
        assertEquals(Arrays.asList("Game : 3.0", "Tool : 2.0", "Unreadable file"), Host.rows(activity, 0));
        Host.menu(activity, R.id.menu_sort_removal);
        assertEquals(Arrays.asList("Tool : 2.0", "Game : 3.0", "Unreadable file"), Host.rows(activity, 0));
        Host.menu(activity, R.id.menu_sort_up);
        assertEquals(Arrays.asList("Game : 3.0", "Unreadable file", "Tool : 2.0"), Host.rows(activity, 0));
        // A file without a name sorts as an empty name: last descending, first ascending.
        Host.menu(activity, R.id.menu_sort_name);
        assertEquals(Arrays.asList("Tool : 2.0", "Game : 3.0", "Unreadable file"), Host.rows(activity, 0));
        Host.menu(activity, R.id.menu_sort_up);
        assertEquals(Arrays.asList("Unreadable file", "Game : 3.0", "Tool : 2.0"), Host.rows(activity, 0));

        // A new activity reopens the page with the name sort and the ascending direction it was
        // left on, so both are kept beyond the activity.
        HomeActivity again = openApkPage(3);
        assertTrue(Host.menuItem(again, R.id.menu_sort_name).isChecked());
        assertEquals(Arrays.asList("Unreadable file", "Game : 3.0", "Tool : 2.0"), Host.rows(again, 0));
    }

    @Test
    public void folderOnRemovableStorageAsksForAccessAndKeepsTheGrant() throws Exception {
        File card = removableBackupFolder();
        HomeActivity activity = openApkPage(3);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // With the backup folder on removable storage, opening the page first asks for a documents
        // tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        // The tree id "primary:card" names the card folder on the primary volume, so its path can
        // be worked out without a search.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Acard");
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        waitLoaded(activity);
        List<String> kept = new ArrayList<>();
        kept.add(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("BACKUP_TREE_URI_KEY", null));
        kept.add(GlobalState.getBackUpOutPath(activity));
        // Both the tree Uri and the folder path it gives are kept.
        assertEquals(Arrays.asList(tree.toString(), card.getAbsolutePath()), kept);
    }

    /** A documents provider whose trees are empty folders that take no new file; creating one waits at the gate. */
    public static class ReadOnlyTrees extends ContentProvider {
        /**
         * Static so the test and the provider instance Robolectric creates share it; the test sets
         * a fresh latch before use.
         */
        static CountDownLatch gate;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A query on a document answers one row, with the directory MIME type in its type
            // column and the document id in every other column. A children query answers no rows,
            // so every folder is empty.
            if (!uri.getPath().endsWith("/children")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = DocumentsContract.Document.COLUMN_MIME_TYPE.equals(projection[i])
                            ? DocumentsContract.Document.MIME_TYPE_DIR : DocumentsContract.getDocumentId(uri);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            try {
                // Blocks the caller until the test counts the gate down; an interrupt ends the
                // wait early, and the same empty Bundle is returned.
                gate.await();
            } catch (InterruptedException e) {
                // a cancelled search
            }
            // An empty Bundle carries no document Uri, so the create fails.
            return new Bundle();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aFolderWithoutAPathIsSearchedAndANewPickCancelsTheSearch() throws Exception {
        ReadOnlyTrees.gate = new CountDownLatch(1);
        // From here on, tree Uris of this authority reach ReadOnlyTrees.
        Robolectric.setupContentProvider(ReadOnlyTrees.class, "com.android.externalstorage.documents");
        // Written by the receiver and read by the wait condition, hence a synchronized list.
        final List<String> ends = Collections.synchronizedList(new ArrayList<String>());
        IntentFilter filter = new IntentFilter();
        for (String end : new String[] {"COMPLETE", "ERROR", "CANCEL"}) {
            filter.addAction("com.eldeto.core.frame.storage.INTENT_GRANT_ALL_SEARCHING_" + end);
        }
        LocalBroadcastManager.getInstance(Host.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last underscore: COMPLETE, ERROR or CANCEL.
                ends.add(intent.getAction().substring(intent.getAction().lastIndexOf('_') + 1));
            }
        }, filter);
        removableBackupFolder();
        HomeActivity activity = openApkPage(3);
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        String trees = "content://com.android.externalstorage.documents/tree/";

        // Folders on a volume with no path are searched for; the second pick cancels the first search.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(trees + "1A2B-3C4D%3Aone")));
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(trees + "1A2B-3C4D%3Atwo")));
        // Both searches wait at the gate, so the only end so far is the cancel of the first.
        waitEnds(ends, 1);
        // A folder with a path is kept at once, and the running search is cancelled.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(trees + "primary%3Acard")));
        // Opening the gate lets the blocked provider calls return; the second search was already
        // cancelled by the primary pick.
        ReadOnlyTrees.gate.countDown();
        waitEnds(ends, 2);
        // A folder that takes no new file ends its search with an error.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(trees + "1A2B-3C4D%3Athree")));
        // The gate stays open, so this search's create returns at once and fails.
        waitEnds(ends, 3);
        assertEquals(Arrays.asList("CANCEL", "CANCEL", "ERROR"), ends);
        assertEquals("The folder was not found", ShadowToast.getTextOfLatestToast());
        waitLoaded(activity);
    }

    /** Each pick reloads the page; a test ends once that load is delivered, not during the next test. */
    private static void waitLoaded(final HomeActivity activity) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The load is done once the page's LoaderManager has no loader running.
                return !Host.page(activity, 0).getLoaderManager().hasRunningLoaders();
            }
        });
    }

    private static void waitEnds(final List<String> ends, final int count) throws Exception {
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least rather than exactly, so an extra end that arrives early doesn't keep
                // the wait from ending.
                return ends.size() >= count;
            }
        });
    }
}
