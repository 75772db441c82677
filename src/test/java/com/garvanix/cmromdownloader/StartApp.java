/*
 * Seeds the server with two builds, two changes, a supported device and a comment for the device
 * "bacon", then runs MainActivity through its lifecycle under Robolectric with native graphics
 * rendering and passes it to Screen's settle, screenshot and print calls. The server is stopped in
 * every case.
 */
package com.garvanix.cmromdownloader;

import com.garvanix.cmromdownloader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;

import stubs.server.StubServer;

/**
 * The start: puts a small data set on the stand-in server, opens the main screen as the launcher would,
 * prints it and writes target/screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            // The two builds share device, channel and version and differ only in file name,
            // payload and time: 1563765161 - 1563160361 = 604800 seconds, so the second build is
            // exactly one week newer.
            server.addBuild("bacon", "nightly", "lineage-16.0-20190715-nightly-bacon-signed.zip", "16.0", 1563160361L,
                    "installed build".getBytes(StandardCharsets.UTF_8));
            server.addBuild("bacon", "nightly", "lineage-16.0-20190722-nightly-bacon-signed.zip", "16.0", 1563765161L,
                    "newer build".getBytes(StandardCharsets.UTF_8));
            server.addChange("bacon", "android_frameworks_base", "Fix the lock screen clock", "2019-07-18 10:00:00", "fix", "1001");
            server.addChange("bacon", "android_device_oneplus_bacon", "bacon: update camera blobs", "2019-07-20 09:30:00", "blobs", "1002");
            server.addSupportedDevice("16.0", "bacon");
            server.addComment("bacon", "lineage-16.0-20190715-nightly-bacon-signed.zip");

            // setup() drives create, start, resume and visible. It comes after the seeding so the
            // server already holds every entry when the activity's lifecycle runs.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screen.settle(3000);
            Screen.screenshot(activity, new File("target/screen.png"));
            Screen.print(activity);
        } finally {
            // Stopping in finally releases the server even when the activity setup, the screenshot
            // or the print throws.
            server.stop();
        }
    }
}
