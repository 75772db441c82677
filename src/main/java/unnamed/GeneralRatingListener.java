package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

/**
 * Any change to the general rating bar enables both buttons; the activity argument is not kept.
 */
public class GeneralRatingListener implements RatingBar.OnRatingBarChangeListener {
    public final Button secondButton;

    public final Button firstButton;

    public GeneralRatingListener(RatingsActivity ratingsActivity, Button secondButton, Button firstButton) {
        this.firstButton = firstButton;
        this.secondButton = secondButton;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        secondButton.setEnabled(true);
        firstButton.setEnabled(true);
    }
}
