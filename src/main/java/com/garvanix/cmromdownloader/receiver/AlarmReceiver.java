/*
 * Runs each time the alarm broadcast arrives. It loads the default shared preferences, refreshes
 * the static DownloadConfig delta flag, current version and class references, then starts a
 * CheckTask with this receiver and the context. The static accessors let that task read the
 * preferences and store or read a delta list kept on the receiver instance.
 */
package com.garvanix.cmromdownloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.delta.DeltaInfo;

import java.util.ArrayList;

import unnamed.DownloadConfig;
import unnamed.CheckTask;

public class AlarmReceiver extends BroadcastReceiver {

	private SharedPreferences preferences;
	private ArrayList<DeltaInfo> deltaInfoList;

	// Accessors used by the background check task
	public static SharedPreferences getPreferences(AlarmReceiver receiver) {
		return receiver.preferences;
	}

	/**
	 * Returns the same list it stores, so a caller can assign and use it in one expression.
	 */
	public static ArrayList setDeltaInfoList(AlarmReceiver receiver, ArrayList deltaInfoList) {
		receiver.deltaInfoList = deltaInfoList;
		return deltaInfoList;
	}

	public static ArrayList getDeltaInfoList(AlarmReceiver receiver) {
		return receiver.deltaInfoList;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The preferences must already be loaded because both this call and the CheckTask read
		// them.
		DownloadConfig.isDeltaActivated = DownloadConfig.isDeltaActivated(preferences);

		DownloadConfig.currentVersion = DownloadConfig.readCurrentVersion();

		// Class references are set before the task starts, so the task's code can find them in
		// DownloadConfig.
		registerClasses();

		CheckTask checkTask = new CheckTask(this, context);
		checkTask.execute();

	}

	public void registerClasses() {
		DownloadConfig.mainActivityClass = MainActivity.class;
		DownloadConfig.alarmReceiverClass = AlarmReceiver.class;
	}

}
