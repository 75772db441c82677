/*
 * Fetches the ratings for the downloaded build's file name off the main thread, stores a rating in
 * preferences and closes the activity. onPreExecute shows a spinner dialog that onPostExecute
 * dismisses. doInBackground only fills response, which onPostExecute reads on the main thread.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.ActivityUpdateVotoDownloadedBuild;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteDownloadedBuildTask extends AsyncTask<Void, Void, Void> {
    public final ActivityUpdateVotoDownloadedBuild activity;

    public final SharedPreferences prefs;

    public ProgressDialog progressDialog;

    public JSONObject response = null;

    public VoteDownloadedBuildTask(ActivityUpdateVotoDownloadedBuild activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public Void doInBackground(Void... voids) {
        String filename = ActivityUpdateVotoDownloadedBuild.getFileName(activity);
        response = RatingsApi.fetchRatings(filename);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        progressDialog.dismiss();
        int rating = 0;
        if (response != null) {
            try {
                int voteCount = response.getInt(JsonKeys.VOTE_COUNT);
                // The average is used only when there are at least three votes; fewer votes, a
                // null response or a JSON error store 0.
                if (voteCount >= 3) {
                    rating = response.getInt(JsonKeys.AVERAGE_RATING);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously, so the value is saved before the activity finishes.
        prefs.edit().putInt("rateLastBuildDownloadedLabel", rating).commit();

        activity.finish();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        // The dialog must exist before onPostExecute calls dismiss on it.
        progressDialog = new ProgressDialog(ActivityUpdateVotoDownloadedBuild.getContext(activity));
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(activity.getString(R.string.app_name));
        progressDialog.setMessage(activity.getString(R.string.downloadingVoteNewBuild));
        progressDialog.show();
    }
}
