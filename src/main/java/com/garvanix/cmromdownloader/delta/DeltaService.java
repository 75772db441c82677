package com.garvanix.cmromdownloader.delta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garvanix.cmromdownloader.R;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.DeltaApplyTask;
import unnamed.DeltaCleanup;
import unnamed.DeltaFile;

/**
 * Service class that manages and applies delta file asynchronously
 */
public class DeltaService extends Service {
	private NotificationManager notificationManager;
	private Notification.Builder notificationBuilder;
	private DeltaFile tempFile;
	private String sourceFile;
	private Intent finishedIntent;
	private PendingIntent contentIntent;
	private SharedPreferences preferences;
	private boolean running = false;
	private Context context;

	public static Context getContext(DeltaService ds) {
		return ds.context;
	}

	public static SharedPreferences getPreferences(DeltaService ds) {
		return ds.preferences;
	}

	public static String setSourceFile(DeltaService ds, String file) {
		ds.sourceFile = file;
		return file;
	}

	public static String getSourceFile(DeltaService ds) {
		return ds.sourceFile;
	}

	public static DeltaFile getTempFile(DeltaService ds) {
		return ds.tempFile;
	}

	public static boolean isRunning(DeltaService ds) {
		return ds.running;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		this.context = this;
		AppUtils.init(context);

		running = true;

		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new Notification.Builder(getApplicationContext());

		// The same action string is used for the broadcast in sendFinishedBroadcast.
		finishedIntent = new Intent(getApplicationContext(), AppUtils.resultActivity);
		finishedIntent.setAction("com.example.cmromdownloader.delta_service_finished");
		// FLAG_UPDATE_CURRENT keeps a single pending intent for request code 0, updating its
		// extras on each creation.
		contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, finishedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setOngoing(false);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentTitle(context.getString(R.string.app_name));

		// Runs in the foreground under id 1346; updateNotification reuses that id so later
		// messages replace this notification.
		startForeground(1346, notificationBuilder.build());

		updateNotification(getString(R.string.checkingMD5), 0, false);
		// The temp file is built after the notification exists, so a failure here still leaves the
		// checking message showing.
		tempFile = new DeltaFile(context, AppUtils.baseFolder, "temp", AppUtils.getDownloadFolder(preferences));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		AppUtils.log(AppUtils.logTag, "Entro delta service");
		// Assumes a non-null intent; with START_NOT_STICKY the system does not restart the service
		// with a null one after it is killed.
		sourceFile = intent.getStringExtra("source_file");
		final ArrayList deltaInfos = intent.getParcelableArrayListExtra("list_deltainfo");

		// Applies the deltas off the main thread
		Thread delta_service_thread = new Thread(new DeltaApplyTask(this, deltaInfos));
		// Each start command launches a new thread with no guard against one already running,
		// though running lets the task check whether the service is still alive.
		delta_service_thread.start();

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cleared before cleanup so that a worker thread checking isRunning sees the service is
		// stopping.
		running = false;
		DeltaCleanup.cleanup();
	}

	/**
	 * Prepares a pair of files to be used as i/o for temp data
	 * @param files Filenames array
	 */
	public static void prepareTempFiles(DeltaService ds,String[] files) {
		// Expects at least two names in files; fewer throws ArrayIndexOutOfBoundsException.
		DeltaFile file1 = new DeltaFile(ds.context,"temp",files[0],AppUtils.getDownloadFolder(ds.preferences));
		DeltaFile file2 = new DeltaFile(ds.context,"temp",files[1],AppUtils.getDownloadFolder(ds.preferences));
		// A failed creation is retried once and the second result is ignored.
		if(!file1.ensureExists())
			file1.ensureExists();
		if(!file2.ensureExists())
			file2.ensureExists();
	}

	/**
	 * Broadcasts the result
	 * @param code Result code
	 */
	public static void sendFinishedBroadcast(DeltaService ds, int code) {
		Intent intent = new Intent(ds, AppUtils.resultActivity);
		intent.putExtra("delta_service_result", code);
		intent.setAction("com.example.cmromdownloader.delta_service_finished");
		// Sent through LocalBroadcastManager, so only receivers in this process get the result
		// code.
		LocalBroadcastManager.getInstance(ds).sendBroadcast(intent);
	}

	/**
	 * Updates notification with a given message and progress bar
	 * @param message Message to show
	 * @param max Maximum of the progress bar
	 * @param indeterminate Switches to the static icon and an indeterminate progress bar
	 */
	private void updateNotification(String message, int max, boolean indeterminate) {
		if (indeterminate) {
			notificationBuilder.setSmallIcon(R.drawable.notification); //static icon
		}
		notificationBuilder.setContentText(message);
		// Progress is always 0; with indeterminate set, max has no visible effect.
		notificationBuilder.setProgress(max, 0, indeterminate);
		notificationManager.notify(1346, notificationBuilder.build());
	}

	/**
	 * Shows a message through a notification
	 * @param message Message to show
	 */
	public static void showMessage(DeltaService ds, String message) {
		// Passing true switches to the static icon, and that icon stays for all later updates.
		ds.updateNotification(message, 100, true);
	}
}
