package com.garvanix.cmromdownloader;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Host stand-in: Robolectric's context shadow, whose getExternalFilesDirs answers only the primary
 * volume; the framework also answers the app's folder on every other mounted volume, here each
 * folder of Environment.getStorageDirectory() (for example an SD card "1234-5678").
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class SdCardShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        // The framework's answer stays first, so the primary volume is always at index 0.
        List<File> dirs = new ArrayList<>(Arrays.asList(super.getExternalFilesDirs(type)));
        // listFiles() gives null for a missing or unreadable folder, which is treated as no
        // volumes.
        File[] volumes = Environment.getStorageDirectory().listFiles();
        for (File volume : volumes == null ? new File[0] : volumes)
            if (volume.isDirectory() && !volume.getName().equals("emulated") && !volume.getName().equals("self"))
                dirs.add(new File(volume, "Android/data/" + org.robolectric.RuntimeEnvironment.getApplication().getPackageName()
                        + "/files" + (type == null ? "" : "/" + type)));
        return dirs.toArray(new File[0]);
    }
}
