package unnamed;

import android.util.Log;

/**
 * Writes an error and its cause to the system log.
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    public static void logError(String message, Throwable throwable) {
        // Every message goes under the tag "Ads", whatever its source.
        Log.e("Ads", message, throwable);
    }
}
