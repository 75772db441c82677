/*
 * Decides what to do when a scheduled download activity opens. If external storage is not mounted,
 * it shows a toast and closes. Otherwise it reads the delta list and delta flag from the launching
 * intent. If the build file is missing, it starts the download, except in delta mode with no list,
 * and closes. If the file already exists, it shows a dialog whose listeners get the file and the
 * list to delete and redownload, or to cancel.
 */
package com.garvanix.cmromdownloader.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.garvanix.cmromdownloader.cyanogenapi.UpdateInfo;
import com.garvanix.cmromdownloader.delta.DeltaInfo;

import java.io.File;
import java.util.ArrayList;

import unnamed.DialogHelper;
import unnamed.DownloadConfig;
import unnamed.CancelListener;
import unnamed.DeleteRedownloadListener;
import unnamed.StringRes;

public class ActivityAlarmReceiver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Any state other than mounted, such as read-only or removed, ends the activity here
		// without changing DownloadConfig.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(this, getString(StringRes.alert_sdcard), Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{

			Intent intent = getIntent(); 

			// get a passed info
			ArrayList<DeltaInfo> deltaInfoList = intent.getParcelableArrayListExtra("list_deltainfo");

			File buildFile = new File(DownloadConfig.directory + DownloadConfig.fileName);
			// Defaults to true when the extra is missing, and overwrites the shared static flag
			// that startDownload then receives.
			DownloadConfig.isDeltaActivated = intent.getBooleanExtra("isDeltaActivatedLabel", true);

			if (!buildFile.exists()) {

				// Delta mode without a delta list has nothing to download, so the activity only
				// finishes.
				if (DownloadConfig.isDeltaActivated && deltaInfoList == null) {
					// nothing to do
				} else {
					// Uses integer division, so a stored timestamp of 1234567 becomes 1234.
					UpdateInfo updateInfo = new UpdateInfo(DownloadConfig.fileName, DownloadConfig.updateTimestamp/1000L, DownloadConfig.updateType, DownloadConfig.checksum);
					DownloadConfig.startDownload(this, updateInfo, DownloadConfig.isDeltaActivated, false, null, deltaInfoList);
				}
				
				finish();

			} else {

				DialogHelper.prepare();
				// Dialog to inform
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(getString(StringRes.app_name));
				alertDialog.setMessage(getString(StringRes.warning_fileStillDownloaded));

				// Delete and redownload
				alertDialog.setPositiveButton(getString(StringRes.delete_redownload), new DeleteRedownloadListener(this, buildFile, this, deltaInfoList));

				// On "Cancel"
				alertDialog.setNegativeButton(getString(StringRes.cancelDownload), new CancelListener(this));

				alertDialog.show();
			}

		}
		
		// Runs last on both branches, after finish() or after the dialog is shown.
		super.onCreate(savedInstanceState);
	}

}
