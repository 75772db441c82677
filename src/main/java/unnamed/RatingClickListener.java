/*
 * When clicked, saves the rating bar's whole-star value to shared preferences, shows it in a
 * preference summary, then dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.activities.Preferences;

public class RatingClickListener implements View.OnClickListener {

    public RatingClickListener(SettingsFragment settingsFragment, RatingBar ratingBarLocation, Dialog dialogLocation){
        this.host = settingsFragment;
        this.ratingBar = ratingBarLocation;
        this.dialog = dialogLocation;
    }

    public final SettingsFragment host;

    public final RatingBar ratingBar;

    public final Dialog dialog;

    @Override
    public void onClick(View v) {
        // The cast drops the fraction, so a rating of 3.5 is stored and shown as 3.
        int rating = (int) this.ratingBar.getRating();
        // apply() updates the in-memory values at once and writes to disk in the background.
        Preferences.getSharedPrefs(this.host.preferences).edit().putInt("flashIfVoteHigherThanLabel", rating).apply();
        // Uses the local rating rather than re-reading the stored value, placing it between two
        // string resources with a space on each side.
        Preferences.getFlashIfVoteHigherThan(this.host.preferences).setSummary(this.host.preferences.getString(R.string.summary_flashIfVoteHigherThan_1part) + " " + rating + " " + this.host.preferences.getString(R.string.summary_flashIfVoteHigherThan_2part));
        this.dialog.dismiss();
    }

}
