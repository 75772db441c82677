/*
 * Moves a folder tree from one UnifiedFile location to another in the background, while a
 * non-cancelable spinner covers the Preferences screen. onPreExecute builds and shows the dialog
 * on the UI thread. doInBackground copies the tree recursively and deletes the source only if the
 * copy threw nothing. onPostExecute dismisses the dialog and shows an error or success toast,
 * based on the failed flag passed back as a Boolean. progressDialog is created in onPreExecute and
 * dismissed in onPostExecute, so the task relies on AsyncTask running both.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.content.Context;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.Preferences;

import java.io.File;
import java.io.IOException;

public class MoveFolderTask extends AsyncTask {
    public final Preferences preferences;
    public final UnifiedFile from;
    public final UnifiedFile to;
    /**
     * Starts false and is set only on the background thread when the copy throws; doInBackground
     * also returns it as the task result.
     */
    public boolean failed;
    public ProgressDialog progressDialog;

    public MoveFolderTask(Preferences preferences, UnifiedFile from, UnifiedFile to) {
        this.preferences = preferences;
        this.from = from;
        this.to = to;
    }

    @Override // android.os.AsyncTask
    public Object doInBackground(Object[] voids) {
        try {
            copyTree(Preferences.getActivityContext(this.preferences), from, to);
        } catch (Exception e) {
            // A failure partway through leaves a partial copy at the destination and keeps the
            // whole source.
            failed = true;
            e.printStackTrace();
        }
        if (!failed) {
            deleteTree(this.from);
        }
        return Boolean.valueOf(failed);
    }

    /**
     * Copies a folder with everything inside it, file by file through CommentApi.copyFile.
     */
    private static void copyTree(Context context, UnifiedFile from, UnifiedFile to) throws IOException {
        if (from.isDirectory()) {
            if (!to.exists()) to.makeDirectory();
            // Children go under the destination's own path. For example, path "" and name "Foo"
            // give "Foo", and path "a" gives "a" + separator + "Foo"; each child keeps the
            // destination's isLocal flag.
            String childPath = (to.path.equals("") ? "" : to.path + File.separator) + to.name;
            for (UnifiedFile child : from.listFiles(null)) {
                copyTree(context, child, new UnifiedFile(context, childPath, child.name, to.isLocal));
            }
        } else {
            CommentApi.copyFile(from, to);
        }
    }

    /**
     * Deletes children before their folder, so each directory is already emptied when its own
     * delete runs; the delete results are ignored.
     */
    private static void deleteTree(UnifiedFile file) {
        if (file.isDirectory()) {
            for (UnifiedFile child : file.listFiles(null)) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(Object o) {
        Boolean res = (Boolean) o;
        super.onPostExecute(res);
        this.progressDialog.dismiss();
        // true here means the copy failed.
        if (res.booleanValue()) {
            Toast.makeText(Preferences.getActivityContext(this.preferences), this.preferences.getString(R.string.errorWhileCopying), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(Preferences.getActivityContext(this.preferences), this.preferences.getString(R.string.operationSuccess), Toast.LENGTH_LONG).show();
        }
    }

    @Override // android.os.AsyncTask
    public void onPreExecute() {
        super.onPreExecute();
        this.progressDialog = new ProgressDialog(Preferences.getActivityContext(this.preferences));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(this.preferences.getString(R.string.movingDownloadFolder));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }
}
