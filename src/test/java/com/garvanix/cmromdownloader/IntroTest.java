/*
 * Starts the app on a simulated stock phone and walks the intro screen that opens in place of the
 * main screen. Before each test a property file describing a stock bacon user build is written,
 * and it is deleted afterwards. start() checks that MainActivity finishes and launches only the
 * intro, then builds the intro from that intent. Each test taps one choice, checks which texts the
 * decor view shows, and checks which activity a button starts.
 */
package com.garvanix.cmromdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garvanix.cmromdownloader.activities.IntroTutorialActivity;
import com.garvanix.cmromdownloader.activities.MainActivity;
import com.garvanix.cmromdownloader.activities.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The start on a phone with its stock system (no LineageOS properties): the intro, its two choices and two buttons. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * A relative path, resolved against the working directory of the test run.
     */
    static final File PROPS = new File("target/device.prop");

    @Before
    public void stockPhone() throws Exception {
        // A user build whose properties carry no custom-ROM markers.
        String props = "ro.build.date.utc=1700000000\nro.build.user=android-build\nro.build.flavor=bacon-user\n"
                + "ro.build.type=user\nro.product.device=bacon\nro.build.version.sdk=28\n";
        Files.write(PROPS.toPath(), props.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        PROPS.delete();
    }

    /** The start opens the intro in place of the main screen. */
    IntroTutorialActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a stock phone the main screen finishes at once.
        assertTrue(main.isFinishing());
        List<Intent> started = Screen.startedActivities(main);
        // Exactly one activity has been started, and it must be the intro.
        assertEquals(1, started.size());
        assertEquals(IntroTutorialActivity.class.getName(), started.get(0).getComponent().getClassName());
        return Robolectric.buildActivity(IntroTutorialActivity.class, started.get(0)).setup().get();
    }

    static List<String> shown(IntroTutorialActivity intro) throws Exception {
        // The settle lets fragment transactions finish before the texts are collected.
        Screen.settle(100);
        return Screen.texts(intro.getWindow().getDecorView());
    }

    static void click(IntroTutorialActivity intro, int id) {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here.
        assertTrue(intro.findViewById(id).performClick());
    }

    /** The stock choice, its page and wiki link, then Close. */
    @Test
    public void stockChoiceThenClose() throws Exception {
        IntroTutorialActivity intro = start();
        List<String> texts = shown(intro);
        assertTrue(texts.toString(), texts.contains(intro.getString(R.string.intro_choose_rom)));
        assertTrue(texts.contains(intro.getString(R.string.intro_stock_rom)));
        assertTrue(texts.contains(intro.getString(R.string.intro_custom_rom)));

        click(intro, R.id.stock_rom_button_intro_choose_rom);
        texts = shown(intro);
        Screen.print(intro);
        assertTrue(texts.toString(), texts.contains(intro.getString(R.string.LAOSNeededDialog_msg)));
        assertTrue(texts.contains(intro.getString(R.string.yourDevice, android.os.Build.DEVICE.toLowerCase())));
        // The choice page is replaced, and one back stack entry lets Back return to it.
        assertFalse(texts.contains(intro.getString(R.string.intro_choose_rom)));
        assertEquals(1, intro.getFragmentManager().getBackStackEntryCount());
        click(intro, R.id.wiki_button_device_fragment);
        assertEquals("https://wiki.lineageos.org/devices/", Screen.startedActivities(intro).get(0).getDataString());

        // Close finishes the intro without starting another activity.
        click(intro, R.id.finish_button_intro_activity);
        assertTrue(intro.isFinishing());
        assertTrue(Screen.startedActivities(intro).isEmpty());
    }

    /** The custom choice and its web-site link, then Settings opens the settings screen and closes the intro. */
    @Test
    public void customChoiceThenSettings() throws Exception {
        IntroTutorialActivity intro = start();
        click(intro, R.id.custom_rom_button_intro_choose_rom);
        List<String> texts = shown(intro);
        Screen.print(intro);
        assertTrue(texts.toString(), texts.contains(intro.getString(R.string.customRomNotSupported_msg)));
        // The custom choice also replaces the choice page.
        assertFalse(texts.contains(intro.getString(R.string.intro_choose_rom)));
        click(intro, R.id.link_button_custom_rom_fragment);
        assertEquals("https://logs.example", Screen.startedActivities(intro).get(0).getDataString());

        click(intro, R.id.settings_button_intro_activity);
        List<Intent> started = Screen.startedActivities(intro);
        // The settings button starts Preferences and finishes the intro; the settings screen is
        // then built from that intent to check it shows the release preference.
        assertEquals(Preferences.class.getName(), started.get(0).getComponent().getClassName());
        assertTrue(intro.isFinishing());
        Preferences preferences = Robolectric.buildActivity(Preferences.class, started.get(0)).setup().get();
        assertTrue(Screen.texts(preferences.getWindow().getDecorView()).contains(preferences.getString(R.string.pref_release)));
    }
}
