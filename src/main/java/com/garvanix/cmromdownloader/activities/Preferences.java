/*
 * Builds the app's settings screen and handles every result that screen gets back from other
 * activities. onCreate loads the preference XML, inserts a toolbar, points most preferences at one
 * shared change listener and the link and zip-slot items at click listeners, then disables or
 * removes items based on LineageUpdateHelper.adsRemoved, the stored "hasRatedApp" flag and which
 * additional-zip labels are saved. onActivityResult routes billing results, storage-tree picks and
 * the six additional-zip picks; onResume rewrites summaries from SharedPreferences each time the
 * screen returns. Listener and task classes reach the private fields through the static accessors
 * that take a Preferences instance, so those accessors only return non-null values after onCreate
 * has assigned the fields.
 */
package com.garvanix.cmromdownloader.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.models.UpdateInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import unnamed.AdditionalZip5ClickListener;
import unnamed.AdditionalZip6ClickListener;
import unnamed.AdditionalZipClickListener;
import unnamed.AdFreeClickListener;
import unnamed.BillingProcessor;
import unnamed.ChangelogClickListener;
import unnamed.ClearZipNegativeListener;
import unnamed.ClearZipPositiveListener;
import unnamed.CmSiteClickListener;
import unnamed.DonationHandler;
import unnamed.FacebookClickListener;
import unnamed.FaqClickListener;
import unnamed.GooglePlusClickListener;
import unnamed.FinishOnClickListener;
import unnamed.LineageUpdateHelper;
import unnamed.MoveFolderTask;
import unnamed.AdditionalZip2ClickListener;
import unnamed.AdditionalZip4ClickListener;
import unnamed.AdditionalZip3ClickListener;
import unnamed.RootTreeCancelListener;
import unnamed.RootTreeOkListener;
import unnamed.SdCardTreeTask;
import unnamed.SettingsFragment;
import unnamed.TwitterClickListener;
import unnamed.UnifiedFile;
import unnamed.ZipCopyTask;

/**
 * Suppresses warnings from the deprecated framework preference calls used throughout, such as
 * addPreferencesFromResource and findPreference on the activity.
 */
@SuppressWarnings("deprecation")
public class Preferences extends AppCompatPreferenceActivity {

    /**
     * Request codes for the two storage-tree flows; showRootTreeDialog hands its code to
     * RootTreeOkListener, and onActivityResult switches on it, so each must stay distinct from
     * 32459 and 192837–192842, because Java rejects duplicate switch labels.
     */
    public static final int rootTreeRequestCode = 113, sdCardTreeRequestCode = 114;

    /**
     * One listener instance serves every preference that reports changes. It is built during field
     * initialisation, before onCreate runs, so any field it reads later through the static getters
     * is only filled once onCreate has assigned it.
     */
    private final Preference.OnPreferenceChangeListener preferenceChangeListener = new SettingsFragment(this);
    /**
     * Kept as fields because onResume and ensureDelegate rewrite their summaries and enabled state
     * after onCreate has finished.
     */
    private CheckBoxPreference flashIfVoteHigherThan, schedulingPreference, schedulingFlashPreference, inAppBrowser;
    /**
     * Slot references are held even after a slot is removed from automaticFlashCategory, so
     * onActivityResult can add the same object back once the previous slot gets a zip.
     */
    private Preference additionalZipFlash, additionalZipFlash2, additionalZipFlash3, additionalZipFlash4, additionalZipFlash5, additionalZipFlash6;
    /**
     * backupCategory's enabled state is set in onCreate and may be changed again by ensureDelegate
     * on every resume.
     */
    private PreferenceCategory automaticFlashCategory, backupCategory;
    /**
     * Default shared preferences; the stored labels read here (zip labels, recovery kind,
     * scheduling times) all live in this one file.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Always this activity; kept so helpers and dialogs built from static methods have a Context
     * to use.
     */
    private Context activityContext;
    private ListPreference choiceRecovery, updateSize, backupsToKeep;
    /**
     * Created and initialised in onCreate, fed result code 32459 in onActivityResult and released
     * in onDestroy.
     */
    private BillingProcessor billing;
    /**
     * Interval in milliseconds, first computed in onCreate from the "updateFreq" list value; other
     * classes change it through setUpdateFrequency.
     */
    private long updateFrequency;
    /**
     * Null until setBackupsToKeepValue is called; it is handed unchanged to SdCardTreeTask when a
     * tree is picked with sdCardTreeRequestCode.
     */
    private String backupsToKeepValue;

    /**
     * The setters return the value they store, so a caller can assign and use it in one
     * expression.
     */
    public static long setUpdateFrequency(Preferences self, long value) {
        self.updateFrequency = value;
        return value;
    }

    public static Context getActivityContext(Preferences self) {
        return self.activityContext;
    }

    /**
     * Public entry to the private zero-padding formatter; for example formatTime(9, 5) yields
     * "09:05".
     */
    public static String formatTime(int hour, int minute) {
        return buildTimeString(hour, minute);
    }

    /**
     * Lets listener classes start the same background folder copy that onActivityResult runs for
     * rootTreeRequestCode.
     */
    public static void startRootTreeCopy(Preferences self, UnifiedFile from, UnifiedFile to) {
        self.copyRootTree(from, to);
    }

    // Mostro il dialog per la scelta della root tree della scheda esterna
    public static void showRootTreeDialog(Preferences self, String message, int requestCode) {
        // Uses activityContext, so calling this before onCreate has assigned it would hand the
        // builder a null Context.
        AlertDialog.Builder builder = new AlertDialog.Builder(self.activityContext);
        builder.setTitle(self.getString(R.string.selectRootTree));
        // The layout is inflated with no parent because the dialog itself supplies the parent when
        // setView attaches it.
        View dialogView = self.getLayoutInflater().inflate(R.layout.external_storage_access_dialog, null);
        builder.setView(dialogView);
        ((TextView) dialogView.findViewById(R.id.external_storage_access_dialog_msg)).setText(message);
        // The request code travels into the OK listener unchanged and is the value
        // onActivityResult later matches against its cases.
        builder.setPositiveButton(self.getString(R.string.ok), new RootTreeOkListener(self, requestCode));
        builder.setNegativeButton(self.getString(R.string.cancel), new RootTreeCancelListener(self));
        builder.show();
    }

    public static SharedPreferences getSharedPrefs(Preferences self) {
        return self.sharedPreferences;
    }

    public static String setBackupsToKeepValue(Preferences self, String value) {
        self.backupsToKeepValue = value;
        return value;
    }

    public static Preference getAdditionalZipFlash(Preferences self) {
        return self.additionalZipFlash;
    }

    public static Preference getAdditionalZipFlash2(Preferences self) {
        return self.additionalZipFlash2;
    }

    public static Preference getAdditionalZipFlash3(Preferences self) {
        return self.additionalZipFlash3;
    }

    public static Preference getAdditionalZipFlash4(Preferences self) {
        return self.additionalZipFlash4;
    }

    public static Preference getAdditionalZipFlash5(Preferences self) {
        return self.additionalZipFlash5;
    }

    public static Preference getAdditionalZipFlash6(Preferences self) {
        return self.additionalZipFlash6;
    }

    public static CheckBoxPreference getSchedulingPreference(Preferences self) {
        return self.schedulingPreference;
    }

    public static long getUpdateFrequency(Preferences self) {
        return self.updateFrequency;
    }

    public static ListPreference getUpdateSize(Preferences self) {
        return self.updateSize;
    }

    public static CheckBoxPreference getSchedulingFlashPreference(Preferences self) {
        return self.schedulingFlashPreference;
    }

    public static ListPreference getChoiceRecovery(Preferences self) {
        return self.choiceRecovery;
    }

    public static CheckBoxPreference getFlashIfVoteHigherThan(Preferences self) {
        return self.flashIfVoteHigherThan;
    }

    public static String getBackupsToKeepValue(Preferences self) {
        return self.backupsToKeepValue;
    }

    /**
     * Puts storageLocationLabel back to "0"; onActivityResult calls the same method whenever the
     * tree picker is cancelled.
     */
    public static void restoreDefaultStorage(Preferences self) {
        self.resetStorageLocation();
    }

    public static ListPreference getBackupsToKeep(Preferences self) {
        return self.backupsToKeep;
    }

    public static BillingProcessor getBilling(Preferences self) {
        return self.billing;
    }

    // Spiego come funziona l'aggiornamento delta quando viene scelto
    public static void showUpdateSizeTutorial(Preferences self, String updateSize) {
        // The check is exact and case-sensitive, so "delta" or any full-zip choice returns without
        // showing anything.
        if (!updateSize.equals("Delta")) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(self.activityContext);
        builder.setTitle(self.getString(R.string.deltaTutorialTitle));
        builder.setMessage(self.getString(R.string.deltaTutorial_msg));
        builder.setPositiveButton(self.getString(R.string.ok), null);
        builder.show();
    }

    // Sui dispositivi A/B il metodo delta non è disponibile: lo dico all'utente
    public static void showDeltaUnavailableDialog(Preferences self) {
        AlertDialog.Builder builder = new AlertDialog.Builder(self.activityContext);
        builder.setTitle(self.getString(R.string.warning));
        // Two string resources are joined with ". " into a single message.
        builder.setMessage(self.getString(R.string.deltaMethodNotAvailable) + ". " + self.getString(R.string.switchedToFullZip));
        builder.setPositiveButton(self.getString(R.string.ok), null);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below depends on the preference hierarchy that addPreferencesFromResource
        // builds, so that call has to come before any findPreference.
        super.onCreate(savedInstanceState);

        // Carico il layout necessario
        addPreferencesFromResource(R.xml.preference);

        // Imposto una AppBar
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // The cast assumes the view three levels above android.R.id.list is a LinearLayout; the
        // toolbar is inflated unattached and then inserted at index 0 so it sits above the list.
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        root.addView(bar, 0); // aggiungo la Toolbar
        // Tapping the toolbar's navigation icon is handled by FinishOnClickListener.
        bar.setNavigationOnClickListener(new FinishOnClickListener(this));
        // Set before any LineageUpdateHelper call or dialog below that reads activityContext.
        activityContext = this;
        // Assigned before the recovery check and the gating below, which read this object.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Assegno un titolo alla Bar
        bar.setTitle(getString(R.string.app_name) + " " + LineageUpdateHelper.getAppVersion(activityContext));

        // Preferenze
        final Preference changelogSite = findPreference("changelog_site");
        // Each key must match one in R.xml.preference; findPreference returns null for an unknown
        // key, and the calls that follow would then throw.
        final Preference getCmSite = findPreference("getCM_site");
        final Preference googlePlusPage = findPreference("googleplus_page");
        final Preference twitterPref = findPreference("twitter");
        final Preference facebookPref = findPreference("facebook");
        final Preference faqPref = findPreference("faq");
        final Preference adFreePref = findPreference("adfree_version");
        final PreferenceCategory downloadCategory = (PreferenceCategory) findPreference("downloadCategory");
        final PreferenceCategory utilityCategory = (PreferenceCategory) findPreference("utilityCategory");
        automaticFlashCategory = (PreferenceCategory) findPreference("automaticFlashCategory");
        backupCategory = (PreferenceCategory) findPreference("backupCategory");
        additionalZipFlash = findPreference("additionalZipFlash");
        additionalZipFlash2 = findPreference("additionalZipFlash2");
        additionalZipFlash3 = findPreference("additionalZipFlash3");
        additionalZipFlash4 = findPreference("additionalZipFlash4");
        additionalZipFlash5 = findPreference("additionalZipFlash5");
        additionalZipFlash6 = findPreference("additionalZipFlash6");
        // All six zip slots share the one change listener; their click handling is attached at the
        // end of onCreate.
        additionalZipFlash.setOnPreferenceChangeListener(preferenceChangeListener);
        additionalZipFlash2.setOnPreferenceChangeListener(preferenceChangeListener);
        additionalZipFlash3.setOnPreferenceChangeListener(preferenceChangeListener);
        additionalZipFlash4.setOnPreferenceChangeListener(preferenceChangeListener);
        additionalZipFlash5.setOnPreferenceChangeListener(preferenceChangeListener);
        additionalZipFlash6.setOnPreferenceChangeListener(preferenceChangeListener);

        // The key "comportamento" is used as it stands in the XML.
        ListPreference choiceBehaivor = (ListPreference) findPreference("comportamento");
        choiceBehaivor.setOnPreferenceChangeListener(preferenceChangeListener);
        ListPreference choiceRelease = (ListPreference) findPreference("release");
        choiceRelease.setOnPreferenceChangeListener(preferenceChangeListener);
        ListPreference storageLocation = (ListPreference) findPreference("storageLocationLabel");
        // With no secondary storage, the storage choice is removed from downloadCategory and never
        // gets a listener.
        if (LineageUpdateHelper.hasSecondaryStorage(activityContext))
            storageLocation.setOnPreferenceChangeListener(preferenceChangeListener);
        else
            downloadCategory.removePreference(storageLocation);
        // The scheduling checkboxes are stored in fields because onResume writes the saved time
        // into their summaries.
        schedulingPreference = (CheckBoxPreference) findPreference("scheduling");
        schedulingPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        schedulingFlashPreference = (CheckBoxPreference) findPreference("schedulingAutomaticFlash");
        schedulingFlashPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        final ListPreference gappsDownload = (ListPreference) findPreference("gapps_download");
        gappsDownload.setOnPreferenceChangeListener(preferenceChangeListener);
        final ListPreference chooseUpdateFreq = (ListPreference) findPreference("updateFreq");
        chooseUpdateFreq.setOnPreferenceChangeListener(preferenceChangeListener);
        choiceRecovery = (ListPreference) findPreference("choiceRecovery");
        choiceRecovery.setOnPreferenceChangeListener(preferenceChangeListener);
        flashIfVoteHigherThan = (CheckBoxPreference) findPreference("flashIfVoteHigherThan");
        flashIfVoteHigherThan.setOnPreferenceChangeListener(preferenceChangeListener);
        inAppBrowser = (CheckBoxPreference) findPreference("inAppBrowserLabel");
        inAppBrowser.setOnPreferenceChangeListener(preferenceChangeListener);
        // The local and the backupsToKeep field refer to the same object; the local is used for
        // the gating below and the field for later access.
        final ListPreference backupsToKeepChoice = (ListPreference) findPreference("backupsToKeep");
        backupsToKeepChoice.setOnPreferenceChangeListener(preferenceChangeListener);
        backupsToKeep = backupsToKeepChoice;
        // Donazione: il valore scelto è il prodotto da acquistare
        findPreference("donate_page").setOnPreferenceChangeListener(preferenceChangeListener);
        // The billing processor is built with a DonationHandler and must be initialised before any
        // purchase result reaches handleActivityResult.
        billing = new BillingProcessor(this, new DonationHandler(this));
        billing.initialize();
        updateSize = (ListPreference) findPreference("update_size");
        updateSize.setOnPreferenceChangeListener(preferenceChangeListener);
        // Only used by the feature gating below, which may disable it and extend its summary.
        final CheckBoxPreference checkNewBuildAtAppBoot = (CheckBoxPreference) findPreference("checkNewBuildOnAppBootLabel");

        // Controllo se sull'app è stata installato Recovery o meno
        if (!sharedPreferences.contains("recoveryInstalledLabel")) {
            // Runs only while no recovery kind has been saved, so the selector is shown until the
            // user picks one.
            LineageUpdateHelper.showRecoverySelector(this, sharedPreferences);
        }

        // Controllo le preferenze subordinate a donazione o meno
        Boolean hasRatedApp = sharedPreferences.getBoolean("hasRatedApp", false);
        // Without ads removed, backups, scheduled flashing, the vote threshold and the boot check
        // are always disabled, while rating the app unlocks only the update frequency and
        // backups-to-keep choice. For example, rated but not ad-free leaves those two enabled and
        // the rest disabled. With ads removed, nothing is disabled here and only the ad-free
        // button is removed.
        if (!LineageUpdateHelper.adsRemoved) {
            if (!hasRatedApp) {
                chooseUpdateFreq.setEnabled(false);
                // The suffix is appended to whatever title the XML gave, so the label reads as the
                // original title followed by the ad-free-only string.
                chooseUpdateFreq.setTitle(chooseUpdateFreq.getTitle() + " " + getString(R.string.adfreeOnly));
                backupsToKeepChoice.setEnabled(false);
                backupsToKeepChoice.setSummary(backupsToKeepChoice.getEntry() + " - " + getString(R.string.adfreeOnly));
            }
            // ensureDelegate re-enables this category only when ads are removed, so for other
            // users it stays disabled across resumes.
            backupCategory.setEnabled(false);
            backupCategory.setTitle("Backup " + getString(R.string.adfreeOnly));
            schedulingFlashPreference.setEnabled(false);
            schedulingFlashPreference.setSummary(getString(R.string.adfreeOnly) + " - " + getString(R.string.summary_schedulingFlash));
            flashIfVoteHigherThan.setEnabled(false);
            checkNewBuildAtAppBoot.setEnabled(false);
            checkNewBuildAtAppBoot.setSummary(checkNewBuildAtAppBoot.getSummary() + " " + getString(R.string.adfreeOnly));
        } else {
            // toglie il bottone per la Ad-free Version
            utilityCategory.removePreference(findPreference("adfree_version"));
        }

        // Controllo i pulsanti additionalZipFlash per Zip mancanti
        if (!sharedPreferences.contains("additionalZipLabel") && !sharedPreferences.contains("additionalZip2Label"))
            automaticFlashCategory.removePreference(this.additionalZipFlash2);
        // Slot n (2 to 6) stays visible only if slot n-1 or slot n has a saved label. For example,
        // with only additionalZipLabel saved, slot 2 stays and slots 3 to 6 are removed, so the
        // user fills one slot before the next appears.
        if (!sharedPreferences.contains("additionalZip2Label") && !sharedPreferences.contains("additionalZip3Label"))
            automaticFlashCategory.removePreference(this.additionalZipFlash3);
        if (!sharedPreferences.contains("additionalZip3Label") && !sharedPreferences.contains("additionalZip4Label"))
            automaticFlashCategory.removePreference(this.additionalZipFlash4);
        if (!sharedPreferences.contains("additionalZip4Label") && !sharedPreferences.contains("additionalZip5Label"))
            automaticFlashCategory.removePreference(this.additionalZipFlash5);
        if (!sharedPreferences.contains("additionalZip5Label") && !sharedPreferences.contains("additionalZip6Label"))
            automaticFlashCategory.removePreference(this.additionalZipFlash6);

        // mi carico subito il valore dell'updateFrequency dalle preferenze
        updateFrequency = LineageUpdateHelper.getUpdateIntervalMillis(chooseUpdateFreq.getValue());


        /*  Aggiungo i Listener ai bottoni   */

        // Imposto l'OnClickListener al bottone "changelog"
        changelogSite.setOnPreferenceClickListener(new ChangelogClickListener(this));

        // Imposto l'OnClickListener al bottone "getCM"
        getCmSite.setOnPreferenceClickListener(new CmSiteClickListener(this));

        // Imposto l'OnClickListener al bottone "CM pag. Google+"
        googlePlusPage.setOnPreferenceClickListener(new GooglePlusClickListener(this));

        // Imposto l'OnClickListener al bottone "Twitter"
        twitterPref.setOnPreferenceClickListener(new TwitterClickListener(this));

        // Imposto l'OnClickListener al bottone "Facebook"
        facebookPref.setOnPreferenceClickListener(new FacebookClickListener(this));

        // Imposto l'OnClickListener al bottone "FAQ"
        faqPref.setOnPreferenceClickListener(new FaqClickListener(this));


        // Imposto l'OnClickListener al bottone "Ad free version"
        adFreePref.setOnPreferenceClickListener(new AdFreeClickListener(this));

        // Imposto il sistema di scelta zip al primo pulsante
        this.additionalZipFlash.setOnPreferenceClickListener(new AdditionalZipClickListener(this));
        // Al secondo
        this.additionalZipFlash2.setOnPreferenceClickListener(new AdditionalZip2ClickListener(this));
        // Al terzo
        this.additionalZipFlash3.setOnPreferenceClickListener(new AdditionalZip3ClickListener(this));
        // Al quarto
        this.additionalZipFlash4.setOnPreferenceClickListener(new AdditionalZip4ClickListener(this));
        // Al quinto
        this.additionalZipFlash5.setOnPreferenceClickListener(new AdditionalZip5ClickListener(this));
        // Al sesto
        this.additionalZipFlash6.setOnPreferenceClickListener(new AdditionalZip6ClickListener(this));
    }

    /**
     * Suppresses warnings from reading data.getData() on an intent the framework may pass as null.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes not listed in the switch fall through with nothing done beyond the super call.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // Esito della donazione
            case 32459:
                // Purchase results are forwarded whole to the billing processor, which reports
                // back through the DonationHandler given in onCreate.
                billing.handleActivityResult(requestCode, resultCode, data);
                break;

            // Request di tipo rootTreeRequestCode
            case rootTreeRequestCode:
                // ricevo l'URI di root
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen tree URI is saved under uriTreeSDCardLabel with a synchronous
                    // commit before the permission is taken.
                    Uri uri = data.getData();
                    // salvo l'URI
                    sharedPreferences.edit().putString("uriTreeSDCardLabel", uri.toString()).commit();
                    // takePersistableUriPermission keeps read and write access to the tree after
                    // the app process ends and across device restarts.
                    activityContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Copies the app folder between two UnifiedFile objects built from the same
                    // name that differ only in their final flag, via copyRootTree and a
                    // MoveFolderTask.
                    copyRootTree(new UnifiedFile(activityContext, "", LineageUpdateHelper.appFolderName, true), new UnifiedFile(activityContext, "", LineageUpdateHelper.appFolderName, false));
                } else {
                    // A cancelled or failed pick shows a toast and resets the storage choice, so
                    // the app does not keep pointing at a location it cannot access.
                    Toast.makeText(activityContext, getString(R.string.rootTreeNotSelected), Toast.LENGTH_LONG).show();
                    resetStorageLocation();
                }
                break;

            // Request di tipo sdCardTreeRequestCode
            case sdCardTreeRequestCode: // eseguo sulla posizione indicata dall'utente
                // ricevo l'URI di root
                if (resultCode == Activity.RESULT_OK) {
                    // Same save-and-persist steps as rootTreeRequestCode, but the follow-up work
                    // goes to SdCardTreeTask instead of a folder copy.
                    Uri uri = data.getData();
                    // salvo l'URI
                    sharedPreferences.edit().putString("uriTreeSDCardLabel", uri.toString()).commit();
                    activityContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // backupsToKeepValue is passed as it stands, which is null if
                    // setBackupsToKeepValue was never called.
                    new SdCardTreeTask(this, activityContext, sharedPreferences, backupsToKeepValue).execute();
                } else {
                    Toast.makeText(activityContext, getString(R.string.rootTreeNotSelected), Toast.LENGTH_LONG).show();
                    // Same fallback as the root-tree case: toast, then storage location back to
                    // "0".
                    resetStorageLocation();
                }
                break;


            // ################### CASI ADDITIONAL ZIP FLASH SELECTION ##########################


            // Request da additionalZipFlash relativa ad additionalZipFlash2
            case 192837: // ricevo dall'utente la scelta dell'uri additionalZip
                // Zip codes follow one pattern: code 192837+k belongs to slot k+1, its label key
                // and the next slot. For example, 192838 saves under additionalZip2Label and
                // reveals slot 3. RESULT_OK copies the zip and shows the next slot,
                // RESULT_CANCELED offers to clear the stored one, and any other result code does
                // nothing.
                if (resultCode == Activity.RESULT_OK) {
                    // Mando alla funzione l'uri
                    copyZipFromIntent("additionalZipLabel", data, requestCode);
                    // Inserisco il pulsante nelle impostazioni 
                    this.automaticFlashCategory.addPreference(this.additionalZipFlash2);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled pick is treated as a request to clear the slot, but
                    // confirmClearAdditionalZip asks only if that slot already has a saved label.
                    confirmClearAdditionalZip("additionalZipLabel", requestCode);
                }
                break;

            // Request da additionalZipFlash2 relativa ad additionalZipFlash3
            case 192838: // ricevo dall'utente la scelta dell'uri additionalZip2
                if (resultCode == Activity.RESULT_OK) {
                    // The request code is passed on so the copy task knows which slot it serves.
                    copyZipFromIntent("additionalZip2Label", data, requestCode);
                    // Aggiungo il pulsante della terza scelta
                    this.automaticFlashCategory.addPreference(this.additionalZipFlash3);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    confirmClearAdditionalZip("additionalZip2Label", requestCode);
                }
                break;

            // Request da additionalZipFlash3 relativo ad additionalZipFlash4
            case 192839: // ricevo dall'utente la scelta dell'uri additionalZip3
                if (resultCode == Activity.RESULT_OK) {
                    copyZipFromIntent("additionalZip3Label", data, requestCode);
                    // Aggiungo il pulsante della quarta scelta
                    this.automaticFlashCategory.addPreference(this.additionalZipFlash4);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    confirmClearAdditionalZip("additionalZip3Label", requestCode);
                }
                break;

            // Request da additionalZipFlash4 relativo ad additionalZipFlash5
            case 192840: // ricevo dall'utente la scelta dell'uri additionalZip4
                if (resultCode == Activity.RESULT_OK) {
                    copyZipFromIntent("additionalZip4Label", data, requestCode);
                    // Aggiungo il pulsante della quinta scelta
                    this.automaticFlashCategory.addPreference(this.additionalZipFlash5);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    confirmClearAdditionalZip("additionalZip4Label", requestCode);
                }
                break;

            // Request da additionalZipFlash5 relativo ad additionalZipFlash6
            case 192841: // ricevo dall'utente la scelta dell'uri additionalZip5
                if (resultCode == Activity.RESULT_OK) {
                    copyZipFromIntent("additionalZip5Label", data, requestCode);
                    // Aggiungo il pulsante della sesta scelta
                    this.automaticFlashCategory.addPreference(this.additionalZipFlash6);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    confirmClearAdditionalZip("additionalZip5Label", requestCode);
                }
                break;

            // Request da additionalZipFlash6
            case 192842: // ricevo dall'utente la scelta dell'uri additionalZip6
                // Slot 6 is the last one, so a successful pick reveals no further slot.
                if (resultCode == Activity.RESULT_OK) {
                    copyZipFromIntent("additionalZip6Label", data, requestCode);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    confirmClearAdditionalZip("additionalZip6Label", requestCode);
                }
                break;
        } // END SWITCH
    }

    /**
     * Written with apply, so the store happens in the background, unlike the commit used for the
     * tree URI.
     */
    private void resetStorageLocation() {
        sharedPreferences.edit().putString("storageLocationLabel", "0").apply();
    }

    /**
     * ZIP_ID is the SharedPreferences key of the slot, such as "additionalZip3Label", and
     * requestCode is the matching 192837–192842 value.
     */
    private void copyZipFromIntent(final String ZIP_ID, Intent data, int requestCode) {
        // Mando alla funzione l'uri
        Uri sourceUri = data.getData();
        // The file name is resolved before the null check below, so LineageUpdateHelper.getFileNameFromUri receives
        // sourceUri even when it is null.
        String sourceName = LineageUpdateHelper.getFileNameFromUri(activityContext, sourceUri);

        // A null URI or an empty path stops here, before any copy task is created.
        if (sourceUri == null) return;

        if (sourceUri.getPath().equals("")) return;

        // Passo il tutto al metodo che mando ad eseguire in un AsyncTask
        new ZipCopyTask(this, sourceName, sourceUri, ZIP_ID, requestCode).execute();
    }

    /**
     * Shows nothing when the slot's key has never been stored; otherwise the Yes listener gets
     * both the key and the request code, the same code resetAdditionalZipSummary maps to a slot.
     */
    private void confirmClearAdditionalZip(final String ZIP_ID, final int requestCode) {
        if (!sharedPreferences.contains(ZIP_ID)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.clearAdditionalZip));
        builder.setMessage(getString(R.string.really_clearAdditionalZip));

        builder.setPositiveButton(getString(R.string.yes), new ClearZipPositiveListener(this, ZIP_ID, requestCode));
        builder.setNegativeButton(getString(R.string.no), new ClearZipNegativeListener(this));
        builder.show();
    }

    /**
     * The copy runs in a MoveFolderTask started here, so this method returns before the copy
     * finishes.
     */
    private void copyRootTree(UnifiedFile from, UnifiedFile to) {
        new MoveFolderTask(this, from, to).execute();
    }

    @Override
    protected void onDestroy() {
        // Billing resources are released before the framework tears the activity down.
        billing.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // in resume per la recovery installata: dal salvataggio nelle SharedPreferences la tiro fuori...e la rimostro...
        if (sharedPreferences.contains("recoveryInstalledLabel")) {
            // ensureDelegate runs first so the TWRP or CWM enabled state and slot summaries are
            // refreshed before the recovery summary is set; a stored value other than "TWRP" or
            // "CWM" leaves the summary unchanged.
            ensureDelegate();
            String recoveryKind = sharedPreferences.getString("recoveryInstalledLabel", "");
            if (recoveryKind.equals("TWRP"))
                choiceRecovery.setSummary(getString(R.string.twrp_entry));
            else if (recoveryKind.equals("CWM"))
                choiceRecovery.setSummary(getString(R.string.cwm_entry));
        }

        // The scheduled time is stored as epoch milliseconds; a value of 0 counts as unset and
        // leaves the summary untouched.
        if (sharedPreferences.contains("orarioSchedulingLabel2")) { // se è stato settato un orario
            long schedulingTimeLong = sharedPreferences.getLong("orarioSchedulingLabel2", 0);
            if (schedulingTimeLong != 0) { // se poi non è 0...piglio il valore, creo una stringa e la mostro

                // Only the local hour and minute are kept; for example a stored time at 7:30 local
                // time shows as "07:30".
                Calendar schedulingTime = Calendar.getInstance();
                schedulingTime.setTimeInMillis(schedulingTimeLong);
                // prendo ora e minuti dall'oggetto Calendar
                int hour = schedulingTime.get(Calendar.HOUR_OF_DAY);
                int minute = schedulingTime.get(Calendar.MINUTE);

                schedulingPreference.setSummary(buildTimeString(hour, minute));

                // -1 marks that no check has been recorded, and only then is the last-check suffix
                // skipped.
                long lastCheckLong = sharedPreferences.getLong("lastCheck", -1);
                if (lastCheckLong != -1) {

                    Date lastCheck = new Date(lastCheckLong);

                    // The summary pattern is built from the device's date and time formats joined
                    // by a space; for example "d/M/yy" and "HH:mm" give "d/M/yy HH:mm".
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

                    // The casts assume the platform returns SimpleDateFormat instances, since only
                    // they expose toLocalizedPattern.
                    String datePattern = ((SimpleDateFormat) dateFormat).toLocalizedPattern();
                    String timePattern = ((SimpleDateFormat) timeFormat).toLocalizedPattern();

                    String pattern = datePattern + " " + timePattern;

                    SimpleDateFormat sdf = new SimpleDateFormat(pattern);


                    // The suffix is appended to the time just set, giving "07:30 (label: date
                    // time)".
                    schedulingPreference.setSummary(schedulingPreference.getSummary() +
                            " (" + getString(R.string.lastCheck) + ": " + sdf.format(lastCheck) + ")");
                }
            }
        }

        // in resume per lo scheduling: dal salvataggio nelle SharedPreferences lo tiro fuori...e lo rimostro...
        if (sharedPreferences.contains("orarioSchedulingFlashLabel")) { // se è stato settato un orario
            // The flash time is stored as ready-made text, so it is shown as is with no
            // formatting.
            String schedulingFlashTime = sharedPreferences.getString("orarioSchedulingFlashLabel", "");
            schedulingFlashPreference.setSummary(schedulingFlashTime);
        }

        // in resume per il voto da cui partire col flash automatico
        int flashFromVote = sharedPreferences.getInt("flashIfVoteHigherThanLabel", 3);
        // A missing vote threshold reads as 3, and the summary wraps the number between two string
        // resources.
        flashIfVoteHigherThan.setSummary(getString(R.string.summary_flashIfVoteHigherThan_1part) + " " + flashFromVote + " " + getString(R.string.summary_flashIfVoteHigherThan_2part));

        // setto la Summary dell'update size
        updateSize.setSummary(updateSize.getEntry());
    }

    /**
     * Pads the hour and minute to two digits each without checking ranges; for example (9, 5)
     * gives "09:05" and (14, 30) gives "14:30".
     */
    private static String buildTimeString(int hour, int minute) {
        String time = "";

        // Values below 10 get a leading zero; 10 and above are written as they are.
        if (hour < 10)
            time = "0" + hour + ":";
        else
            time = String.valueOf(hour) + ":";

        if (minute < 10)
            time += "0" + minute;
        else
            time += minute;

        return time;
    }

    // Setto enable/disable e summary dei Parametri zip additionalZips di TWRP o CWM
    public final void ensureDelegate() {
        // Does nothing when no recovery is stored or the stored value is neither "TWRP" nor "CWM".
        if (sharedPreferences.contains("recoveryInstalledLabel")) {
            String whichRecovery = sharedPreferences.getString("recoveryInstalledLabel", "");
            if (whichRecovery.equals("TWRP")) {

                // The backup category is re-enabled only for users with ads removed, which undoes
                // the title set by onCreate's gating only in that case.
                if (LineageUpdateHelper.adsRemoved) {
                    backupCategory.setEnabled(true);
                    backupCategory.setTitle("Backup");
                }

                // Enabling a slot does not add it back to the category, so slots removed in
                // onCreate stay hidden.
                additionalZipFlash.setEnabled(true);
                additionalZipFlash2.setEnabled(true);
                additionalZipFlash3.setEnabled(true);
                additionalZipFlash4.setEnabled(true);
                additionalZipFlash5.setEnabled(true);
                additionalZipFlash6.setEnabled(true);
                // Each slot shows its saved label text if present, otherwise the default prompt.
                if (!sharedPreferences.contains("additionalZipLabel"))
                    additionalZipFlash.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash.setSummary(sharedPreferences.getString("additionalZipLabel", ""));
                if (!sharedPreferences.contains("additionalZip2Label"))
                    additionalZipFlash2.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash2.setSummary(sharedPreferences.getString("additionalZip2Label", ""));
                if (!sharedPreferences.contains("additionalZip3Label"))
                    additionalZipFlash3.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash3.setSummary(sharedPreferences.getString("additionalZip3Label", ""));
                if (!sharedPreferences.contains("additionalZip4Label"))
                    additionalZipFlash4.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash4.setSummary(sharedPreferences.getString("additionalZip4Label", ""));
                if (!sharedPreferences.contains("additionalZip5Label"))
                    additionalZipFlash5.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash5.setSummary(sharedPreferences.getString("additionalZip5Label", ""));
                if (!sharedPreferences.contains("additionalZip6Label"))
                    additionalZipFlash6.setSummary(getString(R.string.summary_additionalZip));
                else
                    additionalZipFlash6.setSummary(sharedPreferences.getString("additionalZip6Label", ""));
            } else if (whichRecovery.equals("CWM")) {
                // CWM disables backups and all six slots whatever the ad status, and changes the
                // backup title only for users with ads removed.
                backupCategory.setEnabled(false);
                additionalZipFlash.setEnabled(false);
                additionalZipFlash2.setEnabled(false);
                additionalZipFlash3.setEnabled(false);
                additionalZipFlash4.setEnabled(false);
                additionalZipFlash5.setEnabled(false);
                additionalZipFlash6.setEnabled(false);
                if (LineageUpdateHelper.adsRemoved) {
                    backupCategory.setTitle("Backup " + getString(R.string.twrpOnly));
                }
                // Only the first slot's summary gets the TWRP-only note; slots 2 to 6 keep their
                // previous summary while disabled.
                additionalZipFlash.setSummary(getString(R.string.twrpOnly) + " - " + getString(R.string.summary_additionalZip));
            }
        }
    }

    /**
     * Uses the same code-to-slot mapping as onActivityResult, 192837 to slot 1 up to 192842 to
     * slot 6; any other code leaves every summary unchanged.
     */
    public static void resetAdditionalZipSummary(Preferences self, int requestCode) {
        if (requestCode == 192837) self.additionalZipFlash.setSummary(self.getString(R.string.summary_additionalZip));
        else if (requestCode == 192838) self.additionalZipFlash2.setSummary(self.getString(R.string.summary_additionalZip));
        else if (requestCode == 192839) self.additionalZipFlash3.setSummary(self.getString(R.string.summary_additionalZip));
        else if (requestCode == 192840) self.additionalZipFlash4.setSummary(self.getString(R.string.summary_additionalZip));
        else if (requestCode == 192841) self.additionalZipFlash5.setSummary(self.getString(R.string.summary_additionalZip));
        else if (requestCode == 192842) self.additionalZipFlash6.setSummary(self.getString(R.string.summary_additionalZip));
    }

    /**
     * The option string is parsed as an integer, so a non-numeric value throws
     * NumberFormatException; "1" to "8" map to labels from hourly to monthly, for example "5"
     * gives the daily label, and any other number returns an empty string.
     */
    public static String getUpdateFrequencyLabel(Preferences self, String option) {
        String updateFreqName = "";
        switch (Integer.parseInt(option)) {
            case 1:
                updateFreqName = self.getString(R.string.everyHour);
                break;
            case 2:
                updateFreqName = self.getString(R.string.every3Hours);
                break;
            case 3:
                updateFreqName = self.getString(R.string.every6Hours);
                break;
            case 4:
                updateFreqName = self.getString(R.string.every12Hours);
                break;
            case 5:
                updateFreqName = self.getString(R.string.check_daily);
                break;
            case 6:
                updateFreqName = self.getString(R.string.check_weekly);
                break;
            case 7:
                updateFreqName = self.getString(R.string.check_bi_weekly);
                break;
            case 8:
                updateFreqName = self.getString(R.string.check_monthly);
                break;
        }

        return updateFreqName;
    }

    public static void openGappsDownload(Preferences self, Context activity, String versionWithDot) {
        // Only "14.1" and "13.0" open the Open GApps site with the nano variant in the browser
        // chosen by LineageUpdateHelper.openUrl; any other version goes through the app's own download path.
        if (versionWithDot.equals("14.1")) {
            // variante nano
            Uri gappsURI = Uri.parse("http://opengapps.org/?api=7.1&variant=nano");
            // The browser path uses this activity's stored context, while the download path below
            // uses the context passed in as activity.
            LineageUpdateHelper.openUrl(self.activityContext, gappsURI);
        } else if (versionWithDot.equals("13.0")) {
            // variante nano
            Uri gappsURI = Uri.parse("http://opengapps.org/?api=6.0&variant=nano");
            LineageUpdateHelper.openUrl(self.activityContext, gappsURI);
        } else {
            // The UpdateInfo here has only placeholder values (null fields, -1 and an empty
            // string); the true flag asks prepareDownload for a full zip.
            LineageUpdateHelper.prepareDownload(activity, new UpdateInfo(null, -1L, null, ""), false, true, null);
            // After the download is prepared, the download fragment held statically by
            // MainActivity is refreshed so it reflects the new entry.
            LineageUpdateHelper.refreshFragment(MainActivity.getDownloadFragment());
        }
    }
}
