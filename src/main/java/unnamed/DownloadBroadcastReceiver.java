/*
 * Turns broadcasts from the delta and download services into UI updates on MainActivity's
 * current-build fragment. For the delta action, each matched result code picks a dialog or toast
 * and a message, and all codes then reach one showNotification call. For the download action,
 * codes 0 to 2 lead to flash handling, a fab reset or a resume. The stored context, not the one
 * passed to onReceive, is used for dialogs and toasts, so it must be able to host an AlertDialog.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.models.UpdateInfo;

public class DownloadBroadcastReceiver extends BroadcastReceiver
{

    /**
     * Used both for strings and to reach the current build fragment through MainActivity's static
     * accessors.
     */
    public final MainActivity activity;
    public final Context context;

    public DownloadBroadcastReceiver(MainActivity activity, Context context)
    {
        this.activity = activity;
        this.context = context;
    }

    public void onReceive(Context context1, Intent intent)
    {
        // Actions are compared as exact strings; any other action is ignored.
        if(intent.getAction().equals("com.example.cmromdownloader.delta_service_finished"))
        {
            // -1 when the extra is missing. No branch matches it, so the message stays null, but
            // the notification call at the end still runs.
            int result = intent.getIntExtra("delta_service_result", -1);

            String deltaNotificationMessage = null;
            if(result == 0)
            {
                deltaNotificationMessage = activity.getString(R.string.noSourceFile_title);
                // Result 0 restores the fab, then shows a dialog whose message includes the zip
                // name from the helper.
                MainActivity.getCurrentBuildFragment(activity).restoreFabState();
                AlertDialog.Builder noSourceDialog = new AlertDialog.Builder(context);
                noSourceDialog.setTitle(activity.getString(R.string.noSourceFile_title));
                noSourceDialog.setMessage(activity.getString(R.string.noSourceFile_summary, new Object[] {
                    LineageUpdateHelper.getZipName()
                }));
                // The positive button leads to ConfirmClickListener and the neutral one to
                // ActivityRestartClickListener, both given this receiver.
                noSourceDialog.setPositiveButton(activity.getString(R.string.downloadFullZip), new ConfirmClickListener(this));
                noSourceDialog.setNeutralButton(activity.getString(R.string.selectFile), new ActivityRestartClickListener(this));
                noSourceDialog.show();
            }
            else
            if(result == 1)
            {
                // Result 1 leaves the fab as it is and asks whether to download the full zip
                // instead; yes goes to FullZipDownloadListener, and cancel only closes the dialog.
                deltaNotificationMessage = activity.getString(R.string.sizeDeltasLargerThanSizeFullZip);
                AlertDialog.Builder sizeDialog = new AlertDialog.Builder(context);
                sizeDialog.setMessage(activity.getString(R.string.sizeDeltasLargerThanSizeFullZip));
                sizeDialog.setPositiveButton(activity.getString(R.string.yes), new FullZipDownloadListener(this));
                sizeDialog.setNegativeButton(activity.getString(R.string.cancel), new FullZipCancelListener(this));
                sizeDialog.show();
            }
            else
            if(result == 2)
            {
                MainActivity.getCurrentBuildFragment(activity).restoreFabState();
                deltaNotificationMessage = activity.getString(R.string.insufficientSpaceOnDevice);
                // Results 2, 3, 4, 6 and 7 follow one pattern: restore the fab, then toast the
                // message.
                Toast.makeText(context, deltaNotificationMessage, Toast.LENGTH_LONG).show();
            }
            else
            if(result == 3)
            {
                MainActivity.getCurrentBuildFragment(activity).restoreFabState();
                deltaNotificationMessage = activity.getString(R.string.errorWhileDownloadingDelta);
                Toast.makeText(context, deltaNotificationMessage, Toast.LENGTH_LONG).show();
            }
            else if(result == 6)
            {
                MainActivity.getCurrentBuildFragment(activity).restoreFabState();
                deltaNotificationMessage = activity.getString(R.string.checkMD5DeltaFailed);
                Toast.makeText(context, deltaNotificationMessage, Toast.LENGTH_LONG).show();
            }
            else if(result == 8)
            {
                //repeated checksum errors
                MainActivity.getCurrentBuildFragment(activity).restoreFabState();
                deltaNotificationMessage = activity.getString(R.string.multipleMd5Errors);
                Toast.makeText(context, deltaNotificationMessage, Toast.LENGTH_LONG).show(); // show this toast
                // Result 8 also starts a developer report through the helper, passing the
                // activity's settings.
                LineageUpdateHelper.sendDeveloperEmail(context, "Report SHA256 errors to developer - Lineage Downloader", MainActivity.getSettings(activity));
            }
            else
            if(result == 4)
            {
                MainActivity.getCurrentBuildFragment(activity).restoreFabState();
                deltaNotificationMessage = activity.getString(R.string.deltaDownloadInterrupted);
                Toast.makeText(context, deltaNotificationMessage, Toast.LENGTH_LONG).show();
            }
            else
            if(result == 7)
            {
                MainActivity.getCurrentBuildFragment(activity).restoreFabState();
                deltaNotificationMessage = activity.getString(R.string.errorApplyingDeltaFiles);
                Toast.makeText(context, deltaNotificationMessage, Toast.LENGTH_LONG).show();
            }
            else
            if(result == 5)
            {
                String file = intent.getStringExtra("nameFile");
                boolean alteredDeltas = intent.getBooleanExtra("DELTA_SERVICE_SOURCE_FILE_ALTERED_LABEL", false);
                // Result 5 shows the flash icon only when the produced file matches the helper's
                // fileName. The flash dialog opens for any file and passes on whether the source
                // was altered.
                if(file.equals(LineageUpdateHelper.fileName))
                {
                    MainActivity.getCurrentBuildFragment(activity).showFlashIcon();
                }
                deltaNotificationMessage = activity.getString(R.string.deltaAppliedSuccess);
                MainActivity.showFlashConfirmDialog(activity, context, file, alteredDeltas);
            }
            else
                if(result == 9)
                {
                    deltaNotificationMessage = activity.getString(R.string.sourceFileCorrupted);
                    Toast.makeText(context, deltaNotificationMessage, Toast.LENGTH_LONG).show();
                    // Result 9 restores the fab after the toast.
                    MainActivity.getCurrentBuildFragment(activity).restoreFabState();
                }
                else
                    if(result == 10)
                    {
                        // Result 10 sets only the message, with no toast, dialog or fab change.
                        deltaNotificationMessage = activity.getString(R.string.sourceFileAltered);
                    }
            // Runs for every delta result, matched or not, with whatever message was set.
            MainActivity.showNotification(activity, activity.getApplicationContext(), result, deltaNotificationMessage, false);
        }
        else
            if(intent.getAction().equals("com.example.cmromdownloader.receiver.downloadreceiver"))
            {
                // Download results default to -1, which matches no branch and does nothing.
                int result = intent.getIntExtra("download_receiver_result", -1);
                if(result == 0)
                {
                    boolean isDelta = intent.getBooleanExtra("DOWNLOAD_RECEIVER_RESULT_IS_DELTA", false);
                    String fileName = intent.getStringExtra("nameFile");
                    // For a delta, the fragment is told first, and then its fab, when present,
                    // switches to an indeterminate spinner with a progress background.
                    if(isDelta)
                    {
                        MainActivity.getCurrentBuildFragment(activity).onDeltaDownloaded();
                        CurrentBuildFragment currentBuildFragment = MainActivity.getCurrentBuildFragment(activity);
                        FloatingActionButton fab = currentBuildFragment.fab;
                        if(fab != null)
                        {
                            fab.setIndeterminate(true);
                            currentBuildFragment.fab.setShowProgressBackground(true);
                        }
                    }
                    else
                    {
                        // For a full zip, a download matching the first update's name shows the
                        // flash icon and any other name restores the fab. Without a first update
                        // neither happens, but the flash dialog opens in every case.
                        UpdateInfo info = LineageUpdateHelper.getFirstUpdate();
                        if(info != null)
                        {
                            if(fileName.equals(info.getName()))
                            {
                                MainActivity.getCurrentBuildFragment(activity).showFlashIcon();
                            }
                            else
                            {
                                MainActivity.getCurrentBuildFragment(activity).restoreFabState();
                            }
                        }
                        MainActivity.showFlashConfirmDialog(activity, context, fileName, false);
                    }
                }
                else
                    if(result == 1)
                    {
                        // Result 1 only restores the fab; result 2 asks the fragment to resume the
                        // download.
                        MainActivity.getCurrentBuildFragment(activity).restoreFabState();
                    }
                    else
                        if(result == 2)
                        {
                            MainActivity.getCurrentBuildFragment(activity).resumeDownload();
                        }
            }
    }
}
