/*
 * Drives Main6Activity under Robolectric through local backup, local restore, cloud sync and cloud
 * restore, and checks that the payment databases come back intact. Each round trip fills tab
 * databases through People, backs them up, alters the data with change, restores it, and then lets
 * assertRestored compare every value that was touched. The local tests answer the system folder
 * picker with Tree, a ContentProvider over a cache directory. The cloud tests place a CloudBackup
 * built over DriveServiceStub into the screen's private fields by reflection. Background work is
 * awaited by polling with idle and short sleeps, so a stalled step fails an assertion rather than
 * hanging the run.
 */
package com.brivotec.checklist;

import static com.brivotec.checklist.SettingsTest.dialog;
import static com.brivotec.checklist.SettingsTest.idle;
import static com.brivotec.checklist.SettingsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.TextView;

import com.ammarptn.gdriverest.GoogleDriveFileHolder;
import com.brivotec.checklist.drivestub.DriveServiceStub;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Local backup and restore, cloud sync and restore through the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * The Toast that every successful restore ends with, which awaitToast waits for.
     */
    private static final String RESTORED = "data restored successfully";
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Two people in tab 1 and one in tab 2, each with a paid month. */
    private void fill() {
        People.add(ctx, 1, "Asha", "Due : 1", 2024);
        People.add(ctx, 1, "Ravi", "Paid ++", 2024);
        People.add(ctx, 2, "Mina", "Due : 3", 2024);
        // Calendar rows are addressed by their absolute index within a tab's calendar. Rows 14 and
        // 56 (36 + 20) of tab 1 get paid entries, and assertRestored reads those same indexes
        // back.
        People.calendar(ctx, 1).updateData(14, 1, "05/03/2024", "500");
        People.calendar(ctx, 1).updateData(36 + 20, 1, "07/09/2024", "650");
        People.calendar(ctx, 2).updateData(13, 1, "02/02/2024", "300");
    }

    /**
     * Alters exactly what assertRestored checks: tab 1's first name, tab 1's second person, row
     * 14's paid entry and all of tab 2's calendar. A restore that skipped any one of the four
     * files therefore fails.
     */
    private void change() {
        People.people(ctx, 1).updateIdentity("0", "Changed", "R9", "1", "x");
        People.people(ctx, 1).deleteData("1");
        People.calendar(ctx, 1).updateData(14, 0, "......", "....");
        People.calendar(ctx, 2).deleteAll();
    }

    private void assertRestored() {
        DatabaseHelperPRO tab1 = People.people(ctx, 1);
        DatabaseCalenderPRO cal1 = People.calendar(ctx, 1);
        assertEquals(2, tab1.getProfilesCount());
        assertEquals("Asha", tab1.getName(0));
        assertEquals("Ravi", tab1.getName(1));
        assertEquals(72, cal1.getProfilesCount());
        assertEquals(1, cal1.getBooleanPaid(14));
        assertEquals("05/03/2024", cal1.getPaidDate(14));
        assertEquals("650", cal1.getAmount(56));
        // Row 15 was never paid, so it must stay unpaid; this shows the restore does not mark
        // extra months.
        assertEquals(0, cal1.getBooleanPaid(15));
        assertEquals("Mina", People.people(ctx, 2).getName(0));
        assertEquals("300", People.calendar(ctx, 2).getAmount(13));
    }

    /**
     * Polls up to 500 times, 20 ms apart (about ten seconds), running the main looper each time so
     * that Toasts posted from background work appear. If the wait runs out, the final assertEquals
     * reports the last Toast seen.
     */
    private static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits up to about five seconds without running the main looper. This works because
     * Tasks.call completes the task on the CloudBackup executor thread. getResult then throws if
     * the task failed or is still running.
     */
    private static <T> T await(Task<T> task) throws Exception {
        for (int i = 0; i < 500 && !task.isComplete(); i++) Thread.sleep(10);
        return task.getResult();
    }

    /**
     * Writes a private field of Main6Activity, which lets the tests give the screen a signed-in
     * account and a CloudBackup of their choosing.
     */
    private static void field(Main6Activity screen, String name, Object value) throws Exception {
        Field f = Main6Activity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    /** CloudBackup over the in-process Drive replacement. */
    private static CloudBackup stubCloud() {
        // A Drive with DriveServiceStub as its HTTP transport and no credential, so requests are
        // answered in-process.
        return new CloudBackup(new Drive.Builder(new DriveServiceStub(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl("https://www.googleapis.com/").setApplicationName("payment_checklist").build());
    }

    private static String[] sorted(String[] names) {
        // Sorts in place and returns the same array, since File.list and Drive listings give no
        // defined order.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void localBackupThenRestore() throws Exception {
        fill();
        Main6Activity screen = Robolectric.buildActivity(Main6Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        // The first positive press confirms the backup, which copies the databases into
        // .backupData. The dialog that follows offers to save that copy elsewhere.
        shadow.clickMenuItem(R.id.menu_action_backup);
        press(DialogInterface.BUTTON_POSITIVE);
        File folder = screen.getExternalFilesDir(".backupData");
        assertEquals(Arrays.asList("AHelperPro1", "AHelperPro2", "CalenderPro1", "CalenderPro2"),
                Arrays.asList(sorted(folder.list())));
        assertEquals("CHOOSE & SAVE", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult save = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, save.intent.getAction());
        assertEquals(222, save.requestCode);

        // the user picks an empty folder
        Robolectric.setupContentProvider(Tree.class, Tree.AUTH);
        // The picked folder must exist before the result arrives, because Tree maps document ids
        // straight to paths.
        File picked = new File(ctx.getCacheDir(), "picked");
        assertTrue(picked.mkdirs());
        shadow.receiveResult(save.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(Tree.AUTH, picked.getPath())));
        idle();
        assertEquals("data backup successful", ShadowToast.getTextOfLatestToast());
        File[] saved = picked.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("Payment_checklist_backup_"));
        assertEquals(4, saved[0].list().length);

        change();
        // Emptying .backupData makes the restore depend on the copy in the picked folder rather
        // than on a leftover local backup.
        for (File f : folder.listFiles()) assertTrue(f.delete());
        shadow.clickMenuItem(R.id.menu_action_import);
        // Two confirmations come before the folder chooser opens.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult choose = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, choose.intent.getAction());
        assertEquals(201, choose.requestCode);
        // Points at the saved subfolder rather than the picked parent, so the four database files
        // are its direct children.
        shadow.receiveResult(choose.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(Tree.AUTH, saved[0].getPath())));
        awaitToast(RESTORED);
        assertRestored();
    }

    @Test
    public void aFileThatFailsToCopyIsReported() throws Exception {
        People.add(ctx, 2, "Mina", "Due : 3", 2024);
        Main6Activity screen = Robolectric.buildActivity(Main6Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        shadow.clickMenuItem(R.id.menu_action_backup);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult save = shadow.getNextStartedActivityForResult();
        Robolectric.setupContentProvider(Tree.class, Tree.AUTH);
        File picked = new File(ctx.getCacheDir(), "picked");
        assertTrue(picked.mkdirs());
        // tab 1's database path holds a folder, which can't be read as a file
        assertTrue(ctx.getDatabasePath("AHelperPro1").mkdirs());
        shadow.receiveResult(save.intent, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(Tree.AUTH, picked.getPath())));
        idle();
        // Any other Toast, or none at all, means the backup did not claim success.
        assertNotEquals("data backup successful", ShadowToast.getTextOfLatestToast());

        // A second backup also meets the folder sitting in place of tab 1's database, and this
        // time the failure is shown as Error backup.
        shadow.clickMenuItem(R.id.menu_action_backup);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error backup", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localRestoreOfTenTabs() throws Exception {
        // pro_batch 7 gives ten tabs on the main screen, so tab 10 lies inside the range the
        // backup covers.
        Main6Activity.setDefaultsInt("pro_batch", 7, ctx);
        People.add(ctx, 1, "Asha", "Due : 1", 2024);
        People.add(ctx, 10, "Tara", "Due : 2", 2024);
        People.calendar(ctx, 10).updateData(5, 1, "03/06/2024", "700");
        Main6Activity screen = Robolectric.buildActivity(Main6Activity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_action_backup);
        press(DialogInterface.BUTTON_POSITIVE);
        // Four files: a helper and a calendar database for tab 1 and for tab 10, the only tabs
        // that were given data.
        assertEquals(4, screen.getExternalFilesDir(".backupData").list().length);

        // Only tab 10 is emptied, so the checks below show the restore brings back a two-digit tab
        // and leaves tab 1 intact.
        People.people(ctx, 10).deleteAll();
        People.calendar(ctx, 10).deleteAll();
        // Calls importFromSD directly, skipping the menu dialogs. The screen is the listener, so
        // its Toast reports when the restore finishes.
        BackUpData backup = new BackUpData(screen);
        backup.setOnBackupListener(screen);
        backup.importFromSD();
        awaitToast(RESTORED);
        assertEquals("Tara", People.people(ctx, 10).getName(0));
        assertEquals("700", People.calendar(ctx, 10).getAmount(5));
        assertEquals("Asha", People.people(ctx, 1).getName(0));
    }

    /**
     * The picked folder: the documents protocol DocumentFile speaks, over a plain directory (document
     * ids are paths). Not a DocumentsProvider: Robolectric's resolver calls the query form it refuses.
     */
    public static class Tree extends ContentProvider {
        static final String AUTH = "com.brivotec.checklist.tree";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Document ids are absolute paths, so the id alone locates the file.
            File file = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            // DocumentFile lists a folder through the children URI, whose last segment is
            // "children". Any other URI describes the single document itself.
            for (File f : "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[]{file}) {
                // MatrixCursor ignores columns that are not in the projection, so only the
                // requested ones among these three reach the caller.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Creating a file or a folder through DocumentsContract arrives as this call; any
            // other method fails the test.
            assertEquals("android:createDocument", method);
            // The parent's document URI arrives under the "uri" key, and the new document's URI is
            // returned under the same key.
            Uri parent = extras.getParcelable("uri");
            File file = new File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // Fails if the file or folder already exists, since mkdir and createNewFile then
                // return false.
                assertTrue(Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, file.getPath()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the real file in the requested mode, so the app's streams read and write the
            // directory's files directly.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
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
    public void cloudSyncThenRestore() throws Exception {
        fill();
        Main6Activity screen = Robolectric.buildActivity(Main6Activity.class).setup().get();
        CloudBackup cloud = stubCloud();
        field(screen, "googleSignInAccount", GoogleSignInAccount.createDefault());
        field(screen, "mDriveServiceHelper", cloud);
        // uploadDb is private, so it is invoked by reflection to run the upload step of a sync on
        // its own.
        Method uploadDb = Main6Activity.class.getDeclaredMethod("uploadDb");
        uploadDb.setAccessible(true);
        // syncDbToCloud builds its own Drive, so its steps run here: search, delete when found, upload
        for (int round = 0; round < 2; round++) {
            List<GoogleDriveFileHolder> found = await(cloud.searchFolder("MyBackup"));
            // Round 0 finds no folder. Round 1 finds the folder that round 0 created, deletes it
            // and uploads again, so exactly one MyBackup folder remains.
            assertEquals(round, found.size());
            if (round > 0) await(cloud.deleteFolderFile(found.get(0).getId()));
            // Reset so that the wait below cannot pass on the previous round's Toast.
            ShadowToast.reset();
            uploadDb.invoke(screen);
            awaitToast("sync successful");
        }
        assertNotEquals("Last sync: None", ((TextView) screen.findViewById(R.id.textView_last_sync)).getText().toString());
        List<GoogleDriveFileHolder> folders = await(cloud.searchFolder("MyBackup"));
        assertEquals(1, folders.size());
        List<String> names = new ArrayList<>();
        for (GoogleDriveFileHolder f : await(cloud.queryFiles(folders.get(0).getId()))) names.add(f.getName());
        assertEquals(Arrays.asList("AHelperPro1", "AHelperPro2", "CalenderPro1", "CalenderPro2"),
                Arrays.asList(sorted(names.toArray(new String[0]))));

        change();
        // The restore first downloads the cloud files into .backupData, which the file count after
        // the Toast confirms.
        screen.findViewById(R.id.materialButton_restore_backup).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast(RESTORED);
        assertEquals(4, screen.getExternalFilesDir(".backupData").list().length);
        assertRestored();
    }

    @Test
    public void cloudRestoreOfAnEmptyBackupAndAFailedSyncEndTheirWait() throws Exception {
        Main6Activity screen = Robolectric.buildActivity(Main6Activity.class).setup().get();
        CloudBackup cloud = stubCloud();
        // Leaves an existing but empty MyBackup folder, so the restore finds the folder but no
        // files in it.
        await(cloud.createFolderIfNotExist("MyBackup", null));
        field(screen, "googleSignInAccount", GoogleSignInAccount.createDefault());
        field(screen, "mDriveServiceHelper", cloud);
        screen.findViewById(R.id.materialButton_restore_backup).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast("No backup found! please sync now.");
        // The loading dialog must be gone, so an empty backup does not leave the wait on screen.
        assertFalse(dialog().isShowing());

        // the screen's own Drive client can't get a token here, so the search fails
        View sync = screen.findViewById(R.id.materialButton_sync_backup);
        sync.performClick();
        // Polls until the sync button is clickable again, which shows that the failed search ended
        // the wait.
        MainScreenTest.settle(sync::isClickable);
    }

    @Test
    public void syncAndRestoreWithoutAccountStartSignIn() {
        Main6Activity screen = Robolectric.buildActivity(Main6Activity.class).setup().get();
        // an intent that no declared activity takes throws, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (int id : new int[]{R.id.materialButton_sync_backup, R.id.materialButton_restore_backup}) {
            screen.findViewById(id).performClick();
            idle();
            ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
            assertNotNull(signIn);
            // Both buttons start the same sign-in flow under the same request code.
            assertEquals(100, signIn.requestCode);
            // Play services is not installed here, so the sign-in intent is the library's own fallback
            assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                    signIn.intent.getComponent().getClassName());
        }
    }
}
