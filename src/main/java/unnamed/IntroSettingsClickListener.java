/*
 * Opens the Preferences screen from the intro tutorial, then finishes the tutorial.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.garvanix.cmromdownloader.activities.IntroTutorialActivity;
import com.garvanix.cmromdownloader.activities.Preferences;

public class IntroSettingsClickListener implements View.OnClickListener {
    public final IntroTutorialActivity activity;

    public IntroSettingsClickListener(IntroTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intentPreferenze = new Intent(IntroTutorialActivity.getContext(activity), Preferences.class);
        activity.startActivity(intentPreferenze);
        // Finishing after the start takes the tutorial off the back stack, so Back from settings
        // does not return to it.
        activity.finish();
    }
}
