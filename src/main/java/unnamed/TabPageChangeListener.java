package unnamed;

import android.support.v4.view.ViewPager;

import com.garvanix.cmromdownloader.NextNightlyFragment;
import com.garvanix.cmromdownloader.activities.MainActivity;

/**
 * Keeps the main and list fragments aware of which one is on screen, and shows the floating button
 * only on the third page.
 */
public class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    public final MainActivity activity;

    public TabPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // Pages outside 0 to 2 change nothing.
        if (position == 0) {
            MainActivity.getOldBuildsFragment(activity).setPageSelected(true);
            MainActivity.getCurrentBuildFragment(activity).setFabVisible(false);
            NextNightlyFragment.setFabVisible(false);
        } else if (position == 1) {
            MainActivity.getOldBuildsFragment(activity).setPageSelected(false);
            MainActivity.getCurrentBuildFragment(activity).setFabVisible(true);
            NextNightlyFragment.setFabVisible(false);
        } else if (position == 2) {
            MainActivity.getOldBuildsFragment(activity).setPageSelected(false);
            MainActivity.getCurrentBuildFragment(activity).setFabVisible(false);
            NextNightlyFragment.setFabVisible(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Leave this methode empty
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Leave this methode empty
    }
}
