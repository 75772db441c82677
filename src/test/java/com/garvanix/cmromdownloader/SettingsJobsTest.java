/*
 * Drives each setting on the settings screen the way a person would, then checks the stored
 * preference, the row's summary, alarms, toasts, started intents and files. Every test starts from
 * SettingsScreen.setUp, calls open() to reach the screen through the main page's menu, and acts
 * through tap, choose, press and pickTime. Work that finishes later, such as file copies, request
 * traffic or billing setup, is polled with waitFor. Some rows only react for an ad-free user, so
 * those tests set LineageUpdateHelper.adsRemoved first, and tearDown clears it again.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toolbar;

import com.android.vending.billing.IInAppBillingService;
import com.garvanix.cmromdownloader.activities.Preferences;
import com.garvanix.cmromdownloader.receiver.CheckBuildReceiver;
import com.garvanix.cmromdownloader.receiver.FlashReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.LineageUpdateHelper;

/** Each setting's job, done on the settings screen as a person does it. */
public class SettingsJobsTest extends SettingsScreen {
    /**
     * Extra key that marks a VIEW intent opened in the custom-tab (in-app) browser;
     * linksOpenTheirPages expects it on every link until inAppBrowserLabel is turned off.
     */
    static final String TAB = "android.support.customtabs.extra.TOOLBAR_COLOR";

    /**
     * Creates any missing parent folders, writes the text in the platform charset and returns the
     * same file, so a call can build a file and pass it on in one expression.
     */
    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    /**
     * Decodes with the same platform charset that write uses, so the text that write stored comes
     * back unchanged.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void opensWithToolbarAndSummaries_backClosesIt() throws Exception {
        // setUp stores TWRP, which keeps the recovery prompt away; removing it makes open() show
        // the recovery list, and item 1 of that list is expected to store CWM.
        prefs.edit().remove("recoveryInstalledLabel").commit();
        open();
        ListView recoveries = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        recoveries.performItemClick(recoveries.getChildAt(1), 1, 1);
        assertEquals("CWM", prefs.getString("recoveryInstalledLabel", null));
        Toolbar bar = (Toolbar) screen.findViewById(R.id.settings_toolbar);
        // The title is expected to read the app name followed by its version name and, in
        // brackets, its version code.
        assertEquals("CM ROM Downloader 1.0 (1)", bar.getTitle().toString());
        // The first ImageButton in the toolbar is its navigation button, and pressing it should
        // finish the screen.
        first(bar, ImageButton.class).performClick();
        assertTrue(screen.isFinishing());

        Calendar last = Calendar.getInstance();
        last.set(2025, Calendar.DECEMBER, 1, 9, 30);
        // A scheduled check at 07:05 today (next with no interval), a fixed last-check time, a
        // 03:30 flash time and a rating of 4. The summaries below are expected to show each of
        // these.
        prefs.edit().putLong("orarioSchedulingLabel2", next(7, 5, 0)).putLong("lastCheck", last.getTimeInMillis())
                .putString("orarioSchedulingFlashLabel", "03:30").putInt("flashIfVoteHigherThanLabel", 4).commit();
        open();
        // With a recovery already stored, opening the screen this second time should raise no
        // dialog.
        assertTrue(Screen.dialogTexts().isEmpty());
        assertTrue(row("choiceRecovery").contains("CWM") && row("update_size").contains("Delta"));
        // The scheduling summary joins the HH:mm of the stored time with the last check, which is
        // formatted as a short date and a 12-hour time.
        assertTrue(row("scheduling").contains("07:05 (Last check: 12/1/25 9:30 AM)"));
        assertTrue(row("schedulingAutomaticFlash").contains("03:30"));
        assertTrue(row("flashIfVoteHigherThan").contains("Flash only builds rated higher than 4 out of 5"));
    }

    @Test
    public void scheduledCheckOn_frequencyReschedules_offCancels() throws Exception {
        // A fixed last check, so the hourly reschedule below can be checked exactly: 1765350000000
        // + 3600000.
        prefs.edit().putLong("lastCheck", 1765350000000L).commit();
        // Rating the app unlocks updateFreq (see SettingsRulesTest.LOCKED), which the step below
        // changes.
        rateApp();
        open();
        tap("scheduling");
        // Cancelling the time picker must leave the checkbox unticked.
        pickTime(0, 0, false);
        assertFalse(checked("scheduling"));
        tap("scheduling");
        pickTime(0, 0, true);
        assertTrue(checked("scheduling") && row("scheduling").contains("00:00"));
        // 00:00 today has almost always passed, so next(0, 0, 0) is today's midnight with nothing
        // added, and the stored time is that exact value.
        assertEquals(next(0, 0, 0), prefs.getLong("orarioSchedulingLabel2", -1));
        assertEquals("Scheduled check starts tomorrow at 00:00", toast());
        // The alarm is expected one day after the stored time, which matches the "tomorrow" toast,
        // because midnight today has passed.
        assertEquals(next(0, 0, 0) + 86400000L, (long) alarms(CheckBuildReceiver.class).get(0));

        // Option "1" is hourly, and the alarm then moves to one hour after the last check, not
        // after the picked time.
        choose("updateFreq", "1");
        assertTrue(row("updateFreq").contains(screen.getString(R.string.everyHour)));
        assertEquals(Arrays.asList(1765350000000L + 3600000L), alarms(CheckBuildReceiver.class));

        // A second tap on the ticked row turns scheduling off. That removes the stored time,
        // cancels the alarm and puts back the default summary.
        tap("scheduling");
        assertEquals(screen.getString(R.string.schedulingDeleted), toast());
        assertFalse(prefs.contains("orarioSchedulingLabel2"));
        assertTrue(alarms(CheckBuildReceiver.class).isEmpty());
        assertTrue(row("scheduling").contains(screen.getString(R.string.summary_scheduling)));
    }

    /** As an ad-free user (the test's own flag; nothing in the app sets it). */
    @Test
    public void scheduledFlashOnAndOff_cancelPathsUntickIt() throws Exception {
        // The rows in SettingsRulesTest.LOCKED do nothing until this is set; tearDown clears it.
        LineageUpdateHelper.adsRemoved = true;
        open();
        tap("schedulingAutomaticFlash");
        assertTrue(Screen.dialogTexts().contains(screen.getString(R.string.messageWarning_automaticFlash)));
        // Refusing the warning must leave the row unticked, and so must cancelling the time picker
        // after accepting it; neither case may leave a flash alarm.
        press(Dialog.BUTTON_NEGATIVE);
        assertFalse(checked("schedulingAutomaticFlash"));
        tap("schedulingAutomaticFlash");
        press(Dialog.BUTTON_POSITIVE);
        pickTime(3, 30, false);
        assertFalse(checked("schedulingAutomaticFlash"));
        assertTrue(alarms(FlashReceiver.class).isEmpty());

        tap("schedulingAutomaticFlash");
        press(Dialog.BUTTON_POSITIVE);
        pickTime(3, 30, true);
        assertTrue(checked("schedulingAutomaticFlash") && row("schedulingAutomaticFlash").contains("03:30"));
        assertEquals("03:30", prefs.getString("orarioSchedulingFlashLabel", null));
        // One day is the interval: if 03:30 has already passed today the flash is due tomorrow. At
        // 10:00, for example, it is tomorrow at 03:30; at 01:00 it is today at 03:30.
        long when = next(3, 30, 86400000L);
        // The stored time and the alarm are cut down to whole minutes (x / 60000 * 60000), so any
        // seconds or milliseconds they carry are ignored in the comparison.
        assertEquals(when, prefs.getLong("lastCheckFlash", -1) / 60000 * 60000);
        assertEquals(when, (long) alarms(FlashReceiver.class).get(0) / 60000 * 60000);
        // Only the ending is checked, because whether the toast says today or tomorrow depends on
        // the hour the test runs.
        assertTrue(toast(), toast().endsWith(" at 03:30"));

        // Tapping the ticked row turns the flash off: it drops the stored time, cancels the alarm
        // and restores the default summary.
        tap("schedulingAutomaticFlash");
        assertFalse(prefs.contains("orarioSchedulingFlashLabel"));
        assertTrue(alarms(FlashReceiver.class).isEmpty());
        assertTrue(row("schedulingAutomaticFlash").contains(screen.getString(R.string.summary_schedulingFlash)));
    }

    @Test
    public void recoveryVoteBehaviourReleaseBrowserSizeBackupsAndCheckOnStart() throws Exception {
        LineageUpdateHelper.adsRemoved = true;
        open();
        choose("choiceRecovery", "CWM");
        assertTrue(row("choiceRecovery").contains("CWM") && prefs.getString("recoveryInstalledLabel", "").equals("CWM"));
        // With CWM as the recovery, both additional zips and backups to keep are expected to be
        // disabled; choosing TWRP enables the zips again.
        assertFalse(screen.findPreference("additionalZipFlash").isEnabled() || screen.findPreference("backupsToKeep").isEnabled());
        choose("choiceRecovery", "TWRP");
        assertTrue(screen.findPreference("additionalZipFlash").isEnabled() && prefs.getString("recoveryInstalledLabel", "").equals("TWRP"));

        tap("flashIfVoteHigherThan");
        // The rating dialog's bar is set to 4 and its button is pressed, which should store 4 and
        // tick the row.
        Dialog rating = ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.dialog_ratingbar)).setRating(4);
        rating.findViewById(R.id.rank_dialog_button).performClick();
        assertEquals(4, prefs.getInt("flashIfVoteHigherThanLabel", -1));
        assertTrue(checked("flashIfVoteHigherThan") && row("flashIfVoteHigherThan").contains("Flash only builds rated higher than 4 out of 5"));

        choose("comportamento", "1");
        assertTrue(row("comportamento").contains(screen.getString(R.string.onlyNotification)));
        // Choosing the snapshot channel while Delta is the update size should bring a toast saying
        // that delta is only for nightly builds.
        choose("release", "Snapshot");
        assertEquals(screen.getString(R.string.deltaAvailableOnlyForNightly), toast());
        tap("inAppBrowserLabel");
        assertFalse(prefs.getBoolean("inAppBrowserLabel", true));
        // Delta is already the size (see the first test), so it is switched to Full Zip first;
        // choosing Delta again then shows the tutorial dialog.
        choose("update_size", "Full Zip");
        choose("update_size", "Delta");
        assertTrue(Screen.dialogTexts().contains(screen.getString(R.string.deltaTutorialTitle)));
        choose("backupsToKeep", "2");
        // Keeping backups with TWRP is expected to create TWRP/BACKUPS on external storage. This
        // happens later, so it is polled for.
        assertTrue(waitFor(() -> new File(Environment.getExternalStorageDirectory(), "TWRP/BACKUPS").isDirectory(), 3000));

        // No build request has gone out yet; once the boot check is ticked, the next open should
        // ask for the snapshot channel chosen above.
        assertFalse(server.requests().toString().contains("/api/v1/bacon/"));
        tap("checkNewBuildOnAppBootLabel");
        open();
        // Runs the main looper 500 ms ahead so that delayed work from the fresh open can start its
        // request.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(waitFor(() -> server.requests().toString().contains("/api/v1/bacon/snapshot/"), 5000));
    }

    @Test
    @Config(shadows = TwoStorages.class)
    public void storageLocationMovesTheDownloadFolderToTheCardTreeAndBack() throws Exception {
        // The card is set before open(), because TwoStorages reads this static field whenever the
        // app asks for its files folders.
        File card = TwoStorages.card = ShadowEnvironment.addExternalDir("1234-5678");
        File internal = new File(Environment.getExternalStorageDirectory(), "Lineage_Downloader");
        write(new File(internal, "build.zip"), "the build");
        open();
        choose("storageLocationLabel", "1");
        assertTrue(Screen.dialogTexts().contains(screen.getString(R.string.selectRootTree)));
        press(Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The tree picker is expected to start with request code 113, which the result below
        // answers.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE + " 113", picker.intent.getAction() + " " + picker.requestCode);
        // A tree URI for the root of volume 1234-5678: the encoded colon after the volume id means
        // the volume root.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        File moved = new File(card, "Lineage_Downloader/build.zip");
        // The move runs in the background; the internal folder disappears once it is done, and
        // then the build should be on the card with its text unchanged.
        assertTrue(waitFor(() -> !internal.exists(), 5000));
        assertEquals("the build", read(moved));
        assertEquals(screen.getString(R.string.operationSuccess), toast());
        assertEquals(tree.toString(), prefs.getString("uriTreeSDCardLabel", null));

        // Switching back to internal storage moves the download folder back and removes it from
        // the card.
        choose("storageLocationLabel", "0");
        assertTrue(waitFor(() -> !moved.exists(), 5000));
        assertEquals("the build", read(new File(internal, "build.zip")));
    }

    @Test
    public void additionalZipsCopiedShownNextSlotAppears_clearedSlot() throws Exception {
        open();
        String[] keys = {"additionalZipFlash", "additionalZipFlash2", "additionalZipFlash3", "additionalZipFlash4", "additionalZipFlash5", "additionalZipFlash6"};
        // At first only the first slot is shown; each filled slot should reveal the next one just
        // below it.
        assertEquals(-1, position(keys[1]));
        for (int slot = 0; slot < 6; slot++) {
            assertTrue(keys[slot], tap(keys[slot]));
            ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
            // Each slot starts a content picker with its own request code, 192837 plus the slot
            // index: 192837 for the first slot and 192842 for the sixth.
            assertEquals(Intent.ACTION_GET_CONTENT + " " + (192837 + slot), picker.intent.getAction() + " " + picker.requestCode);
            File zip = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "extra" + (slot + 1) + ".zip"), "zip " + slot);
            shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
            // Slot 0 stores under additionalZipLabel; slot n stores under additionalZip(n+1)Label.
            // For example, slot 2 stores under additionalZip3Label.
            String label = slot == 0 ? "additionalZipLabel" : "additionalZip" + (slot + 1) + "Label";
            assertTrue(waitFor(() -> prefs.contains(label), 5000));
            assertTrue(row(keys[slot]).contains(zip.getName()));
            // The chosen zip should be copied, under its own name, into Lineage_Downloader on
            // external storage.
            assertEquals("zip " + slot, read(new File(Environment.getExternalStorageDirectory(), "Lineage_Downloader/" + zip.getName())));
            assertTrue(slot == 5 || position(keys[slot + 1]) > position(keys[slot]));
        }
        // Negative comes first, so the label still exists when the positive pass clears it.
        for (int button : new int[]{Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_POSITIVE}) {
            tap(keys[0]);
            // Cancelling the picker on a filled slot should ask whether to clear it; No keeps the
            // label and Yes removes it.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertTrue(Screen.dialogTexts().contains(screen.getString(R.string.really_clearAdditionalZip)));
            press(button);
            assertEquals(button == Dialog.BUTTON_NEGATIVE, prefs.contains("additionalZipLabel"));
        }
        assertTrue(row(keys[0]).contains(screen.getString(R.string.summary_additionalZip)));
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        open();
        List<String> pages = new ArrayList<>();
        // Seven link rows. Each should start a VIEW intent with the custom-tab extra while the
        // in-app browser is on, which is its default.
        for (String key : new String[]{"changelog_site", "getCM_site", "googleplus_page", "twitter", "facebook", "faq", "adfree_version"}) {
            tap(key);
            Intent page = shadowOf(screen).getNextStartedActivity();
            assertTrue(key, page.hasExtra(TAB));
            pages.add(page.getAction() + " " + page.getDataString());
        }
        // Intent.ACTION_VIEW is replaced with V only to keep the expected list short.
        assertEquals("[V https://logs.downloader.example/, V https://download.lineageos.org/bacon, V https://plus.google.com/+LineageOS, "
                + "V https://twitter.com/LineageAndroid, V https://www.facebook.com/LineageOS, V https://downloader.example/cmdownloader/faq, "
                + "V https://play.google.com/store/apps/developer?id=Example+Developer]", pages.toString().replace(Intent.ACTION_VIEW, "V"));
        pages.clear();
        // One page is opened per entry value of the gapps list; each is expected to carry that
        // entry's API level and the nano variant.
        for (CharSequence version : ((ListPreference) screen.findPreference("gapps_download")).getEntryValues()) {
            choose("gapps_download", version.toString());
            pages.add(shadowOf(screen).getNextStartedActivity().getDataString());
        }
        assertEquals("[http://opengapps.org/?api=7.1&variant=nano, http://opengapps.org/?api=6.0&variant=nano]", pages.toString());
        // Turning the in-app browser off should make links open as a plain VIEW intent without the
        // custom-tab extra.
        tap("inAppBrowserLabel");
        tap("twitter");
        Intent plain = shadowOf(screen).getNextStartedActivity();
        assertTrue(plain.getDataString().equals("https://twitter.com/LineageAndroid") && !plain.hasExtra(TAB));
    }

    /** Only this test binds a billing service, its own, that sells the product; the test answers the buy intent. */
    @Test
    public void donationThankedWhenTheTestsOwnBillingServiceSellsIt() throws Exception {
        Store store = new Store();
        // Binding the store's billing intent now returns this Store binder, so the app's billing
        // setup succeeds and isInitialized turns true.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("test", "Store"), store);
        open();
        assertTrue(waitFor(() -> Preferences.getBilling(screen).isInitialized(), 3000));
        choose("donate_page", "donation_3");
        // Choosing a donation should launch the buy intent from Store.getBuyIntent with request
        // code 32459 for the SKU chosen.
        assertEquals(32459, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        assertEquals("donation_3", store.sku);
        // Response code 0 is the billing API's OK code. The purchase data echoes store.payload as
        // developerPayload, so it matches the payload the app sent with this buy request.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "signature")
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"donation_3\",\"purchaseTime\":1,"
                        + "\"purchaseToken\":\"t\",\"developerPayload\":\"" + store.payload + "\"}");
        // Delivers the result straight to the screen under the buy request code, as if the
        // purchase flow had returned.
        shadowOf(screen).callOnActivityResult(32459, Activity.RESULT_OK, result);
        assertEquals("Thank you for your donation", toast());
        assertTrue(Preferences.getBilling(screen).productCache.purchases.containsKey("donation_3"));
    }

    /** A billing service that owns nothing and sells every product. */
    static class Store extends IInAppBillingService.Stub {
        /**
         * Hold what the last getBuyIntent call received, so the test can check the SKU and echo
         * the payload back.
         */
        String sku, payload;

        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            this.sku = sku;
            this.payload = payload;
            Bundle answer = new Bundle();
            // The bundle holds only BUY_INTENT, an immutable PendingIntent that the test never
            // fires; the result is delivered by hand instead.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("test.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        /**
         * An empty bundle means nothing is owned, and 0 (OK) from the support and consume calls
         * lets the donation go ahead.
         */
        public Bundle getPurchases(int a, String p, String t, String c) { return new Bundle(); }
        public int isBillingSupported(int a, String p, String t) { return 0; }
        public Bundle getSkuDetails(int a, String p, String t, Bundle s) { return new Bundle(); }
        public int consumePurchase(int a, String p, String t) { return 0; }
        public int stub(int a, String p, String t) { return 0; }
        public Bundle getBuyIntentToReplaceSkus(int a, String p, List<String> o, String s, String t, String d) { return null; }
        public Bundle getBuyIntentExtraParams(int a, String p, String s, String t, String d, Bundle e) { return null; }
        public Bundle getPurchaseHistory(int a, String p, String t, String c, Bundle e) { return null; }
        public int isBillingSupportedExtraParams(int a, String p, String t, Bundle e) { return 0; }
    }
}
