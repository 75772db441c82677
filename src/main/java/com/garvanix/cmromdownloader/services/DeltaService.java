package com.garvanix.cmromdownloader.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.WifiLockHelper;

import java.io.File;
import java.util.ArrayList;

import unnamed.CommentApi;
import unnamed.DeltaUpdateRunnable;
import unnamed.DocumentFileHolder;
import unnamed.LineageUpdateHelper;
import unnamed.UnifiedFile;
import unnamed.Utils;
import unnamed.BuildDao;

public class DeltaService extends Service {
    /**
     * The smallest size, in bytes, a rebuilt build may have: 280 MB gives 293,601,280.
     */
    public static final long minBuildSizeBytes = LineageUpdateHelper.mbToBytes(280);

    /**
     * Set in onCreate, cleared in onDestroy; the worker reads it through isRunning.
     */
    public boolean running = false;

    public Context context;
    public String directoryPath;

    public UnifiedFile tempStorage;

    public boolean tempFolderUsed = false;
    public boolean sourceFileAltered = false;
    public String sourceFile;

    public SharedPreferences sharedPreferences;

    public Intent finishedIntent;
    public NotificationManager notificationManager;
    public Notification.Builder notificationBuilder;
    public PendingIntent contentPendingIntent;

    /**
     * Static accessors let the worker runnable read and change service state from its thread
     * without reaching the fields itself.
     */
    public static SharedPreferences getPreferences(DeltaService deltaService) {
        return deltaService.sharedPreferences;
    }

    public static Context getContext(DeltaService deltaService) {
        return deltaService.context;
    }

    public static boolean isRunning(DeltaService deltaService) {
        return deltaService.running;
    }

    public static String getDirectoryPath(DeltaService deltaService) {
        return deltaService.directoryPath;
    }

    public static String getSourceFile(DeltaService deltaService) {
        return deltaService.sourceFile;
    }

    public static boolean isTempFolderUsed(DeltaService deltaService) {
        return deltaService.tempFolderUsed;
    }

    public static UnifiedFile getTempStorage(DeltaService deltaService) {
        return deltaService.tempStorage;
    }

    public static void removeTempFiles(DeltaService deltaService) {
        deltaService.deleteTempFiles();
    }

    /**
     * Starts the foreground service and sets the intent for getting the result of it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this;

        LineageUpdateHelper.cancelUpdateNotification(this.context);

        this.running = true;

        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        this.notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationBuilder = new Notification.Builder(getApplicationContext());
        this.finishedIntent = new Intent(getApplicationContext(), LineageUpdateHelper.mainActivityClass);
        // This action string is also set on the result broadcast, so the result and the
        // notification tap reach the same handler.
        this.finishedIntent.setAction("com.example.cmromdownloader.delta_service_finished");

        this.contentPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0,
                this.finishedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        this.notificationBuilder.setOngoing(false);
        this.notificationBuilder.setContentIntent(this.contentPendingIntent);
        this.notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        this.notificationBuilder.setAutoCancel(true);
        this.notificationBuilder.setWhen(System.currentTimeMillis());
        this.notificationBuilder.setContentTitle(this.context.getString(R.string.app_name));
        LineageUpdateHelper.ensureNotificationChannel(
                this.notificationManager,
                this.notificationBuilder,
                NotificationManagerCompat.IMPORTANCE_DEFAULT);

        // Uses the same id as updateNotification, so progress updates replace the foreground
        // notification in place.
        startForeground(1346, this.notificationBuilder.build());

        this.updateNotification(this.getString(R.string.checkingMD5), 0, 0, false);

        // Created after startForeground; work in onCreate before it must stay short.
        this.tempStorage = new UnifiedFile(this.context,
                LineageUpdateHelper.appFolderName,
                "temp",
                LineageUpdateHelper.isInternalStorage(this.sharedPreferences));
    }

    /**
     * Marks the service as no longer running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        this.running = false;

        WifiLockHelper.release();
    }

    /**
     * Binds this service.
     *
     * @param intent The intent that starts this service
     * @return null, that means the service is not bind
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts a new thread that works on the received delta infos.
     *
     * @param intent The intent that starts this service
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LineageUpdateHelper.writeLog("Entro delta service");

        // Each start replaces sourceFile and starts a new worker thread, so two starts at once
        // share the same service fields.
        this.sourceFile = intent.getStringExtra("source_file");

        BuildDao buildDao = new BuildDao(this.context);

        // A null list is passed to the runnable unchecked.
        ArrayList deltas = intent.getParcelableArrayListExtra("list_deltainfo");

        Thread thread = new Thread(new DeltaUpdateRunnable(this, deltas, buildDao));

        thread.start();

        // If we get killed, don't restart automatically
        return START_NOT_STICKY;
    }

    public static long getMinBuildSizeBytes() {
        return DeltaService.minBuildSizeBytes;
    }

    public static String setSourceFile(DeltaService deltaService, String sourceFile) {
        deltaService.sourceFile = sourceFile;

        return sourceFile;
    }

    public static boolean setSourceFileAltered(DeltaService deltaService, boolean sourceFileAltered) {
        deltaService.sourceFileAltered = sourceFileAltered;

        return sourceFileAltered;
    }

    // Post intent
    public static void postResult(DeltaService deltaService, int resultCode, String fileName) {
        deltaService.broadcastResult(resultCode, fileName);
    }

    public static boolean setTempFolderUsed(DeltaService deltaService, boolean tempFolderUsed) {
        deltaService.tempFolderUsed = tempFolderUsed;

        return tempFolderUsed;
    }

    public static String setDirectoryPath(DeltaService deltaService, String directoryPath) {
        deltaService.directoryPath = directoryPath;

        return directoryPath;
    }

    /**
     * Deletes the temporary system files in the working directory and the temporary zip file.
     */
    public final void deleteTempFiles() {
        // Removes the intermediate system image files, compressed and uncompressed, left in the
        // working directory.
        File systemFile = new File(this.directoryPath +
                "/system.new.dat.br");

        if (systemFile.exists())
            systemFile.delete();

        systemFile = new File(this.directoryPath +
                "/system.new.dat");

        if (systemFile.exists())
            systemFile.delete();

        boolean internalStorage = LineageUpdateHelper.isInternalStorage(this.sharedPreferences);
        // The working copy is made in the download folder's "temp".
        String directoryToDelete = (LineageUpdateHelper.downloadFolder + "temp").replace(Environment.getExternalStorageDirectory().getPath(), "");
        String fileName = "tempfile1.zip";
        boolean allFileDeleted = true;

        DocumentFileHolder documentFileHolder = null;
        File file = null;

        // Internal storage uses java.io.File; otherwise the file is reached through a
        // DocumentFileHolder.
        if (internalStorage) {
            String filePath = directoryToDelete + File.separator + fileName;
            file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + filePath);
            allFileDeleted = file.delete();
        } else {
            documentFileHolder = new DocumentFileHolder(this.context, directoryToDelete, fileName, null);
            allFileDeleted = allFileDeleted && (documentFileHolder != null && documentFileHolder.targetFile != null && documentFileHolder.targetFile.delete());
        }

        // In case of failure, delete again
        if (!allFileDeleted) {
            if (internalStorage) {
                file.delete();
            } else {
                if (documentFileHolder != null && documentFileHolder.targetFile != null) {
                    documentFileHolder.targetFile.delete();
                }
            }
        }
    }


    /**
     * Updates the text in the notification and eventually it's progress bar.
     *
     * @param notificationText    Context text
     * @param progress            Current value of the progress bar
     * @param max                 Max value of the progress bar
     * @param progressIndeterminate   If the progress bar is indeterminate, then progress and max doesn't matter
     */
    public static void updateProgress(DeltaService deltaService, String notificationText, int progress, int max,
                                      boolean progressIndeterminate) {
        deltaService.updateNotification(notificationText, progress, max, progressIndeterminate);
    }

    /**
     * Posts the result of the operation and stops the service
     *
     * @param resultCode Result of the operation
     */
    public static void finishService(DeltaService deltaService, int resultCode) {
        // The result is sent before stopSelf, so onDestroy can clear running only after the
        // listener is told.
        deltaService.broadcastResult(resultCode, null);

        // Stop me
        deltaService.stopSelf();
    }

    /**
     * Cleans up the temp storage and, if the source file was not altered and the temp folder was used, deletes it
     */
    public static void cleanUp(DeltaService deltaService, boolean sourceFileAltered) {
        CommentApi.deleteIfEmpty(deltaService.tempStorage);

        // Delete the temp folder
        if (!sourceFileAltered && deltaService.tempFolderUsed) {
            File tempDirectory = new File(Utils
                    .appendPair(new StringBuilder().append(CommentApi.getStoragePath(0)),
                            LineageUpdateHelper.downloadFolder, "temp"));
            LineageUpdateHelper.deleteRecursively(tempDirectory);
        }
    }

    /**
     * Post result of the service
     *
     * @param resultCode Result of the operation
     * @param nameFile   Name of the file, may be null
     */
    public final void broadcastResult(int resultCode, String nameFile) {
        Intent finishedIntent = new Intent(this, LineageUpdateHelper.mainActivityClass);
        finishedIntent.putExtra("delta_service_result", resultCode);
        // The extra key is a literal string; the receiver must read this exact key.
        finishedIntent.putExtra("DELTA_SERVICE_SOURCE_FILE_ALTERED_LABEL", this.sourceFileAltered);
        finishedIntent.setAction("com.example.cmromdownloader.delta_service_finished");

        // A null nameFile still adds the extra, so receivers need to handle a null value.
        finishedIntent.putExtra("nameFile", nameFile);
        LineageUpdateHelper.sendLocalBroadcast(this, finishedIntent);
    }

    /**
     * Updates the notification.
     *
     * @param progressText  The text to show in the notification
     * @param progress      The current progress
     * @param max           The max progress value
     * @param indeterminate If the progress is indeterminate
     */
    public final void updateNotification(String progressText, int progress, int max, boolean indeterminate) {
        // The icon changes only for indeterminate progress; a later determinate update keeps the
        // icon already set.
        if (indeterminate) {
            this.notificationBuilder.setSmallIcon(R.drawable.notification);
        }

        this.notificationBuilder.setContentText(progressText);
        this.notificationBuilder.setProgress(max, progress, indeterminate);

        this.notificationManager.notify(1346, this.notificationBuilder.build());
    }
}
