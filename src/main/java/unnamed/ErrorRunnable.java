/*
 * When run, passes the stored message string and Bundle to the holder callback's onEvent method;
 * all three fields are set once in the constructor.
 */
package unnamed;

import android.os.Bundle;

public class ErrorRunnable implements Runnable {
    public ErrorRunnable(ServiceCallback callback, String errorMessage, Bundle data) {
        this.holder = callback;
        this.error = errorMessage;
        this.data = data;
    }

    public final ServiceCallback holder;
    public final String error;
    public final Bundle data;

    public void run() {
        holder.callback.onEvent(error, data);
    }
};
