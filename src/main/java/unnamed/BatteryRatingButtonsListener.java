package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

/**
 * Any change to the rating bar enables both buttons; the activity argument is not kept.
 */
public class BatteryRatingButtonsListener implements RatingBar.OnRatingBarChangeListener {
    public final Button sendButton;

    public final Button commentButton;

    public BatteryRatingButtonsListener(RatingsActivity  ratingsActivity, Button commentButton, Button sendButton) {
        this.commentButton = commentButton;
        this.sendButton = sendButton;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        commentButton.setEnabled(true);
        sendButton.setEnabled(true);
    }
}
