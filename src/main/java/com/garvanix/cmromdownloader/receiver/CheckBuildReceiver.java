/*
 * Alarm-driven check for a newer build. onReceive sets the shared LineageUpdateHelper class
 * references and flags, then runs BuildCheckTask. The task takes a WiFi/CPU lock, queries updates
 * and optionally the changelog off the main thread, then on the main thread reschedules the next
 * alarm, posts notifications and may start the download. State is shared through static
 * LineageUpdateHelper fields (releaseType, updates, changesBetween, downloadUrl, fileName,
 * debugMode), the task's checkResult and the receiver's deltaInfos. The lock is released before
 * onPostExecute returns unless a download was started.
 */
package com.garvanix.cmromdownloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.WifiLockHelper;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.models.Change;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import unnamed.LineageUpdateHelper;
import unnamed.DocumentFileHolder;

/* Classe lanciata dal temporizzatore;
*  in questa classe si controlla se vi è una nuova
*  build; in caso positivo, se previsto, se ne avvia il download
*
*/

public class CheckBuildReceiver extends BroadcastReceiver {

        /**
         * Set in onReceive before the task starts; the task reads it on both the background and
         * the main thread.
         */
        public SharedPreferences preferences;
        /**
         * Filled only in debug mode after a check that found a new build. If it is still null when
         * debugMode is on, the download step reports missing delta info instead of downloading.
         */
        public ArrayList<DeltaInfo> deltaInfos;

        /**
         * Must run before the helper is used in onReceive so its static class references name this
         * app's main activity and this receiver.
         */
        public void setActivityClasses(){
                LineageUpdateHelper.mainActivityClass = MainActivity.class;
                LineageUpdateHelper.alarmReceiverClass = CheckBuildReceiver.class;

        }

        @Override
        public void onReceive(Context context, Intent intent) {

                LineageUpdateHelper.writeLog("entro checkbuild receiver");
                setActivityClasses();

                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // debugMode follows whether the delta method is enabled; later branches use it to
                // decide whether delta infos are fetched and required for a download.
                LineageUpdateHelper.debugMode = LineageUpdateHelper.isDeltaMethodEnabled(context, preferences);
                LineageUpdateHelper.device = LineageUpdateHelper.getDeviceName();

                (new BuildCheckTask(context)).execute();

        }

        /**
         * doInBackground returns successResult or failureResult, while checkResult keeps the raw
         * value from checkForUpdates, which onPostExecute treats as the new-build case when it is
         * 0.
         */
        public class BuildCheckTask extends AsyncTask<Void, Void, Integer> {
                /**
                 * These are boxed constants: onPostExecute compares result to successResult with
                 * ==, which holds because doInBackground returns these same instances.
                 */
                public final Integer successResult = 1;
                public final Integer failureResult = -1;
                public int checkResult;
                public Context context;

                public BuildCheckTask(Context context){
                        this.context = context;

                }

                @Override
                public void onPreExecute() {
                        super.onPreExecute();

                        // Mantengo attivi CPU e WiFi durante il controllo
                        WifiLockHelper.acquire(context);

                        LineageUpdateHelper.writeLog("-------------------------\nEntro check build");

                }

                @Override
                public Integer doInBackground(Void... voids) {
                        // Any release value other than the two known names leaves the static
                        // releaseType as it was from a previous run.
                        String release = preferences.getString("release", "Nightly");

                        if ( release.equals("Nightly")) {
                                LineageUpdateHelper.releaseType = "nightly";

                        } else if ( release.equals("Snapshot")){
                                LineageUpdateHelper.releaseType = "snapshot";
                        }

                        // The autodownload conditions below read LineageUpdateHelper.updates and
                        // changesBetween after this call, so it must come first.
                        checkResult = LineageUpdateHelper.checkForUpdates();

                        // Stored as a string: 0 skips the conditions, 1 requires a security-string
                        // change in android_build, and 2 rejects a changelog result of -7. A
                        // non-numeric value throws NumberFormatException.
                        int condition = Integer.parseInt(preferences.getString("condition_autodownload", "0"));

                        if (condition != 0) {
                                long buildDate_update = 0;

                                // The second entry's date is the changelog starting point; with
                                // fewer than two entries the date stays 0.
                                if (LineageUpdateHelper.updates != null && LineageUpdateHelper.updates.size() > 1) {
                                        buildDate_update = LineageUpdateHelper.updates.get(1).getDate();

                                }

                                int recupero_changelog = LineageUpdateHelper.fetchChangelog(buildDate_update).result;

                                // Under any nonzero condition, a changelog result of -1 fails the
                                // task, so no new-build notification or download follows from this
                                // check.
                                if(recupero_changelog == -1){
                                        return failureResult;

                                } else{
                                        if(condition == 1){
                                                boolean securityUpdateFound = false;
                                                Change changeCorrente;

                                                // Scans for a change in the android_build project
                                                // whose lowercased subject contains "security string
                                                // to"; the first match is enough.
                                                Iterator<Change> it = LineageUpdateHelper.changesBetween.iterator();
                                                while(it.hasNext()) {
                                                        changeCorrente = it.next();

                                                        if (changeCorrente.getProject().equals("android_build")) {
                                                                if (changeCorrente.getSubject().toLowerCase().contains("security string to")) {
                                                                        securityUpdateFound = true;
                                                                        break;
                                                                }
                                                        }
                                                }

                                                if(securityUpdateFound == false){
                                                        return failureResult;
                                                }

                                        } else if(condition == 2){
                                                // Under condition 2 only a result of -7 is rejected;
                                                // any other value passes.
                                                if(recupero_changelog == -7){
                                                        return failureResult;
                                                }
                                        }
                                }
                        }

                        // Signed delta infos are fetched only in debug mode and only when a new
                        // build was found. A GeneralSecurityException leaves deltaInfos unchanged.
                        if ( LineageUpdateHelper.debugMode && checkResult == 0){
                                try {
                                        deltaInfos = LineageUpdateHelper.fetchSignedDeltaInfos();
                                } catch (GeneralSecurityException ignored) {
                                }
                        }

                        return successResult;
                }

                @Override
                public void onPostExecute(Integer result) {

                        LineageUpdateHelper.writeLog("Arrivo -1");

                        // Schedule next check
                        long now = Calendar.getInstance()
                                .getTimeInMillis();
                        // The check time is stored and the next alarm is set before any result
                        // branch, so scheduling continues even when the check failed or there is
                        // no network.
                        preferences.edit()
                                .putLong("lastCheck", now)
                                .apply();

                        // The "updateFreq" preference string, defaulting to "5", is converted to
                        // milliseconds by the helper and added to now.
                        long freq = LineageUpdateHelper.getUpdateIntervalMillis(preferences.getString("updateFreq", "5"));
                        LineageUpdateHelper.scheduleUpdateAlarm(context, now + freq);

                        boolean downloading = false;

                        if (LineageUpdateHelper.isNetworkAvailable(context)) {
                                LineageUpdateHelper.writeLog("Arrivo 0");

                                // Only a task that passed the autodownload conditions reaches the
                                // notification and download logic.
                                if (result == successResult) {

                                        //Questi sono condizioni di post check build //

                                        if (LineageUpdateHelper.downloadUrl != null){    //Se effettivamente ha trovato l'url
                                                // A null downloadUrl is treated as a connection
                                                // error and handled by the retry branch below.
                                                LineageUpdateHelper.writeLog("Arrivo 1");

                                                // A checkResult of 0 is the new-build case; any
                                                // other value only logs that nothing new was found.
                                                // Both paths reset the check retry counter.
                                                if (checkResult == 0) {

                                                        String preferenceStored = preferences.getString("LAST_NOTIFICATED_NEW_BUILD", "");
                                                        // The last notified file name acts as a duplicate
                                                        // guard. A build already announced returns early,
                                                        // and the lock is released here because the release
                                                        // at the end is skipped.
                                                        if( preferenceStored.equals(LineageUpdateHelper.fileName)){WifiLockHelper.release(); return;} // Notifica gia' inviata

                                                        // Saved before any download attempt, so the next
                                                        // check with the same fileName returns early even if
                                                        // this attempt fails.
                                                        preferences.edit().putString("LAST_NOTIFICATED_NEW_BUILD", LineageUpdateHelper.fileName).apply();
                                                        LineageUpdateHelper.writeLog("Arrivo 2");

                                                        LineageUpdateHelper.wifiOnly = preferences.getBoolean("forcingWiFi", true);

                                                        // "2" is the behaviour that downloads automatically;
                                                        // any other value only posts the new-build message.
                                                        String comportamento = preferences.getString("comportamento", "2");
                                                        String message = context.getString(R.string.newBuild_notification);
                                                        LineageUpdateHelper.writeLog("Nuova build trovata");

                                                        // The stored download id, or -1 if none is stored;
                                                        // isUpdateRunning uses it so a second download is
                                                        // not started.
                                                        long idDownload = preferences.getLong("idDownloadLabel", -1);

                                                        if (comportamento.equals("2")) {

                                                                if (!LineageUpdateHelper.isUpdateRunning(context, idDownload)) {

                                                                        boolean isInternalStorage = LineageUpdateHelper.isInternalStorage(preferences);

                                                                        File fileDaVerificare = null;
                                                                        DocumentFileHolder documentFileHolder = null;
                                                                        String appFolder = LineageUpdateHelper.appFolderName;
                                                                        String nameFile = LineageUpdateHelper.fileName;

                                                                        // Removes the external storage root from the folder
                                                                        // path so the relative part can be joined again
                                                                        // under the current root; a folder outside that root
                                                                        // is kept whole.
                                                                        String pathWithoutExternal = appFolder.replace(Environment.getExternalStorageDirectory().getPath(), "");

                                                                        if(isInternalStorage){
                                                                                fileDaVerificare = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + pathWithoutExternal + File.separator + nameFile);
                                                                        } else{
                                                                                // On non-internal storage the file is looked up
                                                                                // through a document holder, and it counts as
                                                                                // present only when targetFile is non-null and
                                                                                // exists.
                                                                                documentFileHolder = new DocumentFileHolder(context, appFolder, nameFile, null);
                                                                        }

                                                                        boolean esisteFileFisico = false;
                                                                        if(isInternalStorage){
                                                                                esisteFileFisico = fileDaVerificare.exists();
                                                                        } else {
                                                                                if(documentFileHolder != null){
                                                                                        if(documentFileHolder.targetFile != null && documentFileHolder.targetFile.exists()){
                                                                                                esisteFileFisico = true;
                                                                                        }
                                                                                }
                                                                        }


                                                                        // Only a missing file leads to a download; an
                                                                        // existing one raises the flash notification
                                                                        // instead.
                                                                        if ( !esisteFileFisico ) {
                                                                                LineageUpdateHelper.writeLog("Arrivo 3");

                                                                                String stato = Environment.getExternalStorageState();

                                                                                // A download needs mounted external storage;
                                                                                // otherwise the sdcard alert is posted and
                                                                                // downloading stays false.
                                                                                if( ! stato.equals(Environment.MEDIA_MOUNTED)){
                                                                                        LineageUpdateHelper.showMessageNotification(context, context.getString(R.string.alert_sdcard));
                                                                                } else{
                                                                                        // In debug mode a download requires delta infos;
                                                                                        // without them only an error notification is shown.
                                                                                        if ( LineageUpdateHelper.debugMode && deltaInfos == null) {
                                                                                                LineageUpdateHelper.showMessageNotification(context, context.getString(R.string.unableToRetrieveDeltaInfo));
                                                                                        } else {
                                                                                                // only a started download keeps the locks, until DownloadReceiver
                                                                                                downloading = true;
                                                                                                // The final message switches to the downloading text
                                                                                                // only when prepareDownload is reached.
                                                                                                message = context.getString(R.string.downloadingNewBuild);
                                                                                                // Starts the helper's first update, passing
                                                                                                // debugMode and the fetched delta infos.
                                                                                                LineageUpdateHelper.prepareDownload(context, LineageUpdateHelper.getFirstUpdate(),
                                                                                                        LineageUpdateHelper.debugMode, false, deltaInfos);
                                                                                        }
                                                                                }

                                                                        } else {
                                                                                LineageUpdateHelper.showFlashNotification(context,
                                                                                        context.getString(R.string.warning_fileStillDownloaded), true,
                                                                                        LineageUpdateHelper.fileName, preferences);
                                                                        }

                                                                } else {
                                                                        // Download is still in progress
                                                                        LineageUpdateHelper.showMessageNotification(context, context.getString(R.string.downloadOrDeltaReconstructionAlreadyRunning));
                                                                }
                                                        }
                                                        // Posted on every new-build path that did not return
                                                        // early, after any storage, delta or in-progress
                                                        // notification from the branch above.
                                                        LineageUpdateHelper.showMessageNotification(context, message);

                                                } else {
                                                        LineageUpdateHelper.writeLog("Nessuna nuova build trovata");

                                                }

                                                // Reset number of retries for new builds
                                                preferences.edit().putInt("numberRetryCheckLabel", 0).apply();

                                        } else {
                                                // No download URL is reported as a connection error,
                                                // and a retry alarm is set three minutes out.
                                                LineageUpdateHelper.showMessageNotification(context, context.getString(R.string.error_connecting_retry));

                                                int numberRetry = preferences.getInt("numberRetryCheckLabel", 0);
                                                int constantRetry = 2;

                                                // With constantRetry at 2, counter values 0 and 1
                                                // schedule a retry and become 1 and 2. At 2 no more
                                                // retries are set until a check with a URL resets
                                                // the counter to 0.
                                                if (numberRetry < constantRetry) {

                                                        Calendar calendar = Calendar.getInstance();
                                                        calendar.add(
                                                                Calendar.MINUTE, 3);
                                                        LineageUpdateHelper.scheduleAlarm(context, calendar.getTimeInMillis());
                                                        preferences.edit()
                                                                .putInt("numberRetryCheckLabel", ++numberRetry)
                                                                .apply();
                                                }
                                        }

                                } else {
                                        LineageUpdateHelper.writeLog("Notification/AutoDownload Conditions not met");
                                }

                        } else {
                                // Without network, the result is not examined and only this
                                // notification is posted.
                                LineageUpdateHelper.showMessageNotification(context, context.getString(R.string.error_noConnection));
                        }

                        if ( !downloading) {
                                WifiLockHelper.release();
                        }

                        super.onPostExecute(result);
                }
        }
}
