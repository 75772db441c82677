package com.garvanix.cmromdownloader;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Host stand-in: Robolectric's DownloadManager shadows, with three of the framework's rules they lack.
 * A download's cursor answers getInt for its size columns too (Robolectric's only for the status). A
 * queued download is pending (Robolectric's reports status 0) until the host runs it. The framework
 * allows any folder of the public storage to an app that targets SDK 28 or lower (legacy storage, the model this app was written for); from target 29 only the standard folders.
 * Robolectric's own shadow keys that rule on the device SDK instead, so it refuses the app folder.
 */
@Implements(DownloadManager.Request.class)
public class DownloadRequestShadow extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    DownloadManager.Request request;

    public DownloadRequestShadow() {
        setStatus(DownloadManager.STATUS_PENDING);
    }

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q)
            return super.setDestinationInExternalPublicDir(dirType, subPath);
        // the framework's public folder of that type, under the external storage root (Robolectric's
        // getExternalStoragePublicDirectory answers a folder outside that root)
        File file = new File(Environment.getExternalStorageDirectory(), dirType);
        if (file.exists() ? !file.isDirectory() : !file.mkdirs())
            throw new IllegalStateException("Unable to create directory: " + file.getAbsolutePath());
        setDestinationFromBase(file, subPath);
        return request;
    }

    @Implements(DownloadManager.class)
    public static class Manager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }
}
