/*
 * Enables both the comment and send buttons on any rating change, whether made by the user or by
 * code, since fromUser is not checked. Nothing here disables them again.
 */
package unnamed;

import android.widget.Button;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.activities.RatingsActivity;

public class RatingButtonsListener implements RatingBar.OnRatingBarChangeListener {
    public final Button commentButton;

    public final Button sendButton;

    public RatingButtonsListener(RatingsActivity ratingsActivity, Button commentButton, Button sendButton) {
        this.sendButton = sendButton;
        this.commentButton = commentButton;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        commentButton.setEnabled(true);
        sendButton.setEnabled(true);
    }
}
