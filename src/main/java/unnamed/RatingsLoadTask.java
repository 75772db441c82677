package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.RatingsActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The online refresh of the rating screen: fetches the users' average rating and vote count of
 * the build and shows them under its name, or the error text when the server gives none.
 */
public class RatingsLoadTask extends AsyncTask<Void, Void, JSONObject> {
    public final RatingsActivity activity;
    public final Context context;

    public RatingsLoadTask(RatingsActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public JSONObject doInBackground(Void... voids) {
        // Runs off the main thread. The activity's views are touched only in onPostExecute.
        return RatingsApi.fetchRatings(RatingsActivity.getBuildName(activity));
    }

    @Override
    public void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        // The screen may have been closed while the request was running.
        if (activity.isFinishing()) {
            return;
        }
        TextView onlineRatingView = (TextView) activity.findViewById(R.id.onlineRating_ratingsactivity);
        // The error text is the default and is replaced only when both vote_count and
        // average_rating parse.
        String text = context.getString(R.string.errorRetrievingRatings2build);
        // A null response keeps the error text.
        if (response != null) {
            try {
                // getInt and getDouble throw when a key is missing or is not a number, which lands
                // in the catch below.
                int voteCount = response.getInt(JsonKeys.VOTE_COUNT);
                double average = response.getDouble(JsonKeys.AVERAGE_RATING);
                // The format string takes the average first, then the vote count.
                text = context.getString(R.string.onlineRating_ratingsactivity, average, voteCount);
            } catch (JSONException e) {
                // An answer holding only the error entry keeps the error text.
                e.printStackTrace();
            }
        }
        onlineRatingView.setText(text);
    }
}
