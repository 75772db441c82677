/*
 * Tests ratings on the current-build page and in RatingsActivity against StubServer. rate() posts
 * a signed rating as another user would. open() builds the rating screen for an intent from
 * ratingsIntent() and waits for its fetch, and storedRow() reads the local rating_table row the
 * screen writes after a send. Each test gets a fresh server, and tearDown also closes the database
 * singleton so the next test's application opens its own.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.activities.RatingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import stubs.server.StubServer;
import unnamed.DatabaseHelper;
import unnamed.RatingsApi;

/**
 * The current-build page's ratings and comment count, and the rating screen, against ratings kept by
 * the stand-in server for the stand-in device's build (lineage-16.0-20190715-nightly-bacon).
 */
@RunWith(RobolectricTestRunner.class)
public class RatingsTest {

    /**
     * The installed build, which the main screen reports as running; OTHER is a build the device
     * never ran.
     */
    static final String ZIP = "lineage-16.0-20190715-nightly-bacon-signed.zip";
    static final String OTHER = "lineage-16.0-20190708-nightly-bacon-signed.zip";

    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        if (DatabaseHelper.instance != null)
            DatabaseHelper.instance.close();
    }

    /** What another user sends from the rating screen, straight to the insert endpoint. */
    static void rate(String build, int general, int detail) throws Exception {
        // Stability, battery and performance all take the detail value.
        String json = "{\"name_build\":\"" + build + "\",\"generalRating\":" + general + ",\"stabilityRating\":" + detail
                + ",\"batteryRating\":" + detail + ",\"performanceRating\":" + detail + "}";
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://ratings.example/app/logs_api/v2/ratings_insert.php").openConnection();
        c.setDoOutput(true);
        // The payload is signed with RatingsApi before it is posted, and the server's first answer
        // line must start with OK-.
        c.getOutputStream().write(RatingsApi.signPayloadAlt(json).getBytes());
        assertTrue(new BufferedReader(new InputStreamReader(c.getInputStream())).readLine().startsWith("OK-"));
    }

    /**
     * One second lets the screen fetch the online rating before the test reads it.
     */
    static RatingsActivity open(Intent intent) throws Exception {
        RatingsActivity screen = Robolectric.buildActivity(RatingsActivity.class, intent).setup().get();
        Screen.settle(1000);
        return screen;
    }

    static Intent ratingsIntent(String build) {
        return new Intent(RuntimeEnvironment.getApplication(), RatingsActivity.class).putExtra("name_buildIntentExtra", build);
    }

    static RatingBar bar(RatingsActivity s, int id) {
        return (RatingBar) s.findViewById(id);
    }

    static void setBars(RatingsActivity s, int general, int stability, int battery, int performance) {
        bar(s, R.id.generalRatingBar).setRating(general);
        bar(s, R.id.stabilityRatingBar).setRating(stability);
        bar(s, R.id.batteryRatingBar).setRating(battery);
        bar(s, R.id.performanceRatingBar).setRating(performance);
    }

    static String text(RatingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /**
     * Returns {row count, online id, general, stability} for the build's first row, or null when
     * the build has no row.
     */
    int[] storedRow(RatingsActivity s, String build) {
        Cursor c = DatabaseHelper.getInstance(s).query("SELECT idRecordOnline, rateGeneral, rateStability FROM rating_table WHERE build = ?", new String[]{build});
        int[] row = c.moveToFirst() ? new int[]{c.getCount(), c.getInt(0), c.getInt(1), c.getInt(2)} : null;
        c.close();
        return row;
    }

    /** Stars and votes, comment count, error text; the rows open the rating screen and the comments page. */
    @Test
    public void currentBuildPageShowsRatingsAndComments() throws Exception {
        rate(ZIP, 4, 4);
        rate(ZIP, 5, 5);
        // Votes of 4, 5 and 3 give a mean of 4 over 3 votes; the vote for OTHER counts for
        // neither.
        rate(ZIP, 3, 3);
        rate(OTHER, 1, 1);
        server.addComment("bacon", ZIP);
        server.addComment("bacon", ZIP);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.settle(1500);
        // Clears the activities started during start-up, so get(0) below is the one the tap
        // started.
        Screen.startedActivities(activity);
        View page = activity.currentBuildFragment.getView();

        assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutStatoRating).getVisibility());
        assertEquals(4f, ((RatingBar) page.findViewById(R.id.ratingbarBuild)).getRating(), 0f);
        assertEquals("3", ((TextView) page.findViewById(R.id.numberRatingsTextView)).getText().toString());
        assertEquals("2", ((TextView) page.findViewById(R.id.commentCountTextView)).getText().toString());

        page.findViewById(R.id.ratingBarLayout).performClick();
        Intent started = Screen.startedActivities(activity).get(0);
        assertEquals(RatingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ZIP, started.getStringExtra("name_buildIntentExtra"));
        page.findViewById(R.id.commentBuildLayout).performClick();
        started = Screen.startedActivities(activity).get(0);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://logs.downloader.example/16.0/bacon/" + ZIP + "#comments", started.getDataString());

        // the ratings host fails: the page tells so when it fetches again
        server.failHost("ratings.example", 500);
        activity.currentBuildFragment.fetchRatingsAndComments();
        Screen.settle(1000);
        assertEquals(activity.getString(R.string.errorRetrievingRatings), ShadowToast.getTextOfLatestToast());
    }

    /** The screen for the running build: name, online rating, bars enable the buttons, rate and comment. */
    @Test
    public void ratingScreenSendsRatingAndOpensComments() throws Exception {
        // One earlier vote of 2 makes the online line read with 2.0 and 1 vote; the empty
        // installed label means the build may be rated.
        rate(ZIP, 2, 2);
        RatingsActivity screen = open(ratingsIntent(ZIP));
        assertEquals("16.0-20190715-nightly-bacon", text(screen, R.id.nameBuild_ratingsactivity));
        assertEquals("", text(screen, R.id.installedIndication_txtView));
        assertEquals(screen.getString(R.string.onlineRating_ratingsactivity, 2.0, 1), text(screen, R.id.onlineRating_ratingsactivity));
        Button send = (Button) screen.findViewById(R.id.sendRatingButton);
        Button sendAndComment = (Button) screen.findViewById(R.id.sendCommentButton);
        // Both send buttons stay disabled until a general rating is set.
        assertFalse(send.isEnabled() || sendAndComment.isEnabled());

        bar(screen, R.id.generalRatingBar).setRating(4);
        assertTrue(send.isEnabled() && sendAndComment.isEnabled());
        // A general rating of 4 against the mean of 5, 4 and 4 (4.33) is within one, so the send
        // goes through.
        setBars(screen, 4, 5, 4, 4);
        sendAndComment.performClick();
        Screen.settle(1000);

        assertEquals(screen.getString(R.string.ratingSentSuccess) + ". " + screen.getString(R.string.thanksForVote), ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.ratings(ZIP).size());
        // The new rating is the server's second record, and index 1 of a record is its general
        // value.
        assertEquals(4, server.ratings(ZIP).get(1)[1]);
        // The screen stores the build name in lower case.
        int[] row = storedRow(screen, ZIP.toLowerCase());
        assertEquals(server.ratings(ZIP).get(1)[0], row[1]);
        assertEquals(4, row[2]);
        assertEquals(5, row[3]);
        // A successful first send grants the reduced-ads right. The screen then finishes and, for
        // send-and-comment, opens the comments page.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("reductionAdsRights", false));
        assertTrue(screen.isFinishing());
        Intent comments = Screen.startedActivities(screen).get(0);
        assertEquals("https://logs.downloader.example/16.0/bacon/" + ZIP + "#comments", comments.getDataString());
    }

    /** Installed label: a build never flashed nor running cannot be rated; one flashed (builds_downloaded) can. */
    @Test
    public void onlyInstalledBuildsCanBeRated() throws Exception {
        server.failHost("ratings.example", 500);
        RatingsActivity screen = open(ratingsIntent(OTHER));
        // Never installed: the label says so and the bars are disabled. The failing ratings host
        // puts the error text where the online rating would be.
        assertEquals("(" + screen.getString(R.string.neverInstalled) + ")", text(screen, R.id.installedIndication_txtView));
        assertFalse(bar(screen, R.id.generalRatingBar).isEnabled());
        assertEquals(screen.getString(R.string.errorRetrievingRatings2build), text(screen, R.id.onlineRating_ratingsactivity));

        ContentValues flashed = new ContentValues();
        flashed.put("name", OTHER.toLowerCase());
        flashed.put("has_been_flashed", 1);
        // A builds_downloaded row marked as flashed makes the build count as installed the next
        // time the screen opens.
        DatabaseHelper.getInstance(screen).database.insert("builds_downloaded", null, flashed);
        screen = open(ratingsIntent(OTHER));
        assertEquals("", text(screen, R.id.installedIndication_txtView));
        assertTrue(bar(screen, R.id.generalRatingBar).isEnabled());
    }

    /** The general rating must lie within one of the mean of the other three; otherwise nothing is sent. */
    @Test
    public void generalRatingMustBeNearTheMean() throws Exception {
        RatingsActivity screen = open(ratingsIntent(ZIP));
        Button send = (Button) screen.findViewById(R.id.sendRatingButton);
        // general, stability, battery, performance, valid
        int[][] cases = {{2, 3, 3, 3, 1}, {4, 3, 3, 3, 1}, {1, 3, 3, 3, 0}, {5, 3, 3, 3, 0},
                {5, 4, 3, 3, 0}, {2, 4, 3, 3, 0}, {3, 5, 1, 3, 1}, {1, 1, 1, 1, 1}};
        int sent = 0;
        for (int[] k : cases) {
            ShadowToast.reset();
            setBars(screen, k[0], k[1], k[2], k[3]);
            send.performClick();
            // A valid send needs time for its request; an invalid one only shows a toast.
            Screen.settle(k[4] == 1 ? 800 : 100);
            String toast = ShadowToast.getTextOfLatestToast();
            // Uses the same float division as the expected message, so 4, 3, 3 gives 3.3333333.
            String mean = String.valueOf((k[1] + k[2] + k[3]) / 3.0f);
            if (k[4] == 1) {
                sent++;
                assertTrue(toast, toast.startsWith(screen.getString(R.string.ratingSentSuccess)));
                // After the first insert the screen modifies the same record, so get(0) holds each
                // valid send's general value.
                assertEquals(k[0], server.ratings(ZIP).get(0)[1]);
            } else {
                assertEquals(screen.getString(R.string.generalRatingNotValid) + " (" + mean + ")", toast);
            }
            // Each valid send makes exactly one insert or modify request; an invalid one makes
            // none.
            assertEquals(sent, countRequests("ratings_insert.php") + countRequests("ratings_modify.php"));
        }
        assertFalse(screen.isFinishing());
    }

    /**
     * Counts exact POST entries for one endpoint in the server's request log.
     */
    int countRequests(String endpoint) {
        int n = 0;
        for (String r : server.requests())
            if (r.equals("POST https://ratings.example/app/logs_api/v2/" + endpoint))
                n++;
        return n;
    }

    /** Insert the first time, modify after (also on a stored row an insert answered without an id). */
    @Test
    public void firstSendInsertsLaterSendsModify() throws Exception {
        RatingsActivity screen = open(ratingsIntent(ZIP));
        setBars(screen, 3, 3, 3, 3);
        screen.findViewById(R.id.sendRatingButton).performClick();
        Screen.settle(800);
        assertEquals(1, countRequests("ratings_insert.php"));
        int id = server.ratings(ZIP).get(0)[0];
        assertEquals(id, storedRow(screen, ZIP.toLowerCase())[1]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("reductionAdsRights", false));

        // next visit: modify with the online id
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("reductionAdsRights", false).commit();
        screen = open(ratingsIntent(ZIP));
        // Reopening loads the stored stability of 3 into its bar.
        assertEquals(3f, bar(screen, R.id.stabilityRatingBar).getRating(), 0f);
        setBars(screen, 5, 5, 4, 5);
        screen.findViewById(R.id.sendRatingButton).performClick();
        Screen.settle(800);
        assertEquals(1, countRequests("ratings_insert.php"));
        assertEquals(1, countRequests("ratings_modify.php"));
        assertEquals(1, server.ratings(ZIP).size());
        assertEquals(5, server.ratings(ZIP).get(0)[1]);
        assertEquals(5, storedRow(screen, ZIP.toLowerCase())[2]);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("reductionAdsRights", false));

        // a stored row whose insert was answered a plain "OK" (id -1) still modifies, not inserts again
        ContentValues noId = new ContentValues();
        noId.put("idRecordOnline", -1);
        // Sets the online id of every stored row to -1.
        DatabaseHelper.getInstance(screen).database.update("rating_table", noId, null, null);
        screen = open(ratingsIntent(ZIP));
        setBars(screen, 2, 2, 2, 2);
        screen.findViewById(R.id.sendRatingButton).performClick();
        Screen.settle(800);
        assertEquals(1, countRequests("ratings_insert.php"));
        assertEquals(2, countRequests("ratings_modify.php"));
        assertEquals(1, server.ratings(ZIP).size());
        assertEquals(2, server.ratings(ZIP).get(0)[1]);
        // row[0] is 1: the modify left a single local row.
        assertEquals(1, storedRow(screen, ZIP.toLowerCase())[0]);
    }
}
