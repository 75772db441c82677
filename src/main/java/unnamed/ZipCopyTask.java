/*
 * Copies a zip the user picked, given as a content Uri, into the app folder on the selected
 * storage while a progress dialog is shown. onPreExecute shows the dialog, doInBackground creates
 * the folder if needed and copies, and onPostExecute dismisses the dialog. On success
 * onPostExecute stores the file name under the preference key zipId and shows it on the settings
 * entry matched to requestCode. On failure nothing is stored and a toast reports the error.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.Preferences;

/**
 * Copies a picked additional zip into the app's download folder, where the recovery script looks
 * for it, then saves its name under zipId and shows it on the slot of requestCode.
 */
public class ZipCopyTask extends AsyncTask<Void, Void, Boolean> {
    public final Preferences preferences;
    public final String fileName;
    public final Uri sourceUri;
    public final String zipId;
    public final int requestCode;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; both run on the UI thread, so it is
     * set before the dismissal.
     */
    public ProgressDialog progressDialog;

    public ZipCopyTask(Preferences preferences, String fileName, Uri sourceUri, String zipId, int requestCode) {
        this.preferences = preferences;
        this.fileName = fileName;
        this.sourceUri = sourceUri;
        this.zipId = zipId;
        this.requestCode = requestCode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(Preferences.getActivityContext(preferences));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(preferences.getString(R.string.copyingFile));
        // Not cancelable, so back presses do not close the dialog while the copy runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Context context = Preferences.getActivityContext(preferences);
        // The storage choice is read once, so the folder and the target file are on the same
        // storage.
        boolean isInternal = LineageUpdateHelper.isInternalStorage(Preferences.getSharedPrefs(preferences));
        try {
            UnifiedFile folder = new UnifiedFile(context, "", LineageUpdateHelper.appFolderName, isInternal);
            if (!folder.exists()) folder.makeDirectory();
            // The target is fileName inside the app folder; any exception from the copy makes the
            // task return false.
            CommentApi.copyDelta(context, sourceUri, new UnifiedFile(context, LineageUpdateHelper.appFolderName, fileName, isInternal));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean copied) {
        progressDialog.dismiss();
        if (!copied) {
            Toast.makeText(Preferences.getActivityContext(preferences), preferences.getString(R.string.errorWhileCopying), Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences sharedPreferences = Preferences.getSharedPrefs(preferences);
        // The name is recorded only after the copy succeeded.
        sharedPreferences.edit().putString(zipId, fileName).apply();
        Preference slot = null;
        // Each of the six request codes maps to one additional-zip entry. Any other code leaves
        // slot null, so the name is stored but no summary changes.
        if (requestCode == 192837) slot = Preferences.getAdditionalZipFlash(preferences);
        else if (requestCode == 192838) slot = Preferences.getAdditionalZipFlash2(preferences);
        else if (requestCode == 192839) slot = Preferences.getAdditionalZipFlash3(preferences);
        else if (requestCode == 192840) slot = Preferences.getAdditionalZipFlash4(preferences);
        else if (requestCode == 192841) slot = Preferences.getAdditionalZipFlash5(preferences);
        else if (requestCode == 192842) slot = Preferences.getAdditionalZipFlash6(preferences);
        if (slot != null) slot.setSummary(fileName);
    }
}
