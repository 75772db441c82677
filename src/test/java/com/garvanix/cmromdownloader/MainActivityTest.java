package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garvanix.cmromdownloader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

        Screen.settle(500);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_unlicensed)));
        boolean risksPage = false;
        for (Intent intent : Screen.startedActivities(activity))
            risksPage |= activity.getString(R.string.piratedAppRisksUrl).equals(String.valueOf(intent.getData()));
        assertTrue(risksPage);
    }
}
