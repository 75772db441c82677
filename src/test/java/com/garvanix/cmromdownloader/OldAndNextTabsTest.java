/*
 * Drives the old-builds and next-nightly pages of the main screen as a user would, against builds
 * and changes registered on StubServer. setUp gives each test a fresh server holding the two
 * newest builds and one change, and clears the cached changelog-support answer. start() can add
 * two older builds and five more changes, and only then builds the activity, so it must run before
 * page(), check() or any view lookup. page() moves the pager and picks the fragment's view,
 * check() taps the page's button and waits out the request, and layout() forces a fixed-size pass
 * so list rows exist. tearDown stops the server.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.socialize.EntityUtils;
import com.socialize.entity.Entity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.StubServer;
import unnamed.LineageUpdateHelper;
import unnamed.NightlyFab;

/**
 * The old-builds page (0) and the next-nightly page (2) of the main screen, used as a person would,
 * against builds and changes on the stand-in server for the stand-in device (bacon, 16.0 nightly).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyStorageRequestShadow.class)
public class OldAndNextTabsTest {

    /**
     * Build file names run from the newest (B3) to the oldest (B0). The old-builds page lists only
     * builds before the newest, so B3 never shows there, and with two builds listed, B0 does not
     * show either.
     */
    static final String B3 = "lineage-16.0-20251210-nightly-bacon-signed.zip";
    static final String B2 = "lineage-16.0-20251203-nightly-bacon-signed.zip";
    static final String B1 = "lineage-16.0-20251126-nightly-bacon-signed.zip";
    static final String B0 = "lineage-16.0-20251119-nightly-bacon-signed.zip";

    StubServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.addBuild("bacon", "nightly", B3, "16.0", 1765350000L, "PK b3".getBytes());   // 2025-12-10 07:00 UTC, the newest
        server.addBuild("bacon", "nightly", B2, "16.0", 1764745200L, "PK b2".getBytes());   // 2025-12-03
        // This change is dated after B2 but before B3, so it belongs to the newest build, and
        // neither page under test may list it.
        server.addChange("bacon", "LineageOS/android_packages_apps_Settings", "In the newest", "2025-12-08 10:00:00", "", "800");
        server.addSupportedDevice("16.0", "bacon");
        // what an earlier test learnt about the changelog site
        LineageUpdateHelper.isChangelogSupported = null;
    }

    /**
     * Each extra change falls between the build before it and the build it names: two after B3 for
     * the next-nightly page, two before B2 and one before B1 for the old-builds groups. The
     * activity is built only after the server holds everything, and then its queued start-up work
     * is run.
     */
    void start(boolean withOlderBuildsAndNextChanges) throws Exception {
        if (withOlderBuildsAndNextChanges) {
            server.addBuild("bacon", "nightly", B1, "16.0", 1764140400L, "PK b1".getBytes());   // 2025-11-26
            server.addBuild("bacon", "nightly", B0, "16.0", 1763535600L, "PK b0".getBytes());   // 2025-11-19
            server.addChange("bacon", "LineageOS/android_frameworks_base", "Next one", "2025-12-11 10:00:00", "", "901");
            server.addChange("bacon", "LineageOS/android_device_oneplus_bacon", "Next two", "2025-12-10 20:00:00", "", "900");
            server.addChange("bacon", "LineageOS/android_frameworks_base", "In b2 first", "2025-12-01 10:00:00", "", "700");
            server.addChange("bacon", "LineageOS/android_device_oneplus_bacon", "In b2 second", "2025-11-29 10:00:00", "", "699");
            server.addChange("bacon", "LineageOS/android_build", "In b1", "2025-11-24 10:00:00", "", "600");
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(300);
        // The result is dropped; the call clears the activities started during start-up, so later
        // lists hold only those the test itself causes.
        Screen.startedActivities(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Position 0 yields the old-builds view; any other position yields the next-nightly view, so
     * callers that pass 1 use only the page switch.
     */
    View page(int position) throws Exception {
        activity.viewPager.setCurrentItem(position);
        Screen.settle(100);
        View page = position == 0 ? activity.oldBuildsFragment.getView() : activity.nightlyFragment.getView();
        // Laying out after the switch creates the list rows that tests then reach with getChildAt.
        layout();
        return page;
    }

    /**
     * Measures the whole window at exactly 480 by 800 pixels and lays it out. List views create
     * their visible row views only in a layout pass, so without this getChildAt would find no
     * rows.
     */
    void layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** Taps the page's check button and lets the check finish; returns the page. */
    View check(int position) throws Exception {
        View page = page(position);
        ((Button) page.findViewById(position == 0 ? R.id.oldButton : R.id.checkNextButton)).performClick();
        // Three seconds lets the network check and its list update finish. The second layout
        // builds rows for the new data, and the short settle runs whatever that layout posted.
        Screen.settle(3000);
        layout();
        Screen.settle(100);
        return page;
    }

    String state(View page) {
        // Any page that is not the current old-builds view is read through the next-nightly page's
        // status text.
        return ((TextView) page.findViewById(page == activity.oldBuildsFragment.getView() ? R.id.statoTextView : R.id.statoNextTextView)).getText().toString();
    }

    List<String> startedUris() {
        List<String> out = new ArrayList<>();
        for (Intent intent : Screen.startedActivities(activity))
            out.add(intent.getDataString());
        return out;
    }

    /**
     * Searches only the page's direct children; it returns null when the floating button sits
     * deeper or is absent.
     */
    static NightlyFab fab(View nextPage) {
        ViewGroup group = (ViewGroup) nextPage;
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof NightlyFab)
                return (NightlyFab) group.getChildAt(i);
        return null;
    }

    /** The two builds before the newest, each with its changes; the rating row of each. */
    @Test
    public void oldBuildsListsBuildsWithTheirChangesAndRatings() throws Exception {
        // The entity is saved before the check so the page's rating fetch finds it. The metadata
        // counts votes per star: 1 vote of 3, 2 of 4 and 3 of 5, which makes 6 votes summing 3 + 8
        // + 15 = 26.
        Entity rated = Entity.newInstance("http://www.devstudio.example/" + B2, B2);
        rated.setMetaData("{\"ratingLabel1\":0,\"ratingLabel2\":0,\"ratingLabel3\":1,\"ratingLabel4\":2,\"ratingLabel5\":3}");
        EntityUtils.saveEntity(rated);
        start(true);
        View page = check(0);
        ExpandableListView list = (ExpandableListView) page.findViewById(R.id.oldExpandableListView);
        assertEquals(activity.getString(R.string.message_lastBuilds), state(page));
        // Two groups, B2 and B1, the builds before the newest; B0 is on the server but not listed.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        List<String> texts = Screen.texts(page);
        assertTrue(texts.toString(), texts.contains(B2) && texts.contains(B1) && !texts.contains(B3));
        // the rated build shows its average (26 / 6 votes); the other one, unknown to the
        // stand-in, takes the not-found path: no rating, no toast
        assertEquals(4f, ((RatingBar) list.getChildAt(0).findViewById(R.id.list_header_ratingBar)).getRating(), 0f);
        // With both groups collapsed, child 1 is B1's header; it shows 0 because no entity was
        // saved for B1.
        assertEquals(0f, ((RatingBar) list.getChildAt(1).findViewById(R.id.list_header_ratingBar)).getRating(), 0f);
        assertNotEquals(activity.getString(R.string.errorRetrievingRatings2build), ShadowToast.getTextOfLatestToast());

        list.expandGroup(0);
        list.expandGroup(1);
        layout();
        texts = Screen.texts(page);
        List<String> rows = new ArrayList<>(texts);
        // retainAll keeps the page's order, so the assertion checks order too: each header with
        // its vote count, then that build's changes from newest to oldest.
        rows.retainAll(Arrays.asList(B2, "(6)", "In b2 first", "In b2 second", B1, "(0)", "In b1"));
        assertEquals(Arrays.asList(B2, "(6)", "In b2 first", "In b2 second", B1, "(0)", "In b1"), rows);
        assertFalse(texts.contains("In the newest") || texts.contains("Next one") || texts.contains(B0));
    }

    /** A tap on a change opens its review page. */
    @Test
    public void oldBuildsTapOnAChangeOpensItsReview() throws Exception {
        start(true);
        ExpandableListView list = (ExpandableListView) check(0).findViewById(R.id.oldExpandableListView);
        list.expandGroup(0);
        list.expandGroup(1);
        layout();
        // With both groups open, the flat rows are B2's header (0), its two changes (1, 2), B1's
        // header (3) and B1's change (4). Child 0 of group 1 therefore maps to flat position 4,
        // the change numbered 600.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(list.getChildAt(flat), flat, flat);
        assertEquals(Collections.singletonList("http://review.cyanogenmod.com/600"), startedUris());
    }

    /** A long press on a build, confirmed, downloads it into the app folder and checks it. */
    @Test
    public void oldBuildsLongPressDownloadsTheBuild() throws Exception {
        // External storage is set to mounted before the download is enqueued, so the app sees it
        // as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A second change in B1 gives its group two child rows, which the flat position 3 used
        // below needs.
        server.addChange("bacon", "LineageOS/android_build", "In b1 too", "2025-11-23 10:00:00", "", "599");
        start(true);
        ExpandableListView list = (ExpandableListView) check(0).findViewById(R.id.oldExpandableListView);
        list.expandGroup(0);
        layout();
        // a change offers nothing, also in the second build with the first one closed
        ShadowDialog.reset();
        // With only group 0 open, row 1 is B2's first change.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        list.collapseGroup(0);
        list.expandGroup(1);
        layout();
        // Now group 0 is closed and group 1 open: row 1 is B1's header and rows 2 and 3 are its
        // two changes, so row 3 is a change of the second build.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, 3);
        assertNull(ShadowDialog.getLatestDialog());
        // Row 1 is now B1's header, and a long press on a build asks for confirmation naming it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        assertTrue(Screen.dialogTexts().toString(), Screen.dialogTexts().contains(activity.getString(R.string.areYouSure) + " " + B1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle(300);
        assertEquals(activity.getString(R.string.downloadingFullZip), ShadowToast.getTextOfLatestToast());

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The app keeps the enqueued download's id under this preference key; -1 means none is
        // stored.
        long id = PreferenceManager.getDefaultSharedPreferences(activity).getLong("idDownloadLabel", -1);
        assertEquals(1, shadowOf(manager).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals("https://download.lineageos.org/builds/full/bacon/" + B1, request.getUri().toString());
        // LegacyStorageRequestShadow, set in @Config, places public-folder destinations under the
        // external storage directory, and this expected path relies on that.
        File zip = new File(Environment.getExternalStorageDirectory(), LineageUpdateHelper.appFolderName + "/" + B1);
        assertEquals(zip.getPath(), request.getDestination().getPath());

        // the host's part: fetch the file, mark the download done, tell the app (the phone's
        // battery state is always there)
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            // Writes the served bytes to the destination file, so the app's completion handling
            // has a real zip to check.
            Files.write(zip.toPath(), in.readAllBytes());
        }
        // Moves the request from the pending status the shadow gave it at construction to
        // successful, as a finished download would be.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The completion broadcast names the stored id; 1.5 seconds lets the app check the file
        // and post its notification and dialog.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Screen.settle(1500);
        List<String> notes = new ArrayList<>();
        // Each notification becomes "title: text", so the check below needs B1's title and the
        // checksum-ok text in the same notification.
        for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            notes.add(shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        assertTrue(notes.toString(), notes.contains(B1 + ": " + activity.getString(R.string.checkMD5_ok)));
        assertTrue(Screen.dialogTexts().toString(), Screen.dialogTexts().toString().contains(B1));
    }

    /** A check still running when the screen turns ends without a crash. */
    @Test
    public void checkEndingAfterTheScreenTurnsDoesNotCrash() throws Exception {
        // One server serves both passes, so what the first pass added is still there for the
        // second.
        for (int position : new int[]{0, 2}) {
            start(position == 0);   // the builds and changes once
            ((Button) page(position).findViewById(position == 0 ? R.id.oldButton : R.id.checkNextButton)).performClick();
            // The activity is recreated while the request is still pending, so the answer reaches
            // the old instance. The settle runs it, and the test passes only if nothing throws.
            activity.recreate();
            Screen.settle(3000);
        }
    }

    /** The next build's state and the changes made since the newest build. */
    @Test
    public void nextNightlyListsChangesSinceTheNewestBuild() throws Exception {
        start(true);
        View page = check(2);
        assertEquals(activity.getString(R.string.message_next_build), state(page));
        ListView list = (ListView) page.findViewById(R.id.nextChangelogListView);
        // Only the two changes after B3 count; the change belonging to the newest build is left
        // out.
        assertEquals(2, list.getCount());
        List<String> texts = Screen.texts(page);
        // indexOf also checks order: the later change, numbered 901, comes first.
        assertTrue(texts.toString(), texts.indexOf("Next one") >= 0 && texts.indexOf("Next one") < texts.indexOf("Next two")
                && !texts.contains("In the newest"));
    }

    /** A tap opens the change's review page, a long press shares it. */
    @Test
    public void nextNightlyTapOpensTheReviewLongPressShares() throws Exception {
        start(true);
        ListView list = (ListView) check(2).findViewById(R.id.nextChangelogListView);
        // Row 0 is the newest change, numbered 901.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Collections.singletonList("http://review.cyanogenmod.com/901"), startedUris());

        // Row 1 is the change numbered 900. Its long press opens the share dialog, whose first
        // item builds the tweet link from the change subject and the device code.
        assertTrue(list.getChildAt(1).performLongClick());
        Screen.settle(100);
        assertTrue(Screen.dialogTexts().toString(), Screen.dialogTexts().contains(activity.getString(R.string.shareTwitter)));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        Screen.settle(100);
        List<String> shared = startedUris();
        assertEquals(1, shared.size());
        assertTrue(shared.get(0), shared.get(0).startsWith("https://twitter.com/intent/tweet?text=%23LineageOS Next two (bacon)"));
    }

    /** Each page shows only its own floating button; the next build's one checks. */
    @Test
    public void floatingButtonsFollowThePages() throws Exception {
        start(true);
        View next = page(2);
        // Visiting 1, then 0, then 2 checks the buttons one page at a time: only the current
        // page's floating button is visible.
        for (int position : new int[]{1, 0, 2}) {
            page(position);
            if (position == 2)
                next = activity.nightlyFragment.getView();   // made again, page 0 being two pages away
            assertEquals("page " + position, position == 1 ? View.VISIBLE : View.INVISIBLE, activity.currentBuildFragment.fab.getVisibility());
            assertEquals("page " + position, position == 2 ? View.VISIBLE : View.INVISIBLE, fab(next).getVisibility());
        }
        // The next page's floating button starts the same check as its button. The toast text is
        // the failure message in case the state differs, and the button is enabled once the check
        // ends.
        fab(next).performClick();
        Screen.settle(3000);
        assertEquals(String.valueOf(ShadowToast.getTextOfLatestToast()), activity.getString(R.string.message_next_build), state(next));
        assertTrue(fab(next).isEnabled());
    }

    // ---- error paths and other branches, each on both tabs ----

    @Test
    public void noConnectionShowsTheDialog() throws Exception {
        start(true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline. Each tab's button then shows the no-connection
        // dialog without reaching the changes API, which the last assertion checks over all
        // requests.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int position : new int[]{0, 2}) {
            ShadowDialog.reset();
            ((Button) page(position).findViewById(position == 0 ? R.id.oldButton : R.id.checkNextButton)).performClick();
            assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.error_noConnection)));
        }
        assertFalse(server.requests().toString(), server.requests().toString().contains("/api/changes/"));
    }

    @Test
    public void serverDownShowsTheRetryToast() throws Exception {
        start(true);
        // Both hosts answer 500, so each tab's check ends with the retry toast. The toast is reset
        // for each tab, so the other tab's toast cannot satisfy the check.
        server.failHost("logs.downloader.example", 500);
        server.failHost("download.lineageos.org", 500);
        for (int position : new int[]{2, 0}) {
            ShadowToast.reset();
            check(position);
            assertEquals(activity.getString(R.string.error_connecting_retry), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void deviceNotSupportedByTheChangelogSite() throws Exception {
        start(true);
        // The device code changes after start, so each check looks up a device missing from the
        // server's supported list.
        LineageUpdateHelper.device = "othercode";
        for (int position : new int[]{2, 0})
            assertEquals(activity.getString(R.string.deviceNotSupported), state(check(position)));
    }

    @Test
    public void noChangesShowNoChangelog() throws Exception {
        // one build before the newest, and no change before it or after the newest
        start(false);
        // The next page has no change after B3, and no change older than B2 exists, so both pages
        // show the no-changelog state.
        for (int position : new int[]{2, 0})
            assertEquals(activity.getString(R.string.noChangelog), state(check(position)));
        // One group, B2, the only build before the newest.
        assertEquals(1, ((ExpandableListView) page(0).findViewById(R.id.oldExpandableListView)).getExpandableListAdapter().getGroupCount());
    }
}
