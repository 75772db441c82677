package unnamed;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.Preferences;

public class MoveFolderTask extends AsyncTask {
    public final Preferences preferences;
    public final UnifiedFile from;
    public final UnifiedFile to;
    public boolean failed;
    public ProgressDialog progressDialog;

    public MoveFolderTask(Preferences preferences, UnifiedFile from, UnifiedFile to) {
        this.preferences = preferences;
        this.from = from;
        this.to = to;
    }

    @Override // android.os.AsyncTask
    public Object doInBackground(Object[] voids) {
        Void[] params = (Void[]) voids;
        try {
            FileOperations.copy(Preferences.getContext(this.preferences), from, to);
        } catch (Exception e) {
            failed = true;
            e.printStackTrace();
        }
        // The source is deleted only after the copy succeeds, so a failed copy leaves the original
        // in place.
        if (!failed) {
            FileOperations.delete(this.from);
        }
        return Boolean.valueOf(failed);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(Object o) {
        Boolean res = (Boolean) o;
        super.onPostExecute(res);
        // The dialog was created in onPreExecute, which always runs before this method, so it is
        // not null here.
        this.progressDialog.dismiss();
        if (res.booleanValue()) {
            Toast.makeText(Preferences.getContext(this.preferences), this.preferences.getString(R.string.errorWhileCopying), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(Preferences.getContext(this.preferences), this.preferences.getString(R.string.operationSuccess), Toast.LENGTH_LONG).show();
        }
    }

    @Override // android.os.AsyncTask
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(Preferences.getContext(this.preferences));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(this.preferences.getString(R.string.movingDownloadFolder));
        // The dialog cannot be cancelled, so the user cannot leave the screen while a move is
        // still running.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
}
