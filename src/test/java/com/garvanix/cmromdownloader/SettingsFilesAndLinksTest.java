package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.android.vending.billing.IInAppBillingService;
import com.garvanix.cmromdownloader.activities.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings that move or copy files, open pages, or take a donation. */
public class SettingsFilesAndLinksTest extends SettingsScreen {

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** A device with an SD card (volume 1234-5678): the app has a files folder on each storage. */
    @Implements(className = "android.app.ContextImpl")
    public static class TwoStorages extends ShadowContextImpl {
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File onCard = new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
            onCard.mkdirs();
            return new File[]{getExternalFilesDir(type), onCard};
        }
    }

    /** Job 5: the download folder moves to the SD card's granted tree and back. */
    @Test
    @Config(shadows = TwoStorages.class)
    public void storageLocationMovesTheDownloadFolder() throws Exception {
        File card = TwoStorages.card = ShadowEnvironment.addExternalDir("1234-5678");
        File internal = new File(Environment.getExternalStorageDirectory(), "Lineage_Downloader");
        write(new File(internal, "build.zip"), "the build");
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
        open();

        choose("storageLocationLabel", "1");
        assertTrue(Screen.dialogTexts().toString(), Screen.dialogTexts().contains(screen.getString(R.string.selectRootTree)));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(113, picker.requestCode);
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        Shadows.shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        File moved = new File(card, "Lineage_Downloader/build.zip");
        assertTrue(waitFor(() -> !internal.exists(), 5000));
        assertEquals("the build", read(moved));
        assertEquals(screen.getString(R.string.operationSuccess), toast());
        assertEquals("1", prefs.getString("storageLocationLabel", null));
        assertEquals(tree.toString(), prefs.getString("uriTreeSDCardLabel", null));

        choose("storageLocationLabel", "0");
        assertTrue(waitFor(() -> !moved.exists(), 5000));
        assertEquals("the build", read(new File(internal, "build.zip")));
        assertEquals("0", prefs.getString("storageLocationLabel", null));
    }

    /** Job 6: each filled zip slot shows its file and opens the next; a filled slot can be cleared. */
    @Test
    public void additionalZipsAreCopiedShownAndCleared() throws Exception {
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
        open();
        assertEquals(-1, position("additionalZipFlash2"));
        String[] keys = {"additionalZipFlash", "additionalZipFlash2", "additionalZipFlash3", "additionalZipFlash4", "additionalZipFlash5", "additionalZipFlash6"};
        for (int slot = 0; slot < 6; slot++) {
            assertTrue(keys[slot], tap(keys[slot]));
            ShadowActivity.IntentForResult picker = Shadows.shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            assertEquals(192837 + slot, picker.requestCode);
            File zip = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "extra" + (slot + 1) + ".zip"), "zip " + (slot + 1));
            Shadows.shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
            String label = slot == 0 ? "additionalZipLabel" : "additionalZip" + (slot + 1) + "Label";
            assertTrue(waitFor(() -> prefs.contains(label), 5000));
            assertEquals(zip.getName(), prefs.getString(label, null));
            assertTrue(row(keys[slot]).contains(zip.getName()));
            assertEquals("zip " + (slot + 1), read(new File(Environment.getExternalStorageDirectory(), "Lineage_Downloader/" + zip.getName())));
            if (slot < 5)
                assertTrue(position(keys[slot + 1]) > position(keys[slot]));
        }

        tap("additionalZipFlash");
        Shadows.shadowOf(screen).receiveResult(Shadows.shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(Screen.dialogTexts().contains(screen.getString(R.string.really_clearAdditionalZip)));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.contains("additionalZipLabel"));
        tap("additionalZipFlash");
        Shadows.shadowOf(screen).receiveResult(Shadows.shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("additionalZipLabel"));
        assertTrue(row("additionalZipFlash").contains(screen.getString(R.string.summary_additionalZip)));
    }

    /** Job 7: the link rows open their pages, in the in-app browser unless it is turned off. */
    @Test
    public void linksOpenTheirPages() throws Exception {
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
        open();
        List<String> pages = new ArrayList<>();
        for (String key : new String[]{"changelog_site", "getCM_site", "googleplus_page", "twitter", "facebook", "faq", "adfree_version"}) {
            assertTrue(key, tap(key));
            Intent page = Shadows.shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertTrue(page.hasExtra("android.support.customtabs.extra.TOOLBAR_COLOR"));
            pages.add(page.getDataString());
        }
        assertEquals(Arrays.asList("https://logs.downloader.example/", "https://download.lineageos.org/bacon",
                "https://plus.google.com/+LineageOS", "https://twitter.com/LineageAndroid", "https://www.facebook.com/LineageOS",
                "https://downloader.example/cmdownloader/faq", "https://play.google.com/store/apps/developer?id=Example+Developer"), pages);

        choose("gapps_download", "14.1");
        assertEquals("http://opengapps.org/?api=7.1&variant=nano", Shadows.shadowOf(screen).getNextStartedActivity().getDataString());

        tap("inAppBrowserLabel");
        tap("twitter");
        Intent plain = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals("https://twitter.com/LineageAndroid", plain.getDataString());
        assertFalse(plain.hasExtra("android.support.customtabs.extra.TOOLBAR_COLOR"));
    }

    /** Job 8: without the store's billing service a donation is answered unpaid: nothing is bought or thanked. */
    @Test
    public void donationIsUnpaidWithoutTheBillingService() throws Exception {
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
        open();
        choose("donate_page", "donation_1");
        assertFalse(Preferences.getBilling(screen).isInitialized());
        assertNull(Shadows.shadowOf(screen).getLastIntentSenderRequest());
        assertNotEquals("Thank you for your donation", toast());
        assertTrue(Preferences.getBilling(screen).productCache.purchases.isEmpty());
    }

    /** Job 8, the thanks path: only this test binds a billing service of its own, which sells the product. */
    @Test
    public void donationIsThankedWhenTheTestsBillingServiceSellsIt() throws Exception {
        Store store = new Store();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "TestBilling"), store);
        prefs.edit().putString("recoveryInstalledLabel", "TWRP").commit();
        open();
        assertTrue(waitFor(() -> Preferences.getBilling(screen).isInitialized(), 3000));

        choose("donate_page", "donation_3");
        ShadowActivity.IntentSenderRequest buy = Shadows.shadowOf(screen).getLastIntentSenderRequest();
        assertEquals(32459, buy.requestCode);
        assertEquals("donation_3", store.sku);
        // the store's answer to the buy intent
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"donation_3\",\"purchaseTime\":1765350000000,"
                        + "\"purchaseToken\":\"t\",\"developerPayload\":\"" + store.payload + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
        Shadows.shadowOf(screen).callOnActivityResult(32459, Activity.RESULT_OK, result);
        Screen.settle(50);
        assertEquals("Thank you for your donation", toast());
        assertTrue(Preferences.getBilling(screen).productCache.purchases.containsKey("donation_3"));
    }

    /** The test's own billing service: nothing owned, every product for sale. */
    static class Store extends IInAppBillingService.Stub {
        String sku, payload;

        public int isBillingSupported(int api, String pkg, String type) {
            return 0;
        }

        public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
            return new Bundle();
        }

        public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
            this.sku = sku;
            this.payload = payload;
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("test.store.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        public Bundle getPurchases(int api, String pkg, String type, String token) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        public int consumePurchase(int api, String pkg, String token) {
            return 0;
        }

        public int stub(int api, String pkg, String type) {
            return 0;
        }

        public Bundle getBuyIntentToReplaceSkus(int api, String pkg, List<String> old, String sku, String type, String payload) {
            return new Bundle();
        }

        public Bundle getBuyIntentExtraParams(int api, String pkg, String sku, String type, String payload, Bundle extras) {
            return getBuyIntent(api, pkg, sku, type, payload);
        }

        public Bundle getPurchaseHistory(int api, String pkg, String type, String token, Bundle extras) {
            return new Bundle();
        }

        public int isBillingSupportedExtraParams(int api, String pkg, String type, Bundle extras) {
            return 0;
        }
    }
}
