/*
 * Closes the intro tutorial activity when the clicked view is tapped, and does nothing else.
 */
package unnamed;

import android.view.View;

import com.garvanix.cmromdownloader.activities.IntroTutorialActivity;

public class IntroFinishClickListener implements View.OnClickListener {
    public final IntroTutorialActivity activity;

    public IntroFinishClickListener(IntroTutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
