/*
 * Polls DownloadManager about once a second while the fragment reports a download as active. Each
 * pass reads the first matching row's byte counts and status and posts a FragmentSwitchRunnable
 * with a percentage to the handler. The loop ends when the query gives no row or the status is
 * successful. After the loop, the FAB's progress is hidden through the same handler. The
 * fragment's active flag is the shared state: this loop reads it on every pass and clears it
 * itself.
 */
package unnamed;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Handler;

public class DownloadProgressTask implements Runnable {
    public final CurrentBuildFragment fragment;
    public final DownloadManager downloadManager;
    public final DownloadManager.Query query;
    public final Handler handler;

    public DownloadProgressTask(CurrentBuildFragment fragment,
                                DownloadManager downloadManager,
                                DownloadManager.Query query,
                                Handler handler) {
        this.fragment = fragment;
        this.downloadManager = downloadManager;
        this.query = query;
        this.handler = handler;
    }

    @Override
    public void run() {
        Cursor cursor = null;
        while (CurrentBuildFragment.isDownloadActive(fragment)) {
            try {
                if (downloadManager != null) {
                    // The previous pass's cursor is closed before it is replaced
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = downloadManager.query(query);
                }
                // No row means nothing to track. Clearing the flag ends the loop at the next
                // check, and continue skips reading columns from an empty cursor.
                if (cursor == null || cursor.getCount() == 0) {
                    CurrentBuildFragment.setDownloadActive(fragment, false);
                    continue;
                }
                cursor.moveToFirst();

                // bytes downloaded so far
                final int bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                final int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // On success the flag is cleared, but this pass still posts its progress before
                // the loop exits.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    CurrentBuildFragment.setDownloadActive(fragment, false);
                }
                int progress = 0;

                if (totalSize > 0) {
                    // Multiplying as a long before dividing keeps the int from overflowing and
                    // from truncating to 0. For example, 300 of 1200 bytes gives 30000/1200 = 25.
                    // A total of 0 or less leaves progress at 0.
                    progress = (int)(bytes * 100L / totalSize);
                }

                handler.post(new FragmentSwitchRunnable(this,
                        progress));
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //reset FAB, on the handler's thread like the progress updates
        handler.post(new Runnable() {
            @Override
            public void run() {
                CurrentBuildFragment.getFab(fragment).hideProgress();
            }
        });
        // The last queried cursor is closed here; each earlier one was closed when replaced.
        if (cursor != null) {
            cursor.close();
        }
    }

}
