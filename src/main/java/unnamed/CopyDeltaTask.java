/*
 * Copies a picked delta file from a content Uri into the app folder off the UI thread, with a
 * spinner that cannot be cancelled shown meanwhile. doInBackground returns 0 on success, -2 when
 * the destination is not present and -1 if anything throws. onPostExecute dismisses the dialog; on
 * 0 it reloads the fragment's deltas and resumes the download, and on -2 it shows a long
 * download-folder error toast.
 */
package unnamed;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;

public class CopyDeltaTask extends AsyncTask<Void, Void, Integer> {

    public final String fileName;
    public final Uri fileUri;
    public final CurrentBuildFragment fragment;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it exists only between those two
     * calls.
     */
    public ProgressDialog progressDialog;

    public CopyDeltaTask(CurrentBuildFragment currentBuildFragment, String fileName,
                         Uri fileUri) {
        this.fragment = currentBuildFragment;
        this.fileName = fileName;
        this.fileUri = fileUri;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int result = -1;
        try {
            // Whether internal storage is used comes from the fragment's preferences.
            UnifiedFile destination = new UnifiedFile(fragment.getActivity(), LineageUpdateHelper.appFolderName, fileName
                    , LineageUpdateHelper.isInternalStorage(CurrentBuildFragment.getPrefs(fragment)));
            // A local file counts as present if the File object exists, a document-tree file once
            // its folder was found in the tree.
            if (destination.isLocal ? (destination.file != null) : destination.documentWrapper.hasFile()) {
                CommentApi.copyDelta(fragment.getActivity(), this.fileUri, destination);
                result = 0;
            } else result = -2;
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        if (result == 0) {
            CurrentBuildFragment.fetchDeltas(fragment);
            fragment.resumeDownload();
        }
        else if (result == -2) {
            Utils.showToast(fragment, R.string.exceptionDownloadFolder,
                    fragment.getActivity(), Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(fragment.getString(R.string.copyingFile));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
