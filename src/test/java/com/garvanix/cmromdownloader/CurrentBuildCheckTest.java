/*
 * Robolectric tests of the current-build page's check against a StubServer holding three nightly
 * builds and four changes for the device bacon. Each test resets LineageUpdateHelper's static
 * state, starts the server, builds MainActivity and lets it settle. check() taps the floating
 * button, waits up to 60 s for the check task, then lays the window out at 480 by 800 so the list
 * rows exist. The tests cover the new-build view, the changelog list with its colours, folding,
 * taps and shares, the cases of no newer build, an unknown device, a missing release type and a
 * server error, and the stored changelog-site support.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvanix.cmromdownloader.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;
import unnamed.CurrentBuildFragment;
import unnamed.LineageUpdateHelper;

/**
 * The current-build page's check (floating button in its check state) and the changelog it shows,
 * against builds and changes on the stand-in server for the stand-in device (bacon, 16.0 nightly,
 * installed 2019-07-15).
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentBuildCheckTest {

    /**
     * Three builds, newest first; only B2 has a 3 MB payload, which the size text reports.
     */
    static final String B2 = "lineage-16.0-20251210-nightly-bacon-signed.zip";
    static final String B1 = "lineage-16.0-20251203-nightly-bacon-signed.zip";
    static final String B0 = "lineage-16.0-20251126-nightly-bacon-signed.zip";

    StubServer server;
    MainActivity activity;
    CurrentBuildFragment page;

    /** What an earlier check in this JVM left in the shared state. */
    static void forgetEarlierChecks() {
        // Static fields survive from one test to the next in the same JVM, so each field a check
        // may set goes back to its empty value here.
        LineageUpdateHelper.isChangelogSupported = null;
        LineageUpdateHelper.supportedDeviceUrls = null;
        LineageUpdateHelper.isRunning = false;
        LineageUpdateHelper.downloadUrl = null;
        LineageUpdateHelper.fileName = null;
        LineageUpdateHelper.updates = null;
        LineageUpdateHelper.previousBuildDate = -1L;
        LineageUpdateHelper.changesBetween = null;
    }

    @Before
    public void setUp() throws Exception {
        forgetEarlierChecks();
        // A fresh server for every test; tearDown stops it.
        server = StubServer.start();
        // 3 × 1048576 bytes is what the page shows as 3MB.
        server.addBuild("bacon", "nightly", B2, "16.0", 1765350000L, new byte[3 * 1048576]);  // 2025-12-10 07:00 UTC
        server.addBuild("bacon", "nightly", B1, "16.0", 1764745200L, new byte[]{1});          // 2025-12-03 07:00
        server.addBuild("bacon", "nightly", B0, "16.0", 1764140400L, new byte[]{0});          // 2025-11-26 07:00
        // One change falls after B2, two between B1 and B2, and one before B1; only the two in
        // between are expected in the changelog.
        server.addChange("bacon", "LineageOS/android_frameworks_base", "After the newest", "2025-12-11 10:00:00", "", "900");
        server.addChange("bacon", "LineageOS/android_device_oneplus_bacon", "Fix the camera", "2025-12-08 10:00:00", "", "801");
        server.addChange("bacon", "LineageOS/android_packages_apps_Settings", "Automatic translation import", "2025-12-05 10:00:00", "", "800");
        server.addChange("bacon", "LineageOS/android_build", "In the one before", "2025-12-01 10:00:00", "", "700");
        server.addSupportedDevice("16.0", "bacon");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = activity.currentBuildFragment;
        // Lets the startup work finish before the test acts.
        Screen.settle(300);
        // Reading the started activities and resetting toasts here means later reads see only what
        // the test itself caused.
        Screen.startedActivities(activity);
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void check() throws Exception {
        // Taps the floating button as a user would.
        page.fab.performClick();
        // the first check of a run sets up TLS and may take long: wait for the task, at most 60 s
        for (int i = 0; i < 600 && page.checkTask.getStatus() != AsyncTask.Status.FINISHED; i++)
            Screen.settle(100);
        // Extra settling for the UI updates posted after the task finished.
        Screen.settle(300);
        // Layout makes the list's rows into child views that can be read and clicked.
        layout();
    }

    void layout() {
        View root = activity.getWindow().getDecorView();
        // A fixed size so the ListView creates views for its rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    int colour(int id) {
        // Resolves a colour resource for comparison with a row's text colour.
        return activity.getResources().getColor(id);
    }

    static int colour(ListView list, int row, int id) {
        // Reads the text colour of the given view id inside the list row at that position.
        return ((TextView) list.getChildAt(row).findViewById(id)).getCurrentTextColor();
    }

    String text(TextView view) {
        return view.getText().toString();
    }

    /** The floating button checks; the page shows the newest build, its size and "new build". */
    @Test
    public void checkShowsTheNewBuild() throws Exception {
        // Before any check, the page reports the installed build.
        assertEquals(activity.getString(R.string.installed), text(page.newBuildView));
        check();
        assertEquals("16.0-20251210-nightly-bacon", text(page.nameBuildView));
        // The size text wraps the full-zip label and the 3MB size in parentheses.
        assertEquals(" (" + activity.getString(R.string.fullZip) + ": 3MB)", text(page.buildSizeView));
        assertEquals(activity.getString(R.string.newBuildIndication), text(page.newBuildView));
        assertEquals(B2, LineageUpdateHelper.fileName);
        // isRunning stays true after a check that found a new build; the error paths below expect
        // false.
        assertTrue(LineageUpdateHelper.isRunning);
        // The server records the update API request for bacon nightly.
        assertTrue(server.requests().contains("GET https://download.lineageos.org/api/v1/bacon/nightly/anything"));
    }

    /** The changes of the new build; the row folds them, colours, tap opens the review, long press shares. */
    @Test
    public void changelogOfTheNewBuild() throws Exception {
        check();
        ListView list = page.changelogList;
        assertEquals(activity.getString(R.string.changelog_category), text(page.changelogStatusView));
        // Two rows, the changes between B1 and B2; the change after B2 and the one before B1 are
        // left out.
        assertEquals(2, list.getCount());
        List<String> texts = Screen.texts(list);
        assertEquals(Arrays.asList("Fix the camera", "LineageOS/android_device_oneplus_bacon",
                "Automatic translation import", "LineageOS/android_packages_apps_Settings"), texts);

        // translation changes and the device's own projects have their colours
        assertEquals(colour(R.color.primary_text_light), colour(list, 0, R.id.changelog_textview_title));
        // The device project's row uses the device-specific project colour, while the translation
        // change gets the translation colour on its title.
        assertEquals(colour(R.color.textview_project_device_specific), colour(list, 0, R.id.changelog_textview_project));
        assertEquals(colour(R.color.textview_translation), colour(list, 1, R.id.changelog_textview_title));
        assertEquals(colour(R.color.textview_project), colour(list, 1, R.id.changelog_textview_project));

        // the row folds the list away and opens it again
        page.changelogRow.performClick();
        // The first tap on the row hides the list and the second shows it again.
        assertEquals(View.GONE, list.getVisibility());
        page.changelogRow.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());

        list.performItemClick(list.getChildAt(1), 1, 1);
        // A tap opens the review page for the change's number 800.
        assertEquals("http://review.lineageos.org/800", Screen.startedActivities(activity).get(0).getDataString());

        // A long press opens the dialog with the share choices.
        assertTrue(list.getChildAt(0).performLongClick());
        Screen.settle(100);
        List<String> entries = Screen.dialogTexts();
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList(
                activity.getString(R.string.shareTwitter), activity.getString(R.string.shareGooglePlus))));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first entry shares through a web intent carrying the hashtagged title, the device
        // code and a short link.
        items.performItemClick(items.getChildAt(0), 0, 0);
        Screen.settle(100);
        List<Intent> shared = Screen.startedActivities(activity);
        // Only one activity was started by this share.
        assertEquals(1, shared.size());
        assertEquals("https://twitter.com/intent/tweet?text=%23LineageOS Fix the camera (bacon) %23android&url=http://short.example/app",
                shared.get(0).getDataString());

        // with the Google+ app installed its entry shares the change's text with it
        android.content.pm.PackageInfo plus = new android.content.pm.PackageInfo();
        plus.packageName = "com.google.android.apps.plus";
        // Once this package is installed, its share entry hands the text to that app.
        Shadows.shadowOf(activity.getPackageManager()).installPackage(plus);
        // Lays the window out again before reading the rows.
        layout();
        assertTrue(list.getChildAt(1).performLongClick());
        Screen.settle(100);
        items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The second entry is the one for the installed app.
        items.performItemClick(items.getChildAt(1), 1, 1);
        Screen.settle(100);
        shared = Screen.startedActivities(activity);
        assertEquals(1, shared.size());
        assertEquals("com.google.android.apps.plus", shared.get(0).getPackage());
        // This text puts the project, not the device code, in parentheses, with the link before
        // the trailing hashtag.
        assertEquals("#LineageOS Automatic translation import (LineageOS/android_packages_apps_Settings) http://short.example/app #android",
                shared.get(0).getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- the other outcomes and the error paths ----

    @Test
    public void installedBuildIsTheNewest() throws Exception {
        // Replaces the server with one offering only the installed build, whose name and date
        // match the device's.
        server.stop();
        server = StubServer.start();
        server.addBuild("bacon", "nightly", "lineage-16.0-20190715-nightly-bacon-signed.zip", "16.0", 1563160361L, new byte[]{1});
        server.addSupportedDevice("16.0", "bacon");
        check();
        assertEquals(activity.getString(R.string.installed), text(page.newBuildView));
        assertEquals("16.0-20190715-nightly-bacon", text(page.nameBuildView));
        // With no newer build there is no changelog to show.
        assertEquals(activity.getString(R.string.noChangelog), text(page.changelogStatusView));
    }

    @Test
    public void deviceTheServerDoesNotKnow() throws Exception {
        // A device code the server does not know; finally restores bacon for later tests.
        LineageUpdateHelper.device = "othercode";
        try {
            check();
        } finally {
            LineageUpdateHelper.device = "bacon";
        }
        assertEquals(activity.getString(R.string.deviceNotSupported), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.installed), text(page.newBuildView));
        // A check that failed leaves isRunning false.
        assertFalse(LineageUpdateHelper.isRunning);
    }

    @Test
    public void noBuildOfTheChosenReleaseType() throws Exception {
        // The server has no snapshot builds for bacon.
        LineageUpdateHelper.releaseType = "snapshot";
        try {
            check();
            CurrentBuildFragment.CheckBuildTask first = page.checkTask;
            check();   // a second tap checks again
            // A second tap creates a new task instead of reusing the finished one.
            assertTrue(page.checkTask != first);
        } finally {
            LineageUpdateHelper.releaseType = "nightly";
        }
        // The toast appends the device and the release type in parentheses.
        assertEquals(activity.getString(R.string.noBuildForThisDevice) + " (bacon, snapshot)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorEndsWithTheRetryToast() throws Exception {
        // Only the changelog-site host fails, yet the check ends with the retry toast.
        server.failHost("logs.downloader.example", 500);
        check();
        assertEquals(activity.getString(R.string.error_connecting_retry), ShadowToast.getTextOfLatestToast());
        assertFalse(LineageUpdateHelper.isRunning);
    }

    /** Changelog-site support, probed once and then read from the stored result. */
    @Test
    public void changelogSiteSupport() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        server.addSupportedVersion("17.1");
        // A return of -4 goes with isChangelogSupported TRUE and a stored true flag, as the next
        // two lines assert.
        assertEquals(-4, LineageUpdateHelper.checkChangelogSupport(context, "bacon"));
        assertEquals(Boolean.TRUE, LineageUpdateHelper.isChangelogSupported);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isSupportedByChangelogSite_label", false));
        // Request count so far; the second call must add none, since it answers from the stored
        // result.
        int asked = server.requests().size();
        assertEquals(-4, LineageUpdateHelper.checkChangelogSupport(context, "bacon"));
        assertEquals(asked, server.requests().size());

        // a fresh start reads the stored versions back
        LineageUpdateHelper.supportedDeviceUrls = null;
        // After the field is cleared, this rebuilds it from stored data, listing both versions the
        // server named.
        LineageUpdateHelper.loadSupportedDeviceUrls(context);
        List<String> urls = Arrays.asList(LineageUpdateHelper.supportedDeviceUrls);
        assertTrue(urls.toString(), urls.contains("https://logs.downloader.example/api/devices/16.0")
                && urls.contains("https://logs.downloader.example/api/devices/17.1"));

        // the stored result answers for any device until it is cleared; then a device no version
        // lists is not supported
        assertEquals(-4, LineageUpdateHelper.checkChangelogSupport(context, "othercode"));
        // Removing the stored flag forces a new probe; no version lists othercode, so -3 and FALSE
        // follow.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("isSupportedByChangelogSite_label").apply();
        assertEquals(-3, LineageUpdateHelper.checkChangelogSupport(context, "othercode"));
        assertEquals(Boolean.FALSE, LineageUpdateHelper.isChangelogSupported);

        // no answer at all
        server.failHost("logs.downloader.example", 500);
        // With the host failing there is no answer, and -1 is returned.
        assertEquals(-1, LineageUpdateHelper.checkChangelogSupport(context, "othercode"));
    }
}
