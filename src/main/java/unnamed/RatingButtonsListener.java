package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

/**
 * Any change to the rating bar enables both buttons, whatever the new value or who made it.
 */
public class RatingButtonsListener implements RatingBar.OnRatingBarChangeListener {
    public final Button secondButton;

    public final Button firstButton;

    /**
     * The activity argument is not kept.
     */
    public RatingButtonsListener(RatingsActivity ratingsActivity, Button secondButton, Button firstButton) {
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        secondButton.setEnabled(true);
        firstButton.setEnabled(true);
    }
}
