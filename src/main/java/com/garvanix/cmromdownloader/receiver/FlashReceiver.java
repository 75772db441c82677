/*
 * Alarm-driven automatic flash. onReceive reschedules itself. When no call is active, it checks
 * that the latest downloaded build, taken from BuildDao or from preferences as a fallback, is more
 * than 240 minutes newer than the installed one, matches the device Android version, is not
 * downloading, exists on the chosen storage, and that the battery allows a flash. If all hold, it
 * shows a cancellable notification, wakes the screen and posts a DelayedFlashTask two minutes
 * later. During a call the flash alarm is cancelled and set again ten minutes out.
 */
package com.garvanix.cmromdownloader.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;

import java.io.File;
import java.util.Calendar;

import unnamed.CommentApi;
import unnamed.LineageUpdateHelper;
import unnamed.DelayedFlashTask;
import unnamed.DocumentFileHolder;
import unnamed.BuildDao;

/* Classe lanciata dal temporizzatore;
*  in questa classe si controlla se la build è stata
*  scaricata; questa classe gestisce
*  anche il flash della build
*
* */

public class FlashReceiver extends BroadcastReceiver{

        /**
         * Set in setActivityClasses at the start of onReceive; showNotification builds its intent
         * from it.
         */
        public Class<?> activityClass;

        public final void showNotification(Context context, String message, boolean withCancel, boolean withVibration){

                // NEW_TASK is needed to start an activity from a receiver context, and SINGLE_TOP
                // reuses an instance already on top.
                Intent intent = new Intent(context, activityClass);
                /* Riporta in primo piano l'activity se già presente */
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(context);
                builder.setSmallIcon(R.drawable.notification);
                builder.setAutoCancel(true);
                builder.setTicker(message);
                builder.setWhen(System.currentTimeMillis());
                builder.setContentTitle(context.getString(R.string.app_name));

                if (withVibration){
                        // The pattern waits 2,000 ms and then vibrates for 3,000 ms.
                        long[] pattern = {2000, 3000};
                        builder.setVibrate(pattern);

                }

                builder.setContentText(message);

                // The cancel action opens the activity with the "cancelAutoFlashROM" extra;
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
                // the current extras are used.
                if (withCancel){
                        intent.putExtra("cancelAutoFlashROM", true);
                        android.app.PendingIntent intentCancel = android.app.PendingIntent.getActivity(context, 0,
                                intent, android.app.PendingIntent.FLAG_CANCEL_CURRENT);

                        builder.addAction(0, context.getString(R.string.cancel), intentCancel);
                }
                // A fixed id, so each call replaces the previous notification from this receiver
                // instead of adding another.
                manager.notify(172635, builder.getNotification());

        }

        @Override
        public void onReceive(Context context, Intent intent) {

                LineageUpdateHelper.writeLog("Entro flash receiver");
                setActivityClasses();

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                final BuildDao buildDao = new BuildDao(context);
                final UpdateInfo latestUpdate = buildDao.findLatestBuild();
                final Calendar now = Calendar.getInstance();
                // Recorded before any check, so the run time is kept even when nothing is flashed.
                preferences.edit().putLong("lastCheckFlash", now.getTimeInMillis()).apply();

                // The flash interval comes from the same "updateFreq" preference as the check
                // interval, defaulting to "5".
                long freq = LineageUpdateHelper.getFlashIntervalMillis(preferences.getString("updateFreq", "5"));

                boolean isFlashRinviatoLabel = intent.getBooleanExtra("isFlashRinviatoLabel", false);

                // Se non è un flash ri-inviato lo rischedulo
                if(!isFlashRinviatoLabel){
                        LineageUpdateHelper.scheduleFlashAlarm(context, now.getTimeInMillis() + freq, false);
                }

                if(LineageUpdateHelper.isNotInCall(context)){

                        // Falls back to the timestamp in preferences when the database has no
                        // build; -1 from both means no downloaded build, and nothing more happens.
                        long dataBuildDownloaded = (latestUpdate != null) ? latestUpdate.getBuildDate() : -1;
                        if (dataBuildDownloaded == -1l){
                                dataBuildDownloaded = preferences.getLong("timestampLastBuildLabel", -1);
                        }

                        if(dataBuildDownloaded != -1) {

                                long buildDateOnDevice = LineageUpdateHelper.getBuildDate();

                                int intervallo_minuti_tra_check_e_flash = 240;

                                // The threshold is 240 minutes expressed in seconds. With an
                                // installed date of 1,000,000 it is 1,014,400, and a downloaded
                                // date of exactly 1,014,400 still counts as not newer.
                                if(!(dataBuildDownloaded > (buildDateOnDevice + LineageUpdateHelper.minutesToSeconds(intervallo_minuti_tra_check_e_flash)))){ //La build scaricata non è abbastanza più recente di quella presente sul device
                                        LineageUpdateHelper.showMessageNotification(context, context.getString(R.string.noNewBuildToFlash));
                                } else {

                                        LineageUpdateHelper.writeLog("Flash - entro 1");

                                        String file_name = "";
                                        if(latestUpdate != null){
                                                file_name = latestUpdate.getName();
                                        } else{
                                                // Without a database record the name comes from the
                                                // "nameFile" preference; an empty name skips the
                                                // flash.
                                                file_name = preferences.getString("nameFile", "");
                                        }

                                        //Controllo se c'è un file in download
                                        long idDownload = preferences.getLong("idDownloadLabel", -1);
                                        boolean isFileDownloading = LineageUpdateHelper.isUpdateRunning(context, idDownload);

                                        // A download in progress for the stored id postpones the
                                        // flash and shows a plain notification.
                                        if(!isFileDownloading){

                                                boolean esisteFile = false;

                                                // Empty names and names starting with "gapps" are
                                                // skipped without any notification.
                                                if (!file_name.equals("") && !file_name.startsWith("gapps")) {
                                                        LineageUpdateHelper.writeLog("Flash - entro 2");

                                                        // Controllo se la build che devo inviare ha la stessa versione di android del mio device
                                                        String buildVersionToSend = LineageUpdateHelper.getVersionFromName(file_name);

                                                        // The Android version parsed from the file name must
                                                        // equal the device's; a mismatch only posts a
                                                        // notification.
                                                        if (!buildVersionToSend.equals(LineageUpdateHelper.getBuildVersion())){

                                                                LineageUpdateHelper.showMessageNotification(context, context.getString(R.string.differentAndroidVersion));

                                                        } else {

                                                                boolean isInternalStorage = LineageUpdateHelper.isInternalStorage(preferences);
                                                                File fileDaControllare = null;
                                                                DocumentFileHolder documentFileHolder = null;
                                                                String appFolder = LineageUpdateHelper.appFolderName;

                                                                // The same path rebuilding and existence test as in
                                                                // the build check, applied here to the file to
                                                                // flash.
                                                                String pathWithoutExternal = appFolder.replace(Environment.getExternalStorageDirectory().getPath(), "");

                                                                if(isInternalStorage){
                                                                        fileDaControllare = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + pathWithoutExternal + File.separator + file_name);
                                                                } else{
                                                                        documentFileHolder = new DocumentFileHolder(context, appFolder, file_name, null);
                                                                }

                                                                LineageUpdateHelper.writeLog("Flash - entro 3");

                                                                // A missing file ends the run without a
                                                                // notification.
                                                                if(isInternalStorage){
                                                                        esisteFile = fileDaControllare.exists();
                                                                } else {
                                                                        if(documentFileHolder != null){
                                                                                if(documentFileHolder.targetFile != null && documentFileHolder.targetFile.exists()){
                                                                                        esisteFile = true;
                                                                                }
                                                                        }
                                                                }

                                                                // Verifico se il file che devo inviare è presente
                                                                if (esisteFile){
                                                                        LineageUpdateHelper.writeLog("Flash - entro 4");

                                                                        // Controllo se la batteria è abbastanza carica per effettuare il flash
                                                                        if (LineageUpdateHelper.hasEnoughBattery(context, preferences.getBoolean("safeBattery", true))){

                                                                                String messaggio = context.getString(R.string.automaticFlashIn2Minutes);
                                                                                // Cleared before the countdown, so a true value left
                                                                                // from an earlier run does not carry over into this
                                                                                // one.
                                                                                preferences.edit().putBoolean("cancelAutoFlashROM", false).apply();
                                                                                showNotification(context, messaggio, true, true);

                                                                                // The shared static lock is about to be replaced, so
                                                                                // any lock it still holds is released first;
                                                                                // otherwise it would stay held with no reference to
                                                                                // it.
                                                                                if (CommentApi.screenWakeLock != null && CommentApi.screenWakeLock.isHeld()) { CommentApi.screenWakeLock.release(); }
                                                                                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                                                                // ACQUIRE_CAUSES_WAKEUP turns the screen on and
                                                                                // ON_AFTER_RELEASE keeps it lit briefly after
                                                                                // release; with no timeout it stays held until
                                                                                // released through the shared field.
                                                                                CommentApi.screenWakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                                                                                        context.getString(R.string.app_name));
                                                                                CommentApi.screenWakeLock.acquire();

                                                                                LineageUpdateHelper.writeLog("Flash - entro 5");

                                                                                // The preference is on by default, so the vote
                                                                                // activity opens for this file unless the user
                                                                                // turned it off.
                                                                                if ( preferences.getBoolean("flashIfVoteHigherThan", true)) {
                                                                                        LineageUpdateHelper.openVoteActivity(context, file_name);
                                                                                }

                                                                                DelayedFlashTask delayedFlashTask = new DelayedFlashTask(this, preferences, buildDao, context);
                                                                                // The Handler is tied to the main thread where
                                                                                // onReceive runs, and the task runs after 120,000
                                                                                // ms, which is two minutes.
                                                                                new Handler().postDelayed(delayedFlashTask, 120000);

                                                                        } else{
                                                                                LineageUpdateHelper.showMessageNotification(context, context.getString(R.string.insufficientBattery));
                                                                        }
                                                                }
                                                        }
                                                }
                                        } else {
                                                showNotification(context, context.getString(R.string.fileToFlashIsInDownloading), false, false);
                                        }

                                }
                        }

                } else {
                        // C'è una chiamata in corso;
                        // Rischedulo il flash tra 10 minuti
                        LineageUpdateHelper.cancelFlashAlarm(context);
                        Calendar newCalendarFlash = Calendar.getInstance();
                        // Ten minutes from now; the true flag differs from the false used for the
                        // periodic alarm above.
                        newCalendarFlash.add(Calendar.MILLISECOND, 10*60*1000);
                        LineageUpdateHelper.scheduleFlashAlarm(context, newCalendarFlash.getTimeInMillis(), true);

                }
        }

        /**
         * Sets activityClass for showNotification and the helper's static main-activity and
         * flash-receiver references; it is called first in onReceive.
         */
        public void setActivityClasses(){
                activityClass = MainActivity.class;
                LineageUpdateHelper.mainActivityClass = activityClass;
                LineageUpdateHelper.flashReceiverClass = FlashReceiver.class;

        }
}
