/*
 * Two Robolectric tests of the main screen, each built through setup(). The first checks the
 * start: the screen lands on the middle page, shows the installed build and a Settings menu, and
 * once queued work runs, the licence check finishes the activity, shows a toast and opens the
 * risks page. The second puts its own colorizer on the tab strip and records which tab positions
 * it is asked about.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.slidingTabs.SlidingTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: the current-build page shows the installed build from getprop; the licence stand-in refuses. */
    @Test
    public void startShowsInstalledBuildThenLicenceRefusal() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = Screen.texts(activity.getWindow().getDecorView());
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertTrue(texts.toString(), texts.contains("16.0-20190715-nightly-bacon"));
        assertTrue(Screen.menuTitles(activity).contains("Settings"));

        // Half a second of queued work lets the licence check answer; until then the activity is
        // still open.
        Screen.settle(500);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_unlicensed)));
        boolean risksPage = false;
        // Any started activity may carry the risks page, so the flag is OR-ed over all of them;
        // String.valueOf turns a missing data URI into text that never matches.
        for (Intent intent : Screen.startedActivities(activity))
            risksPage |= activity.getString(R.string.piratedAppRisksUrl).equals(String.valueOf(intent.getData()));
        assertTrue(risksPage);
    }

    /** A tab colorizer of the app's own colours the selected tab's underline. */
    @Test
    public void customTabColorizerColoursTheUnderline() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SlidingTabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        List<Integer> asked = new ArrayList<>();
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            public int getIndicatorColor(int position) {
                asked.add(position);
                return Color.RED;
            }
        });
        // Drawing the strip asks the colorizer for the underline colour; only position 1, the
        // selected middle page, is expected, and just once.
        tabs.tabStrip.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(List.of(1), asked);
    }
}
