package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

/**
 * Any change to the rating bar enables both buttons; the activity argument is not kept.
 */
public class PerformanceRatingButtonsListener implements RatingBar.OnRatingBarChangeListener {
    public final Button secondButton;

    public final Button firstButton;

    public PerformanceRatingButtonsListener(RatingsActivity  ratingsActivity, Button firstButton, Button secondButton) {
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        firstButton.setEnabled(true);
        secondButton.setEnabled(true);
    }
}
