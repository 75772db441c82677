/*
 * Drives the download, cancel and flash flows of the main screen end to end under Robolectric,
 * with a stub server serving one new nightly build and the test itself doing the host's download
 * work. Each test starts from setUp, which registers the build, resets host state and builds the
 * main activity. Helpers then tap the floating button, wait on its icon, complete downloads by
 * hand and read the su transcript file to see which shell commands reached recovery. Preferences,
 * the download folder and the transcript are shared state: tests set them before acting and
 * inspect them afterwards.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;
import com.github.clans.fab.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import stubs.server.StubServer;
import unnamed.BuildDao;
import unnamed.BuildListAdapter;
import unnamed.LineageUpdateHelper;

/** Download from the current-build page (host's part done here), cancel, flash, SD card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LegacyStorageRequestShadow.class, DownloadCursorShadow.class, SdCardShadow.class})
public class DownloadFlashTest {

    // The build's file name, used to find the downloaded file, to match the flash prompt text and
    // to match the install line in recovery scripts.
    static final String NEW = "lineage-16.0-20251210-nightly-bacon-signed.zip";
    // The served bytes: 18 bytes, so half of them is 9, which the progress check relies on.
    static final byte[] ZIP = "PK new build bytes".getBytes();

    StubServer server;
    // The address addBuild returned, compared with the URI of each download request.
    String url;
    MainActivity activity;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped again in tearDown.
        server = StubServer.start();
        url = server.addBuild("bacon", "nightly", NEW, "16.0", 1765350000L, ZIP);
        server.addSupportedDevice("16.0", "bacon");
        // A static cached value, reset so a result cached by an earlier test does not carry into
        // this one.
        LineageUpdateHelper.isChangelogSupported = null;
        prefs = host();
        // Written before the activity is built, so the activity sees the full-zip choice from its
        // start.
        prefs.edit().putString("update_size", "Full Zip").apply();
        // host() has already run, so storage state, the write permission and the battery level are
        // in place when the activity starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(300);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The host: storage mounted, writable, battery at 80%, no su transcript. */
    static SharedPreferences host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Level 80 on a scale of 100 gives 80 percent.
        battery(80);
        // Deleted so that suCommands only sees commands issued during this test.
        transcript().delete();
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void battery(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    static File transcript() {
        // The path comes from the CMDL_SU_LOG variable; if it is unset, getenv returns null and
        // the File constructor throws NullPointerException.
        return new File(System.getenv("CMDL_SU_LOG"));
    }

    /** The su transcript once it holds the last command (waits up to 10 s), or what it holds then. */
    static String suCommands(String last) throws Exception {
        String text = "";
        // Reads first, then settles 100 ms after each read, so 100 passes bound the wait near 10
        // seconds. Whatever the file holds is returned even if the last command never came, so the
        // caller's assertion fails and shows the transcript.
        for (int i = 0; i < 100 && !text.contains(last); i++, Screen.settle(100))
            text = transcript().exists() ? new String(Files.readAllBytes(transcript().toPath())) : "";
        return text;
    }

    static File downloadFolder() {
        return new File(Environment.getExternalStorageDirectory(), LineageUpdateHelper.appFolderName);
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(Notification n) {
        // A null notification gives null, so assertNull and assertEquals work directly; a
        // notification without text gives the string "null" through String.valueOf.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    FloatingActionButton fab() {
        return activity.currentBuildFragment.fab;
    }

    int fabIcon() throws Exception {
        // The icon getter is private, so it is reached by reflection.
        Method icon = FloatingActionButton.class.getDeclaredMethod("getIconDrawable");
        icon.setAccessible(true);
        // getCreatedFromResId gives the resource id the drawable was loaded from, which is
        // compared with R.drawable ids.
        return shadowOf((android.graphics.drawable.Drawable) icon.invoke(fab())).getCreatedFromResId();
    }

    ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    void click(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The settle lets the work the click posts run before the test looks again.
        Screen.settle(100);
    }

    /** Checks for the new build and taps the download button. */
    long startDownload() throws Exception {
        // Waits for the download icon first, so the second tap starts the download rather than
        // another check.
        check(R.drawable.ic_get_app_white_24dp);
        return tapAgain();
    }

    /** Taps the button to check for the new build; waits (up to 10 s) until the button shows the icon. */
    void check(int icon) throws Exception {
        fab().performClick();
        for (int i = 0; i < 100 && fabIcon() != icon; i++)
            Screen.settle(100);
        assertEquals(icon, fabIcon());
    }

    long tapAgain() throws Exception {
        fab().performClick();
        Screen.settle(300);
        // Returns -1 when no download id has been stored.
        return prefs.getLong("idDownloadLabel", -1);
    }

    /** The host's part: fetch the request's URI into its destination, set the status, broadcast. */
    void completeDownload(long id, int status) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        // Only a successful download writes the file; a failed one leaves the destination
        // untouched. The bytes are fetched from the stub server, so replaceFile changes what lands
        // on disk.
        if (status == DownloadManager.STATUS_SUCCESSFUL)
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.write(new File(request.getDestination().getPath()).toPath(), in.readAllBytes());
            }
        // The status is set before the broadcast, so the app's query on receiving it sees the
        // final state.
        request.setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // 500 ms gives the app time for the checksum and the notification.
        Screen.settle(500);
    }

    /** Download, progress on the button, check, record, flash icon and flash dialog. */
    @Test
    public void downloadsNewBuildAndOffersFlash() throws Exception {
        long id = startDownload();
        // The request must point at the address the server registered for the build.
        assertEquals(url, shadowOf(downloads().getRequest(id)).getUri().toString());
        assertEquals(R.drawable.ic_clear_white_24dp, fabIcon());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        // With 18 bytes in total and 9 so far, 9 of 18 is 50 percent; the loop waits up to 5
        // seconds for the button to show that.
        request.setTotalSize(ZIP.length);
        request.setBytesSoFar(ZIP.length / 2);
        for (int i = 0; i < 50 && fab().getProgress() != 50; i++)
            Screen.settle(100);
        assertEquals(50, fab().getProgress());
        // Cursors from earlier passes are cleared. The test then waits for three new queries and
        // requires at most one of them to be open, so each polling pass must close its cursor
        // before the next one.
        DownloadCursorShadow.cursors.clear();
        for (int i = 0; i < 50 && DownloadCursorShadow.cursors.size() < 3; i++)
            Screen.settle(100);
        assertTrue(DownloadCursorShadow.cursors.stream().filter(c -> !c.isClosed()).count() <= 1);   // one polling pass's cursor open at a time

        completeDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        // After success the file sits in the download folder, is recorded as the latest build, the
        // notification reports a good checksum, and the button and dialog offer to flash.
        assertTrue(new File(downloadFolder(), NEW).exists());
        assertEquals(NEW, new BuildDao(activity).findLatestBuild().getName());
        assertEquals(activity.getString(R.string.checkMD5_ok), text(notification(172635)));
        assertEquals(R.drawable.ic_flash_on_white_24dp, fabIcon());
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.flashConfirmMessage, NEW)));

        // the notification's flash action opens the confirm dialog, whose Cancel clears the notification
        Intent flash = shadowOf(notification(172635).actions[0].actionIntent).getSavedIntent();
        // The action's saved intent starts a second MainActivity, which is expected to show the
        // same confirm dialog.
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, flash).setup().get();
        assertTrue(Screen.dialogTexts().contains(tapped.getString(R.string.flashConfirmMessage, NEW)));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(notification(172635));
    }

    /** Error paths of the download: a failed download the scheduled check started (one retry), then a bad checksum. */
    @Test
    public void failedDownloadAndBadChecksumAreReported() throws Exception {
        prefs.edit().putLong("orarioSchedulingLabel2", System.currentTimeMillis()).apply();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        long id = startDownload();
        String retryAt = null;
        // Two rounds: the first completes the download that startDownload began, and the second
        // completes one started by tapping again; both fail.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt > 0)
                id = tapAgain();
            completeDownload(id, DownloadManager.STATUS_FAILED);
            assertEquals(activity.getString(R.string.failedDownload), text(notification(129)));
            assertEquals(R.drawable.ic_get_app_white_24dp, fabIcon());
            // The retry counter is 1 after both failures, so the second failure does not raise it.
            assertEquals(1, prefs.getInt("numberRetryDownloadLabel", 0));
            String at = "";
            // Joins the trigger times of all scheduled alarms into one string, so the two rounds
            // can be compared.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
                at += alarm.triggerAtTime + " ";
            if (retryAt == null)
                retryAt = at;
            assertEquals(retryAt, at);     // the second failure schedules no other retry
        }

        // Damaged bytes are served at the same address, so the next completed download fails the
        // checksum.
        server.replaceFile(url, "PK damaged".getBytes());
        id = tapAgain();
        completeDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(activity.getString(R.string.checkMD5_redownload), text(notification(172635)));
        assertNull(notification(172635).actions);
        // After the bad checksum the request is removed, the notification has no actions and no
        // flash dialog appears.
        assertNull(downloads().getRequest(id));
        assertFalse(Screen.dialogTexts().contains(activity.getString(R.string.flashConfirmMessage, NEW)));
    }

    /** Cancel a running download; the already-downloaded dialog's three answers. */
    @Test
    public void cancelDownloadAndAlreadyDownloadedDialog() throws Exception {
        long id = startDownload();
        // Tapping the button while a download runs asks whether to stop it.
        fab().performClick();
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.reallyStopDownload)));
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(downloads().getRequest(id));
        assertEquals(R.drawable.ic_get_app_white_24dp, fabIcon());

        // The zip is put in place by hand, so startDownload finds the file already there and asks
        // what to do.
        File zip = new File(downloadFolder(), NEW);
        Files.write(zip.toPath(), ZIP);
        activity.currentBuildFragment.startDownload();
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.warning_fileStillDownloaded)));
        click(DialogInterface.BUTTON_NEUTRAL);           // delete and download again
        Screen.settle(300);
        assertFalse(zip.exists());
        long again = prefs.getLong("idDownloadLabel", -1);
        // The neutral answer stores a new download id for the same address.
        assertNotEquals(id, again);
        assertEquals(url, shadowOf(downloads().getRequest(again)).getUri().toString());

        Files.write(zip.toPath(), ZIP);
        activity.currentBuildFragment.startDownload();
        click(DialogInterface.BUTTON_POSITIVE);          // flash it: asked again
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.reallyApplyUpdate)));
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer closes the second question without flashing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.currentBuildFragment.startDownload();
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);          // Update: into recovery
        assertTrue(suCommands("reboot recovery").contains("echo 'install /sdcard/Lineage_Downloader/" + NEW + "'"));
    }

    /** The flash dialog's button, for TWRP with backup, six extra zips and wipes, then CWM. */
    @Test
    public void flashWritesRecoveryScripts() throws Exception {
        // Turns on backup before flashing and cache wiping.
        prefs.edit().putBoolean("doBackupBeforeFlash", true).putBoolean("wipeCache", true).apply();
        for (int i = 1; i <= 6; i++)
            prefs.edit().putString(i == 1 ? "additionalZipLabel" : "additionalZip" + i + "Label", "extra" + i + ".zip").apply();
        Files.createDirectories(downloadFolder().toPath());
        Files.write(new File(downloadFolder(), NEW).toPath(), ZIP);
        // With the file already on disk, the check ends on the flash icon.
        check(R.drawable.ic_flash_on_white_24dp);
        fab().performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        Screen.settle(300);
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.goingToReboot)));
        String twrp = suCommands("reboot recovery");
        // Builds the expected TWRP script piece by piece; ors is the suffix of each line that
        // appends to openrecoveryscript.
        String ors = "' >> /cache/recovery/openrecoveryscript\n", script = "\nsh\nrm -f /cache/recovery/openrecoveryscript\n"
                + "mkdir -p /cache/recovery/\necho 'boot-recovery' >/cache/recovery/command\necho 'backup SDBMO'  >> /cache/recovery/openrecoveryscript\n"
                + "echo 'set tw_signed_zip_verify 0" + ors + "echo 'install /sdcard/Lineage_Downloader/" + NEW + ors;
        // The extra zips are expected in order 1 to 6, right after the main build.
        for (int i = 1; i <= 6; i++)
            script += "echo 'install /sdcard/Lineage_Downloader/extra" + i + ".zip" + ors;
        // The expected text is one contiguous block, so no other command may sit between its
        // lines; the transcript is the failure message.
        assertTrue(twrp, twrp.contains(script + "echo 'wipe dalvik" + ors + "echo 'wipe cache" + ors + "reboot recovery\n"));

        // Cleared so the CWM read sees only the new commands.
        transcript().delete();
        prefs.edit().putString("recoveryInstalledLabel", "CWM").apply();
        fab().performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        String cwm = suCommands("reboot recovery");
        // The CWM block writes to the command file, names the package by the full external storage
        // path instead of /sdcard, and asks to wipe the cache.
        assertTrue(cwm, cwm.contains("\nsh\nrm -f /cache/recovery/extendedcommand\nmkdir -p /cache/recovery/\n"
                + "echo 'boot-recovery' >/cache/recovery/command\n"
                + "echo '--update_package=" + Environment.getExternalStorageDirectory() + "/Lineage_Downloader/" + NEW
                + "' >> /cache/recovery/command\necho '--wipe_cache' >> /cache/recovery/command\nreboot recovery\n"));
    }

    /** Without root the flash button only says that flashing needs root; nothing reaches recovery. */
    @Test
    public void flashWithoutRootIsRefused() throws Exception {
        Files.createDirectories(downloadFolder().toPath());
        Files.write(new File(downloadFolder(), NEW).toPath(), ZIP);
        // A marker file beside the transcript; it is deleted in finally so it cannot leak into
        // later tests even when an assertion fails.
        File denied = new File(transcript().getParentFile(), "su-denied");
        denied.createNewFile();
        try {
            check(R.drawable.ic_flash_on_white_24dp);
            fab().performClick();
            click(DialogInterface.BUTTON_POSITIVE);
            Screen.settle(300);
            assertEquals(activity.getString(R.string.FeatureRequiresRoot), ShadowToast.getTextOfLatestToast());
            // Passes when the transcript is missing or holds no reboot.
            assertFalse(transcript().exists() && new String(Files.readAllBytes(transcript().toPath())).contains("reboot"));
        } finally {
            denied.delete();
        }
    }

    /** With the SD card chosen, the download is copied into the granted tree and flashed from there. */
    @Test
    public void sdCardStorageCopiesIntoTheTree() throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
        ShadowEnvironment.setStorageDirectory(storage.toPath());
        // A volume directory under the temporary storage root, which the tree URI below names.
        File sdRoot = new File(storage, "1234-5678");
        sdRoot.mkdirs();
        // Registers 1000 blocks for the second external files directory, so that location reports
        // free space.
        ShadowStatFs.registerStats(activity.getExternalFilesDirs(null)[1], 1000, 1000, 1000);
        // Chooses storage location "1" and supplies the tree URI for the volume.
        prefs.edit().putString("storageLocationLabel", "1")
                .putString("uriTreeSDCardLabel", "content://com.android.externalstorage.documents/tree/1234-5678%3A").apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();      // makes the folder in the tree
        Screen.settle(300);
        completeDownload(startDownload(), DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(Arrays.equals(ZIP, Files.readAllBytes(new File(sdRoot, "Lineage_Downloader/" + NEW).toPath())));
        // Nothing is left in the primary download folder.
        assertFalse(downloadFolder().exists());
        assertEquals(activity.getString(R.string.checkMD5_ok), text(notification(172635)));
        click(DialogInterface.BUTTON_POSITIVE);
        // The flash from the card uses the /sdcard1 path.
        assertTrue(suCommands("reboot recovery").contains("echo 'install /sdcard1/Lineage_Downloader/" + NEW + "'"));

        // the installed build's zip picked to rebuild deltas from is copied beside it (CopyDeltaTask)
        File picked = new File(sdRoot.getParentFile(), LineageUpdateHelper.getZipName());
        Files.write(picked.toPath(), ZIP);
        // Delivers request code 1 with the picked file. The copy runs in the background, so the
        // loop polls for up to 10 seconds until its length reaches the 18 bytes.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File copy = new File(sdRoot, "Lineage_Downloader/" + picked.getName());
        for (int i = 0; i < 100 && copy.length() < ZIP.length; i++)
            Screen.settle(100);
        assertEquals(ZIP.length, copy.length());
    }

    /** The flash notice's button with no file named and no build recorded: nothing to flash, no crash. */
    @Test
    public void flashNoticeWithNoBuildRecordedDoesNothing() throws Exception {
        new BuildDao(activity).helper.database.delete("builds_downloaded", null, null);   // the helper outlives a test
        // A launch intent with autoFlashROM set opens the flash notice, whose positive button is
        // then tapped.
        activity.handleLaunchIntent(new Intent().putExtra("autoFlashROM", true));
        click(DialogInterface.BUTTON_POSITIVE);
        Screen.settle(300);
        // Nothing to flash means no reboot appears in the transcript.
        assertFalse(transcript().exists() && new String(Files.readAllBytes(transcript().toPath())).contains("reboot"));
    }

    /** CWM's backup check with no backup folder gives /data/media its permissions back. */
    @Test
    public void cwmBackupCheckRestoresDataMedia() throws Exception {
        prefs.edit().putString("recoveryInstalledLabel", "CWM").apply();
        LineageUpdateHelper.hasRecoveryBackup(activity, prefs);
        // Waits for the chmod 777 step, then requires the transcript to end with 771 on
        // /data/media.
        String su = suCommands("chmod 777");
        assertTrue(su, su.endsWith("chmod 771 /data/media\n"));
    }

    /** A recycled card of the installed build, downloaded, shows a build not downloaded plainly. */
    @Test
    public void recycledBuildCardIsReset() throws Exception {
        // The installed build's file name is built from the helper's version, and that file is
        // written so that card 0 shows as downloaded.
        String installed = "lineage-" + LineageUpdateHelper.getLineageVersionLower() + "-signed.zip";
        Files.createDirectories(downloadFolder().toPath());
        Files.write(new File(downloadFolder(), installed).toPath(), ZIP);
        UpdateInfo a = new UpdateInfo(), b = new UpdateInfo();
        a.setName(installed);
        a.setFileName(installed);
        b.setName(NEW);
        b.setFileName(NEW);
        BuildListAdapter adapter = new BuildListAdapter(activity, Arrays.asList(a, b), new HashMap<>());
        android.widget.FrameLayout parent = new android.widget.FrameLayout(activity);
        // The view for position 0 is passed as the convertView for position 1, so the card is
        // recycled from its downloaded state.
        android.view.View card = adapter.getView(1, adapter.getView(0, null, parent), parent);
        // The recycled card must show the plain text colour and the download icon.
        assertEquals(activity.getResources().getColor(R.color.primary_text_light),
                ((android.widget.TextView) card.findViewById(R.id.nameBuildTextView)).getCurrentTextColor());
        assertEquals(R.drawable.ic_get_app_white_24dp, shadowOf(((android.widget.ImageView)
                card.findViewById(R.id.downloadButtonCardView)).getDrawable()).getCreatedFromResId());
    }
}
