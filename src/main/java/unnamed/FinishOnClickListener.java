/*
 * Closes the Preferences activity when the attached view is clicked, by calling finish on the
 * activity given to the constructor.
 */
package unnamed;

import android.view.View;

import com.garvanix.cmromdownloader.activities.Preferences;

public class FinishOnClickListener implements View.OnClickListener {
    public final Preferences preferences;

    public FinishOnClickListener(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        this.preferences.finish();
    }
}
