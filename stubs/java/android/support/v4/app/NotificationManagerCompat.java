// Stand-in for the support library's android.support.v4.app.NotificationManagerCompat, reduced to the importance level the app reads.
package android.support.v4.app;

import android.app.NotificationManager;

public final class NotificationManagerCompat {

    public static final int IMPORTANCE_DEFAULT = NotificationManager.IMPORTANCE_DEFAULT;

    private NotificationManagerCompat() {
    }
}
