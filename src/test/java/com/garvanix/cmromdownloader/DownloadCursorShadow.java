package com.garvanix.cmromdownloader;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Host stand-in: Robolectric's DownloadManager shadow, whose cursor answers getInt only for the
 * status (0 otherwise); the framework's cursor also answers it for the size columns.
 */
@Implements(DownloadManager.class)
public class DownloadCursorShadow extends ShadowDownloadManager {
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
