package com.garvanix.cmromdownloader;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/**
 * Host stand-in: Robolectric's DownloadManager request shadow, with two of the framework's rules.
 * A download is pending once enqueued (the shadow starts at no status). The framework allows any
 * folder of the public storage, under the external storage directory, to an app that targets SDK
 * 28 or lower (legacy storage, the model this app was written for); from target 29 only the
 * standard folders. Robolectric's own shadow keys that rule on the device SDK instead, so it
 * refuses the app folder, and puts the folders elsewhere than the external storage directory.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequestShadow extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    protected void __constructor__(Uri uri) {
        // The real constructor runs first so the request holds its URI; only then is the shadow's
        // status set.
        Shadow.invokeConstructor(DownloadManager.Request.class, request, ClassParameter.from(Uri.class, uri));
        // The shadow starts with no status; pending is what the framework reports for a download
        // just enqueued.
        setStatus(DownloadManager.STATUS_PENDING);
    }

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
        // Keyed on the app's target SDK, not the device SDK: from target 29 (Q) the library's
        // stricter rule applies unchanged.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q)
            return super.setDestinationInExternalPublicDir(dirType, subPath);
        File file = new File(Environment.getExternalStorageDirectory(), dirType);
        // An existing directory is reused. An existing file of that name fails, and so does a
        // folder that cannot be made.
        if (file.exists() ? !file.isDirectory() : !file.mkdirs())
            throw new IllegalStateException("Unable to create directory: " + file.getAbsolutePath());
        setDestinationFromBase(file, subPath);
        // Returns the real request so chained builder calls keep working.
        return request;
    }
}
