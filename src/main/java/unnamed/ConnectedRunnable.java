/*
 * When run, hands the stored Bundle to the holder callback's onConnected method, on whichever
 * thread runs it.
 */
package unnamed;

import android.os.Bundle;

public class ConnectedRunnable implements Runnable {
    public final ServiceCallback holder;
    public final Bundle data;

    public ConnectedRunnable(ServiceCallback holder, Bundle data) {
        this.holder = holder;
        this.data = data;
    }

    public void run() {
        holder.callback.onConnected(this.data);
    }
}
