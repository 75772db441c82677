package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.RatingsActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the four rating bars, stores them on the activity, and sends them only when the general
 * rating is consistent with the other three.
 */
public class RatingSubmitClickListener implements View.OnClickListener {
    public final RatingsActivity activity;
    public final Context context;
    public final RatingBar generalRatingBar;
    public final RatingBar stabilityRatingBar;
    public final RatingBar batteryRatingBar;
    public final RatingBar performanceRatingBar;

    public RatingSubmitClickListener(RatingsActivity activity, Context context, RatingBar generalRatingBar, RatingBar stabilityRatingBar, RatingBar batteryRatingBar, RatingBar performanceRatingBar) {
        this.activity = activity;
        this.context = context;
        this.generalRatingBar = generalRatingBar;
        this.stabilityRatingBar = stabilityRatingBar;
        this.batteryRatingBar = batteryRatingBar;
        this.performanceRatingBar = performanceRatingBar;
    }

    @Override
    public void onClick(View view) {
        if (LineageUpdateHelper.isNetworkAvailable(context)) {
            // Only the send-comment button closes the activity once the rating is sent; any other
            // view with this listener keeps it open.
            boolean finish = false;
            if (view.getId() == R.id.sendCommentButton) {
                finish = true;
            }

            // Casting truncates fractional stars, so a bar showing 3.5 stores 3.
            RatingsActivity.setGeneralRating(activity, (int) generalRatingBar.getRating());
            RatingsActivity.setStabilityRating(activity, (int) stabilityRatingBar.getRating());
            RatingsActivity.setBatteryRating(activity, (int) batteryRatingBar.getRating());
            RatingsActivity.setPerformanceRating(activity, (int) performanceRatingBar.getRating());

            // Mean of the three detail ratings, e.g. stability 4, battery 2, performance 3 gives
            // 3.0.
            float mean = (RatingsActivity.getStabilityRating(activity) + RatingsActivity.getBatteryRating(activity) + RatingsActivity.getPerformanceRating(activity)) / 3.0f;

            boolean ratingConsistent = true;
            // The general rating must lie within one point of that mean, inclusive: with a mean of
            // 3.0, values 2 to 4 pass and 1 or 5 are rejected.
            if(RatingsActivity.getGeneralRating(activity) < mean - 1.0f || RatingsActivity.getGeneralRating(activity) > mean + 1.0f) {
                ratingConsistent = false;
            }

            if (ratingConsistent) {
                String buildName = RatingsActivity.getBuildName(activity);
                int recordId = RatingsActivity.getRecordId(activity);
                int generalRating = RatingsActivity.getGeneralRating(activity);
                int stabilityRating = RatingsActivity.getStabilityRating(activity);
                int batteryRating = RatingsActivity.getBatteryRating(activity);
                int performanceRating = RatingsActivity.getPerformanceRating(activity);

                JSONObject json = new JSONObject();
                try {
                    json.put("name_build", buildName);
                    // A record id of -1 means none is known, so the key is left out instead of
                    // being sent as -1.
                    if(recordId != -1){
                        json.put("idRecordOnline", recordId);
                    }
                    json.put("generalRating", generalRating);
                    json.put("stabilityRating", stabilityRating);
                    json.put("batteryRating", batteryRating);
                    json.put("performanceRating", performanceRating);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON failure the task is still started, but with a null payload.
                    json = null;
                }

                activity.new SendRatingTask(context, finish).execute(json);

            } else {
                // The computed mean is appended so the user can see which value the general rating
                // must stay near.
                Toast.makeText(context, activity.getString(R.string.generalRatingNotValid) + " (" + mean + ")", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, activity.getString(R.string.noConnection), Toast.LENGTH_LONG).show();
        }
    }
}
