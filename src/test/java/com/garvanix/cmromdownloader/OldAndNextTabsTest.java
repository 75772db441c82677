package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;
import unnamed.LineageUpdateHelper;
import unnamed.NightlyFab;

/**
 * The old-builds page (0) and the next-nightly page (2) of the main screen, used as a person would,
 * against builds and changes on the stand-in server for the stand-in device (bacon, 16.0 nightly).
 */
@RunWith(RobolectricTestRunner.class)
public class OldAndNextTabsTest {

    static final String B3 = "lineage-16.0-20251210-nightly-bacon-signed.zip";
    static final String B2 = "lineage-16.0-20251203-nightly-bacon-signed.zip";
    static final String B1 = "lineage-16.0-20251126-nightly-bacon-signed.zip";
    static final String B0 = "lineage-16.0-20251119-nightly-bacon-signed.zip";

    StubServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.addBuild("bacon", "nightly", B3, "16.0", 1765350000L, new byte[]{3});   // 2025-12-10 07:00 UTC, the newest
        server.addBuild("bacon", "nightly", B2, "16.0", 1764745200L, new byte[]{2});   // 2025-12-03
        server.addBuild("bacon", "nightly", B1, "16.0", 1764140400L, new byte[]{1});   // 2025-11-26
        server.addBuild("bacon", "nightly", B0, "16.0", 1763535600L, new byte[]{0});   // 2025-11-19
        server.addChange("bacon", "LineageOS/android_frameworks_base", "Next one", "2025-12-11 10:00:00", "", "901");
        server.addChange("bacon", "LineageOS/android_device_oneplus_bacon", "Next two", "2025-12-10 20:00:00", "", "900");
        server.addChange("bacon", "LineageOS/android_packages_apps_Settings", "In the newest", "2025-12-08 10:00:00", "", "800");
        server.addChange("bacon", "LineageOS/android_frameworks_base", "In b2 first", "2025-12-01 10:00:00", "", "700");
        server.addChange("bacon", "LineageOS/android_device_oneplus_bacon", "In b2 second", "2025-11-29 10:00:00", "", "699");
        server.addChange("bacon", "LineageOS/android_build", "In b1", "2025-11-24 10:00:00", "", "600");
        server.addSupportedDevice("16.0", "bacon");
        // what an earlier test learnt about the changelog site
        LineageUpdateHelper.isChangelogSupported = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(300);
        Screen.startedActivities(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    View page(int position) throws Exception {
        activity.viewPager.setCurrentItem(position);
        Screen.settle(100);
        View page = position == 0 ? activity.mainFragment.getView() : activity.nightlyFragment.getView();
        layout();
        return page;
    }

    void layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    List<String> startedUris() {
        List<String> out = new ArrayList<>();
        for (Intent intent : Screen.startedActivities(activity))
            out.add(intent.getDataString());
        return out;
    }

    static NightlyFab fab(View nextPage) {
        ViewGroup group = (ViewGroup) nextPage;
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof NightlyFab)
                return (NightlyFab) group.getChildAt(i);
        return null;
    }

    /** Job 1: the two builds before the newest, each with its changes and rating; tap, long press. */
    @Test
    public void oldBuildsListsBuildsWithTheirChanges() throws Exception {
        Entity rated = Entity.newInstance("http://www.devstudio.example/" + B2, B2);
        rated.setMetaData("{\"ratingLabel1\":0,\"ratingLabel2\":0,\"ratingLabel3\":1,\"ratingLabel4\":2,\"ratingLabel5\":3}");
        EntityUtils.saveEntity(rated);
        View page = page(0);
        ((Button) page.findViewById(R.id.oldButton)).performClick();
        Screen.settle(3000);
        layout();
        Screen.settle(100);

        ExpandableListView list = (ExpandableListView) page.findViewById(R.id.oldExpandableListView);
        assertEquals(activity.getString(R.string.message_lastBuilds), ((TextView) page.findViewById(R.id.statoTextView)).getText().toString());
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        List<String> texts = Screen.texts(page);
        assertTrue(texts.toString(), texts.contains(B2) && texts.contains(B1) && !texts.contains(B3));
        // the rated build shows its average (26 / 6 votes), the other one the not-found path: no toast
        assertEquals(4f, ((RatingBar) list.getChildAt(0).findViewById(R.id.list_header_ratingBar)).getRating(), 0f);
        assertTrue(texts.contains("(6)"));
        assertFalse(activity.getString(R.string.errorRetrievingRatings2build).equals(ShadowToast.getTextOfLatestToast()));

        list.expandGroup(0);
        list.expandGroup(1);
        layout();
        texts = Screen.texts(page);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("In b2 first", "In b2 second", "In b1")));
        assertFalse(texts.contains("In the newest") || texts.contains("Next one"));

        // a tap on the change of the second build opens its review page
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(list.getChildAt(flat), flat, flat);
        assertEquals(java.util.Collections.singletonList("http://review.cyanogenmod.com/600"), startedUris());

        // a long press on a change offers nothing, on a build the download of that build
        ShadowDialog.reset();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        assertEquals(null, ShadowDialog.getLatestDialog());
        int header = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(header), header, header);
        List<String> dialog = Screen.dialogTexts();
        assertTrue(dialog.toString(), dialog.contains(activity.getString(R.string.areYouSure) + " " + B1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.settle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 2: the changes made since the newest build; tap opens the review, long press shares. */
    @Test
    public void nextNightlyListsChangesSinceTheNewestBuild() throws Exception {
        View page = page(2);
        ((Button) page.findViewById(R.id.checkNextButton)).performClick();
        Screen.settle(3000);
        layout();

        assertEquals(activity.getString(R.string.message_next_build), ((TextView) page.findViewById(R.id.statoNextTextView)).getText().toString());
        ListView list = (ListView) page.findViewById(R.id.nextChangelogListView);
        assertEquals(2, list.getCount());
        List<String> texts = Screen.texts(page);
        assertTrue(texts.toString(), texts.contains("Next one") && texts.contains("Next two") && !texts.contains("In the newest"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(java.util.Collections.singletonList("http://review.cyanogenmod.com/901"), startedUris());

        assertTrue(list.getChildAt(1).performLongClick());
        Screen.settle(100);
        Dialog menu = ShadowDialog.getLatestDialog();
        List<String> entries = Screen.dialogTexts();
        assertTrue(entries.toString(), entries.contains(activity.getString(R.string.shareTwitter)));
        ListView items = ((AlertDialog) menu).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        Screen.settle(100);
        List<String> shared = startedUris();
        assertEquals(1, shared.size());
        assertTrue(shared.get(0), shared.get(0).startsWith("https://twitter.com/intent/tweet?text=%23LineageOS Next two (bacon)"));
    }

    /** Job 3: the next-nightly floating button shows on its page only; the current page keeps its own. */
    @Test
    public void floatingButtonsFollowThePages() throws Exception {
        View next = page(2);
        assertEquals(View.VISIBLE, fab(next).getVisibility());
        page(1);
        assertEquals(View.INVISIBLE, fab(next).getVisibility());
        assertEquals(View.VISIBLE, activity.listFragment.fab.getVisibility());
        page(0);
        assertEquals(View.INVISIBLE, fab(next).getVisibility());
        // back on its page (made again, page 0 being two pages away) the floating button checks as
        // the check button does
        next = page(2);
        assertEquals(View.VISIBLE, fab(next).getVisibility());
        fab(next).performClick();
        Screen.settle(3000);
        assertEquals(String.valueOf(ShadowToast.getTextOfLatestToast()), activity.getString(R.string.message_next_build),
                ((TextView) next.findViewById(R.id.statoNextTextView)).getText().toString());
        assertTrue(fab(next).isEnabled());
    }

    // ---- error paths ----

    @Test
    public void noConnectionShowsTheDialogOnBothTabs() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        ((Button) page(0).findViewById(R.id.oldButton)).performClick();
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.error_noConnection)));
        ShadowDialog.reset();
        ((Button) page(2).findViewById(R.id.checkNextButton)).performClick();
        assertTrue(Screen.dialogTexts().contains(activity.getString(R.string.error_noConnection)));
        assertFalse(server.requests().toString(), server.requests().toString().contains("/api/changes/"));
    }

    @Test
    public void serverDownShowsTheRetryToastOnBothTabs() throws Exception {
        server.failHost("logs.downloader.example", 500);
        server.failHost("download.lineageos.org", 500);
        String retry = activity.getString(R.string.error_connecting_retry);
        ((Button) page(2).findViewById(R.id.checkNextButton)).performClick();
        Screen.settle(2000);
        assertEquals(retry, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((Button) page(0).findViewById(R.id.oldButton)).performClick();
        Screen.settle(2000);
        assertEquals(retry, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceNotSupportedByTheChangelogSite() throws Exception {
        LineageUpdateHelper.device = "othercode";
        String notSupported = activity.getString(R.string.deviceNotSupported);
        View next = page(2);
        ((Button) next.findViewById(R.id.checkNextButton)).performClick();
        Screen.settle(2000);
        assertEquals(notSupported, ((TextView) next.findViewById(R.id.statoNextTextView)).getText().toString());
        View old = page(0);
        ((Button) old.findViewById(R.id.oldButton)).performClick();
        Screen.settle(2000);
        assertEquals(notSupported, ((TextView) old.findViewById(R.id.statoTextView)).getText().toString());
    }

    @Test
    public void noChangeSinceTheNewestBuild() throws Exception {
        server.stop();
        server = StubServer.start();
        server.addBuild("bacon", "nightly", B3, "16.0", 1765350000L, new byte[]{3});
        server.addChange("bacon", "LineageOS/android_build", "In the newest", "2025-12-08 10:00:00", "", "800");
        server.addSupportedDevice("16.0", "bacon");
        View next = page(2);
        ((Button) next.findViewById(R.id.checkNextButton)).performClick();
        Screen.settle(2000);
        assertEquals(activity.getString(R.string.noChangelog), ((TextView) next.findViewById(R.id.statoNextTextView)).getText().toString());
    }
}
