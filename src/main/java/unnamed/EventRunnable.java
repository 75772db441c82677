/*
 * When run, passes the stored event string and Bundle to the holder callback's onResult method, on
 * whichever thread runs it.
 */
package unnamed;

import android.os.Bundle;

public class EventRunnable implements Runnable {

    public final ServiceCallback holder;
    public final String event;
    public final Bundle data;

    public EventRunnable(ServiceCallback holder, String event, Bundle data) {
        this.holder = holder;
        this.event = event;
        this.data = data;
    }
    public void run() {
        holder.callback.onResult(this.event, this.data);
    }
}
