package com.garvanix.cmromdownloader;

import android.app.DownloadManager;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Host stand-in: Robolectric's DownloadManager request shadow, with the framework's storage rule.
 * The framework allows any folder of the public storage to an app that targets SDK 28 or lower
 * (legacy storage, the model this app was written for); from target 29 only the standard folders.
 * Robolectric's own shadow keys that rule on the device SDK instead, so it refuses the app folder.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequestShadow extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q)
            return super.setDestinationInExternalPublicDir(dirType, subPath);
        File file = Environment.getExternalStoragePublicDirectory(dirType);
        if (file.exists() ? !file.isDirectory() : !file.mkdirs())
            throw new IllegalStateException("Unable to create directory: " + file.getAbsolutePath());
        setDestinationFromBase(file, subPath);
        return request;
    }
}
