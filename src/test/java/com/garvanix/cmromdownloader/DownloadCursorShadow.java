package com.garvanix.cmromdownloader;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in: Robolectric's DownloadManager shadow, whose cursor answers getInt only for the
 * status (0 otherwise); the framework's cursor also answers it for the size columns. The cursors
 * handed out are listed, so a test can see which are still open.
 */
@Implements(DownloadManager.class)
public class DownloadCursorShadow extends ShadowDownloadManager {
    /**
     * Copy-on-write because the app's polling adds cursors while a test clears or streams the
     * list.
     */
    static final List<Cursor> cursors = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor cursor = super.query(query);
        // The raw cursor is listed, not the wrapper; closing the wrapper closes it too.
        cursors.add(cursor);
        return new CursorWrapper(cursor) {
            @Override
            public int getInt(int column) {
                // Size columns are read as longs and cast, so sizes above Integer.MAX_VALUE would
                // wrap.
                return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
            }
        };
    }
}
