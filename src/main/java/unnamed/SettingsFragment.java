/*
 * Reacts to changes on the Preferences screen by dispatching on the changed preference's key. Each
 * branch updates summaries, writes shared preferences, schedules or cancels alarms through
 * LineageUpdateHelper, opens a dialog, starts a folder move or backup task, or begins a Play
 * Billing purchase. Every recognised key returns true, so Android keeps the new value; an unknown
 * key returns false. Dialogs shown here return at once, so the value is already accepted before
 * the user answers them.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.garvanix.cmromdownloader.activities.Preferences;

import java.util.UUID;

public class SettingsFragment implements Preference.OnPreferenceChangeListener {
    public final Preferences preferences;

    public SettingsFragment(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override // android.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String recoveryLabel;
        if (preference.getKey().equals("scheduling")) {
            // equals(true) compares against the autoboxed Boolean.TRUE, so only a Boolean true
            // takes this path.
            if (newValue.equals(true)) {
                // The picker opens at 00:00 in 24-hour mode. SchedulingTimeSetListener handles the
                // chosen time and PreferencesCancelListener handles a cancel, both after this
                // method has returned.
                TimePickerDialog selectTime = new TimePickerDialog(Preferences.getActivityContext(preferences), new SchedulingTimeSetListener(this), 0, 0, true);
                selectTime.setOnCancelListener(new PreferencesCancelListener(this));
                selectTime.show();
            } else {
                Toast.makeText(Preferences.getActivityContext(preferences), preferences.getString(com.garvanix.cmromdownloader.R.string.schedulingDeleted), Toast.LENGTH_SHORT).show();
                // Turning scheduling off cancels the update alarm, removes the saved time label
                // and restores the default summary.
                LineageUpdateHelper.cancelUpdateAlarm(preferences);
                Preferences.getSharedPrefs(preferences).edit().remove("orarioSchedulingLabel2").apply();
                Preferences.getSchedulingPreference(preferences).setSummary(preferences.getString(com.garvanix.cmromdownloader.R.string.summary_scheduling));
            }
            return true;
        } else if (preference.getKey().equals("inAppBrowserLabel")) {
            // The cast requires a Boolean. apply saves the value asynchronously under the same
            // key.
            Preferences.getSharedPrefs(preferences).edit().putBoolean("inAppBrowserLabel", (Boolean) newValue).apply();
            return true;
        } else if (preference.getKey().equals("updateFreq")) {
            // The new interval is stored first, because the reschedule below reads it back through
            // getUpdateFrequency; reversing the steps would reschedule with the old interval.
            Preferences.setUpdateFrequency(preferences, LineageUpdateHelper.getUpdateIntervalMillis(newValue.toString()));
            if (Preferences.getSchedulingPreference(preferences).isChecked()) {
                LineageUpdateHelper.cancelUpdateAlarm(preferences);
                // The new alarm time is lastCheck plus the interval. With no saved lastCheck the
                // default 0 is used, so an interval of 86400000 ms gives 86400000.
                LineageUpdateHelper.scheduleUpdateAlarm(preferences, Preferences.getSharedPrefs(preferences).getLong("lastCheck", 0L) + Preferences.getUpdateFrequency(preferences));
            }
            preference.setSummary(Preferences.getUpdateFrequencyLabel(preferences, newValue.toString()));
            return true;
        } else if (preference.getKey().equals("comportamento")) {
            // Only "1" and "2" change the summary; any other value keeps the old summary but is
            // still accepted.
            if (newValue.toString().equals("1")) {
                preference.setSummary(com.garvanix.cmromdownloader.R.string.onlyNotification);
            } else if (newValue.toString().equals("2")) {
                preference.setSummary(com.garvanix.cmromdownloader.R.string.notification_automaticDownload);
            }
            return true;
        } else if (preference.getKey().equals("release")) {
            // Picking Snapshot while the update size entry reads Delta only shows a warning, and
            // the choice is still accepted.
            if (newValue.toString().equals("Snapshot") && Preferences.getUpdateSize(preferences).getEntry().equals("Delta")) {
                Toast.makeText(Preferences.getActivityContext(preferences), preferences.getString(com.garvanix.cmromdownloader.R.string.deltaAvailableOnlyForNightly), Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (preference.getKey().equals("schedulingAutomaticFlash")) {
            if (newValue.equals(true)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(Preferences.getActivityContext(preferences));
                dialog.setTitle(preferences.getString(com.garvanix.cmromdownloader.R.string.warning));
                dialog.setMessage(preferences.getString(com.garvanix.cmromdownloader.R.string.messageWarning_automaticFlash));
                dialog.setPositiveButton(preferences.getString(com.garvanix.cmromdownloader.R.string.ok), new ShowTimePickerListener(this));
                dialog.setNegativeButton(preferences.getString(com.garvanix.cmromdownloader.R.string.cancel), new DialogCancelListener(this));
                dialog.show();
            } else {
                // Turning automatic flash off cancels the flash alarm, removes the saved flash
                // time label and restores the default summary.
                LineageUpdateHelper.cancelFlashAlarm(Preferences.getActivityContext(preferences));
                Preferences.getSharedPrefs(preferences).edit().remove("orarioSchedulingFlashLabel").apply();
                Preferences.getSchedulingFlashPreference(preferences).setSummary(preferences.getString(com.garvanix.cmromdownloader.R.string.summary_schedulingFlash));
            }
            return true;
        } else if (preference.getKey().equals("choiceRecovery")) {
            // The value is matched against the localised TWRP entry text; any other value is
            // treated as CWM.
            if (newValue.equals(preferences.getString(com.garvanix.cmromdownloader.R.string.twrp_entry))) {
                recoveryLabel = "TWRP";
                Preferences.getChoiceRecovery(preferences).setSummary(preferences.getString(com.garvanix.cmromdownloader.R.string.twrp_entry));
                if (!Preferences.getBackupsToKeep(preferences).isEnabled()) {
                    Preferences.getBackupsToKeep(preferences).setEnabled(true);
                }
            } else {
                recoveryLabel = "CWM";
                Preferences.getChoiceRecovery(preferences).setSummary(preferences.getString(com.garvanix.cmromdownloader.R.string.cwm_entry));
                Preferences.getBackupsToKeep(preferences).setEnabled(false);
            }
            // The backupsToKeep branch compares this stored label with "TWRP" to decide whether
            // SD-card access is needed first.
            Preferences.getSharedPrefs(preferences).edit().putString("recoveryInstalledLabel", recoveryLabel).apply();
            preferences.ensureDelegate();
            return true;
        } else if (preference.getKey().equals("flashIfVoteHigherThan")) {
            if (newValue.equals(true)) {
                // Theme 0 selects the default dialog theme. Only enabling the option opens the
                // rating dialog; turning it off does nothing here.
                Dialog rankDialog = new Dialog(Preferences.getActivityContext(preferences), 0);
                rankDialog.setContentView(com.garvanix.cmromdownloader.R.layout.rating_dialog);
                rankDialog.setCancelable(true);
                rankDialog.setTitle(preferences.getString(com.garvanix.cmromdownloader.R.string.rate) + " " + preferences.getString(com.garvanix.cmromdownloader.R.string.build));
                RatingBar ratingBar = (RatingBar) rankDialog.findViewById(com.garvanix.cmromdownloader.R.id.dialog_ratingbar);
                ((TextView) rankDialog.findViewById(com.garvanix.cmromdownloader.R.id.rank_dialog_text)).setText(preferences.getString(com.garvanix.cmromdownloader.R.string.message_flashIfVoteHigherThan));
                Button updateButton = (Button) rankDialog.findViewById(com.garvanix.cmromdownloader.R.id.rank_dialog_button);
                updateButton.setText(preferences.getString(com.garvanix.cmromdownloader.R.string.save));
                updateButton.setOnClickListener(new RatingClickListener(this, ratingBar, rankDialog));
                rankDialog.show();
            }
            return true;
        } else if (preference.getKey().equals("backupsToKeep")) {
            // "-1" is still accepted, because true is returned, but it starts no task.
            if (!newValue.equals("-1")) {
                Preferences.setBackupsToKeepValue(preferences, newValue.toString());
                // The task runs at once unless all three of these hold: secondary storage exists,
                // the label is TWRP, and no SD-card tree uri is saved. For example, TWRP with an
                // SD card but no saved tree shows the root-tree dialog with sdCardTreeRequestCode
                // instead.
                if (!LineageUpdateHelper.hasSecondaryStorage(Preferences.getActivityContext(preferences)) || !Preferences.getSharedPrefs(preferences).getString("recoveryInstalledLabel", "").equals("TWRP") || Preferences.getSharedPrefs(preferences).contains("uriTreeSDCardLabel")) {
                    // setBackupsToKeepValue has already run, so the task receives the new count.
                    new SdCardTreeTask(preferences, Preferences.getActivityContext(preferences), Preferences.getSharedPrefs(preferences), Preferences.getBackupsToKeepValue(preferences)).execute(new Void[0]);
                } else {
                    String msg = preferences.getString(com.garvanix.cmromdownloader.R.string.exterStorageAccessTWRPFolders) + "\n" + preferences.getString(com.garvanix.cmromdownloader.R.string.selectRootTree_msg) + "\n" + preferences.getString(com.garvanix.cmromdownloader.R.string.followTheseSteps);
                    Preferences.showRootTreeDialog(preferences, msg, Preferences.sdCardTreeRequestCode);
                }
            }
            return true;
        } else if (preference.getKey().equals("gapps_download")) {
            // The chosen version ("14.1", "13.0", ...) picks the GApps package to open.
            Preferences.openGappsDownload(preferences, Preferences.getActivityContext(preferences), newValue.toString());
            return true;
        } else if (preference.getKey().equals("update_size")) {
            Preferences.getUpdateSize(preferences).setSummary(newValue.toString());
            // The summary shows the raw new value. A/B devices get the delta-unavailable dialog
            // and all others get the tutorial for the chosen size.
            if (LineageUpdateHelper.isAbUpdate()) {
                Preferences.showDeltaUnavailableDialog(preferences);
            } else {
                Preferences.showUpdateSizeTutorial(preferences, newValue.toString());
            }
            return true;
        } else {
            if (preference.getKey().equals("storageLocationLabel")) {
                UnifiedFile from;
                UnifiedFile to;
                // The stored value (default "0") and the new value are both parsed as ints, and a
                // non-number throws NumberFormatException. An unchanged value moves nothing.
                if (Integer.parseInt(Preferences.getSharedPrefs(preferences).getString("storageLocationLabel", String.valueOf(0))) != Integer.parseInt(newValue.toString())) {
                    // Choosing 1 moves the app folder from the location built with a fourth
                    // argument of true to the one built with false. This needs a saved SD-card
                    // tree uri; without it, the root-tree dialog opens and nothing moves yet.
                    if (Integer.parseInt(newValue.toString()) == 1) {
                        if (Preferences.getSharedPrefs(preferences).contains("uriTreeSDCardLabel")) {
                            from = new UnifiedFile(Preferences.getActivityContext(preferences), "", LineageUpdateHelper.appFolderName, true);
                            to = new UnifiedFile(Preferences.getActivityContext(preferences), "", LineageUpdateHelper.appFolderName, false);
                        } else {
                            String msg = preferences.getString(com.garvanix.cmromdownloader.R.string.selectRootTree_msg) + "\n" + preferences.getString(com.garvanix.cmromdownloader.R.string.followTheseSteps);
                            Preferences.showRootTreeDialog(preferences, msg, Preferences.rootTreeRequestCode);
                            return true;
                        }
                    } else {
                        // Any other value moves the folder the opposite way, from the false
                        // location to the true one.
                        from = new UnifiedFile(Preferences.getActivityContext(preferences), "", LineageUpdateHelper.appFolderName, false);
                        to = new UnifiedFile(Preferences.getActivityContext(preferences), "", LineageUpdateHelper.appFolderName, true);
                    }
                    Preferences.startRootTreeCopy(preferences, from, to);
                }
                return true;
            } else if (preference.getKey().equals("donate_page")) {
                // Every path in the donation flow returns true, so the product id is kept as the
                // value even when the purchase fails or is skipped.
                BillingProcessor iabv3 = Preferences.getBilling(preferences);
                Activity ctx = (Activity) Preferences.getActivityContext(preferences);
                String productId = newValue.toString();
                if (!iabv3.isInitialized() || TextUtils.isEmpty(productId) || TextUtils.isEmpty("inapp")) {
                    return true;
                }
                try {
                    // A payload such as "inapp:coffee:" followed by a random UUID is saved before
                    // the buy intent is requested.
                    String developerPayload = "inapp:" + productId + ":" + UUID.randomUUID().toString();
                    iabv3.savePurchasePayload(developerPayload);
                    // Requests a buy intent with API version 3 and item type "inapp"; a null
                    // Bundle ends the flow.
                    Bundle skuDetails = iabv3.billingService.getBuyIntent(3, iabv3.packageName, productId, "inapp", developerPayload);
                    if (skuDetails == null) {
                        return true;
                    }
                    // In the Play Billing v3 API, 0 means OK and 7 means the item is already
                    // owned; any other code is reported as error 101.
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        PendingIntent purchaseIntent = (PendingIntent) skuDetails.getParcelable("BUY_INTENT");
                        if (ctx == null || purchaseIntent == null) {
                            iabv3.reportBillingError(103, (Throwable) null);
                            return true;
                        }
                        // The purchase result comes back to the activity's onActivityResult with
                        // request code 32459.
                        ctx.startIntentSenderForResult(purchaseIntent.getIntentSender(), 32459, new Intent(), 0, 0, 0);
                        return true;
                    } else if (response == 7) {
                        // The product cache is refreshed from storage first, then the subscription
                        // cache. Owned purchases are reloaded from the service only when neither
                        // cache holds the id.
                        iabv3.productCache.reloadIfStale();
                        if (!iabv3.productCache.purchases.containsKey(productId)) {
                            iabv3.subscriptionCache.reloadIfStale();
                            if (!iabv3.subscriptionCache.purchases.containsKey(productId)) {
                                iabv3.loadOwnedPurchases();
                            }
                        }
                        // Details are read from the product cache only. If the merchant check
                        // fails, the failure is logged and reported as 104.
                        TransactionDetails transactionDetails = iabv3.getTransactionDetails(productId, iabv3.productCache);
                        if (!iabv3.isValidMerchant(transactionDetails)) {
                            Log.i("iabv3", "Invalid or tampered merchant id!");
                            iabv3.reportBillingError(104, (Throwable) null);
                            return true;
                        } else if (iabv3.eventHandler == null) {
                            return true;
                        } else {
                            if (transactionDetails == null) {
                                iabv3.getTransactionDetails(productId, iabv3.subscriptionCache);
                            }
                            Toast.makeText(Preferences.getActivityContext(((DonationHandler) iabv3.eventHandler).preferences), "Thank you for your donation", Toast.LENGTH_LONG).show();
                            return true;
                        }
                    } else {
                        iabv3.reportBillingError(101, (Throwable) null);
                        return true;
                    }
                } catch (Exception ex2) {
                    // Any exception, including a RemoteException from the service call, is logged
                    // and reported as 110.
                    Exception e = ex2;
                    Log.e("iabv3", "Error in purchase", e);
                    iabv3.reportBillingError(110, e);
                    return true;
                }
            } else {
                // Keys not handled above return false, which rejects the change.
                return false;
            }
        }
    }
}
