/*
 * Handles the system DownloadManager completion broadcast, but only for the download whose id is
 * stored under "idDownloadLabel". It reads the status and the file name kept in the download's
 * description. For a full build it verifies the package signature and MD5, copies the file to
 * external storage when that is chosen, and reports the outcome to the main activity through a
 * local broadcast. A failed download is removed from DownloadManager and from the
 * builds_downloaded table, and a retry is scheduled. After each matching completion it releases
 * the WiFi lock and clears the stored id; for a delta it then starts reconstruction.
 */
package com.garvanix.cmromdownloader.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.RecoverySystem;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.WifiLockHelper;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.models.UpdateInfo;

import java.io.File;
import java.util.ArrayList;

import unnamed.CommentApi;
import unnamed.LineageUpdateHelper;
import unnamed.UnifiedFile;
import unnamed.BuildDao;

/**
 * Classe che riceve l'intento di avere finito un download;
 * gestisce quindi l'esito del download, ad esempio il controllo dell'md5
 * o la rimozione della build dal DB in caso di errore.
 */
public class DownloadReceiver extends BroadcastReceiver {

        /**
         * sendResultIntent builds its intent from mainActivityClass, so this must run before any
         * result is sent.
         */
        public void setActivityClasses(){
                LineageUpdateHelper.mainActivityClass = MainActivity.class;
                LineageUpdateHelper.alarmReceiverClass = CheckBuildReceiver.class;

        }

        @Override
        public void onReceive(Context context, Intent intent) {

                setActivityClasses();
                final BuildDao buildDao = new BuildDao(context);
                final String action = intent.getAction();
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                        long idDownloadSalvato = preferences.getLong("idDownloadLabel", -1);
                        long idRinviato = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                        // Ignores completions of other downloads: both ids must be set and equal,
                        // so an unrelated download, or a broadcast arriving after the id was reset
                        // to -1, does nothing.
                        if(idDownloadSalvato != -1 && idRinviato != -1 && idDownloadSalvato == idRinviato){

                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(idRinviato);
                                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                                Cursor cur = manager.query(query);
                                boolean isDelta = false;
                                String localFileName;

                                if (cur != null && cur.moveToFirst()) {
                                        int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        // The local file name is taken from the description
                                        // column, not from the title or the local URI.
                                        localFileName = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));

                                        // Signature and MD5 checks apply only on a LineageOS
                                        // device; elsewhere a warning says the zip cannot be
                                        // verified.
                                        boolean checkMd5 = LineageUpdateHelper.isLineageOs();

                                        isDelta = LineageUpdateHelper.isDeltaFile(localFileName);

                                        if (DownloadManager.STATUS_SUCCESSFUL == status) {

                                                String localFolder = CommentApi.getStoragePath(0);

                                                boolean zipVerificato = true;

                                                // Delta files skip package verification. A full
                                                // build passes when RecoverySystem.verifyPackage
                                                // throws nothing; with a null listener and a null
                                                // certificate file, the system's default OTA
                                                // certificates are used.
                                                if(checkMd5 && !isDelta){
                                                        // Storage root, download folder and file name are
                                                        // concatenated directly, so downloadFolder has to
                                                        // carry its own separators.
                                                        File downloadedFile = new File(localFolder + LineageUpdateHelper.downloadFolder + localFileName);
                                                        try {
                                                                RecoverySystem.verifyPackage(downloadedFile, null,null);
                                                                zipVerificato = true;

                                                        } catch (final Exception e) {
                                                                zipVerificato = false;
                                                                e.printStackTrace();

                                                        }
                                                }

                                                UnifiedFile fileDestinazione = null;

                                                // Full builds go to the app folder and deltas to a
                                                // "temp" subfolder of the download folder; the last
                                                // argument selects internal or external storage.
                                                if(!isDelta){
                                                        fileDestinazione = new UnifiedFile(context, LineageUpdateHelper.appFolderName, localFileName,
                                                                LineageUpdateHelper.isInternalStorage(preferences));

                                                } else{
                                                        String tempPath = LineageUpdateHelper.downloadFolder + "temp";
                                                        fileDestinazione = new UnifiedFile(context, tempPath, localFileName,
                                                                LineageUpdateHelper.isInternalStorage(preferences));

                                                }

                                                // E' stata scelta la memoria esterna
                                                if( !LineageUpdateHelper.isInternalStorage(preferences)){
                                                        // Comunico di copiare il file
                                                        LineageUpdateHelper.showMessageNotification(context, context.getString(R.string.copyingFile));

                                                        // Copio il file nella memoria esterna
                                                        try {
                                                                // The downloaded file is read from the internal app
                                                                // folder and copied only if its length is below the
                                                                // free space at the SD card path.
                                                                UnifiedFile internalFile = new UnifiedFile(context, LineageUpdateHelper.appFolderName, localFileName, true);

                                                                if(internalFile.length() < LineageUpdateHelper.getAvailableSpace(LineageUpdateHelper.getSdCardPath(context, preferences))){
                                                                        CommentApi.copyFile(internalFile, fileDestinazione);
                                                                        // deleteFile is given the whole download folder
                                                                        // path, not just this file.
                                                                        CommentApi.deleteFile(new File(localFolder + LineageUpdateHelper.downloadFolder));

                                                                } else{
                                                                        // Clearing zipVerificato leaves a matching MD5 below
                                                                        // as the only way to pass.
                                                                        Toast.makeText(context, context.getString(R.string.notEnoughFreeSpaceExternalStorage), Toast.LENGTH_LONG).show();
                                                                        // The build is not on external storage: it is not reported as ready
                                                                        zipVerificato = false;
                                                                }

                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                                Toast.makeText(context, context.getString(R.string.errorWhileCopying), Toast.LENGTH_LONG).show();
                                                                zipVerificato = false;

                                                        }
                                                }

                                                // Looks up the stored build record by file name and
                                                // delta flag; without a record the expected MD5
                                                // stays empty.
                                                UpdateInfo updateInfo = buildDao.findBuild(localFileName, isDelta);

                                                if(!isDelta){
                                                        String messaggio = context.getString(R.string.checkingMD5);
                                                        LineageUpdateHelper.showMessageNotification(context, messaggio);

                                                        String expectedMd5 = "";
                                                        if(updateInfo != null){
                                                                expectedMd5 = updateInfo.getChecksum();
                                                        }

                                                        String md5InputZipFile = null;

                                                        // With no expected checksum the MD5 is not computed
                                                        // and stays null, so the outcome rests on the
                                                        // signature check alone.
                                                        if(!expectedMd5.equals("")){
                                                                try {
                                                                        md5InputZipFile = CommentApi.computeMd5(fileDestinazione.openInputStream());
                                                                } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                }
                                                        }

                                                        if(checkMd5){
                                                                // The build is rejected only when both checks fail.
                                                                // For example, if verifyPackage throws but the
                                                                // computed MD5 equals the stored one, the OK path
                                                                // runs.
                                                                if(!zipVerificato && (md5InputZipFile == null || !md5InputZipFile.equals(expectedMd5))){
                                                                        messaggio = context.getString(R.string.checkMD5_redownload);
                                                                        LineageUpdateHelper.showFlashNotification(context, messaggio, false, localFileName, preferences);
                                                                        // Rimuovo l'entry dal DownloadManager
                                                                        manager.remove(idRinviato);

                                                                } else {
                                                                        messaggio = context.getString(R.string.checkMD5_ok);
                                                                        LineageUpdateHelper.showFlashNotification(context, messaggio, true, localFileName, preferences);

                                                                        // Cancello i downloads dei vecchi file
                                                                        if( !localFileName.contains("gapps")){
                                                                                // Older builds are cleaned up only for file names
                                                                                // without "gapps", so a gapps package does not
                                                                                // trigger removal of older builds.
                                                                                LineageUpdateHelper.startOldBuildsCleanup(context, preferences, localFileName);
                                                                        }

                                                                        // Result 0 with the file name is sent only on the OK
                                                                        // path; the redownload and unverifiable branches
                                                                        // send no result intent.
                                                                        sendResultIntent(context, 0, localFileName, false);

                                                                }

                                                        } else{
                                                                messaggio = context.getString(R.string.noLAOS_cantVerifyZip);
                                                                LineageUpdateHelper.showFlashNotification(context, messaggio, false, localFileName, preferences);

                                                        }

                                                        // Azzero il numero di tentativi di download
                                                        preferences.edit().putInt("numberRetryDownloadLabel", 0).apply();

                                                }
                                                else {
                                                        // Il file scaricato era un delta;
                                                        sendResultIntent(context, 0, localFileName, true);
                                                }

                                        } else if (DownloadManager.STATUS_FAILED == status) {
                                                // The DownloadManager reason code is only logged; it
                                                // does not change the handling.
                                                int causaFallimento = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
                                                LineageUpdateHelper.writeLog("Reason: "+causaFallimento);

                                                // Elimino la entry dal DownloadManager
                                                manager.remove(idRinviato);

                                                String messaggio = context.getString(R.string.failedDownload);

                                                if( isDelta) {
                                                        messaggio = context.getString(R.string.errorWhileDownloadingDelta);
                                                }

                                                LineageUpdateHelper.showMessageNotification(context, messaggio);

                                                LineageUpdateHelper.retryScheduledDownload(context, preferences);

                                                // Cancello anche l'entry in builds_downloaded
                                                buildDao.helper.delete("builds_downloaded", "name=?", new String[]{localFileName});

                                                // Result 1 carries no file name; the same intent is
                                                // sent when the query returns no row.
                                                sendResultIntent(context, 1, null, false);

                                        }

                                } else {
                                        sendResultIntent(context, 1, null, false);
                                }
                                // Closed after every branch that reads from it.
                                if (cur != null) {
                                        cur.close();
                                }

                                // Lock release and id reset happen for every matching completion,
                                // success or failure. After the reset, a repeated broadcast for
                                // the same id fails the check at the top.
                                WifiLockHelper.release();
                                preferences.edit().putLong("idDownloadLabel", -1l).apply();

                                // Avvio la ricostruzione del delta dopo il rilascio dei lock
                                if (isDelta) {
                                        // The list holds one entry, the last delta info saved in
                                        // preferences; reconstruction starts only after the lock
                                        // is released and the id cleared.
                                        ArrayList<DeltaInfo> deltaInfoDownloaded = new ArrayList<DeltaInfo>();
                                        deltaInfoDownloaded.add(LineageUpdateHelper.getLastDeltaInfo(preferences));
                                        LineageUpdateHelper.startDeltaService(context, null, deltaInfoDownloaded);
                                }

                        }
                }
        }

        // Comunica all'activity l'esito del download; per i delta la notifica
        // avviene prima della ricostruzione della build.
        public final void sendResultIntent(Context context, int result, String localFileName, boolean isDelta){
                // Result 0 means success and 1 failure in the calls above; nameFile is null on
                // failure.
                Intent intentRisultato = new Intent(context, LineageUpdateHelper.mainActivityClass);
                intentRisultato.putExtra("download_receiver_result", result);
                intentRisultato.putExtra("nameFile", localFileName);
                intentRisultato.setAction("com.example.cmromdownloader.receiver.downloadreceiver");
                intentRisultato.putExtra("DOWNLOAD_RECEIVER_RESULT_IS_DELTA", isDelta);
                LineageUpdateHelper.sendLocalBroadcast(context, intentRisultato);

        }
}
