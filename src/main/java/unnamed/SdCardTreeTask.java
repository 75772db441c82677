/*
 * Runs on a background thread to make sure the TWRP folder and its BACKUPS subfolder exist on the
 * storage chosen in the settings, then reports failure with a toast on the UI thread. Success
 * means BACKUPS exists after the attempt, even if it was already there. Any exception counts as
 * failure, and backupsToKeep is only written to the log here.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.Preferences;

import java.io.File;

/**
 * Creates the TWRP/BACKUPS folders on the chosen storage (through the granted SD card tree when
 * the storage is external), so the backups kept by number can be found and trimmed there.
 */
public class SdCardTreeTask extends AsyncTask<Void, Void, Boolean> {
    public final Preferences preferences;
    public final Context context;
    public final SharedPreferences sharedPreferences;
    public final String backupsToKeep;

    public SdCardTreeTask(Preferences preferences, Context context, SharedPreferences sharedPreferences, String backupsToKeep) {
        this.preferences = preferences;
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        this.backupsToKeep = backupsToKeep;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            boolean isInternal = LineageUpdateHelper.isInternalStorage(sharedPreferences);
            // The parent comes first: BACKUPS is created inside TWRP, so TWRP has to exist before
            // it.
            UnifiedFile twrp = new UnifiedFile(context, "", "TWRP", isInternal);
            if (!twrp.exists()) twrp.makeDirectory();
            UnifiedFile backups = new UnifiedFile(context, "TWRP", "BACKUPS", isInternal);
            if (!backups.exists()) backups.makeDirectory();
            LineageUpdateHelper.writeLog("TWRP" + File.separator + "BACKUPS ready, backups to keep: " + backupsToKeep);
            // Existence is checked again instead of relying on makeDirectory, so a directory that
            // was silently not created still yields false.
            return backups.exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean created) {
        // Nothing is shown when the folders are ready; only a false result produces the error
        // toast.
        if (!created) {
            Toast.makeText(context, preferences.getString(R.string.errorDuringOperation), Toast.LENGTH_LONG).show();
        }
    }
}
