/*
 * When run, passes the stored int code and Bundle to the holder callback's onProgress method, on
 * whichever thread runs it.
 */
package unnamed;

import android.os.Bundle;

public class ResultRunnable implements Runnable {

    public final ServiceCallback holder;
    public final int code;
    public final Bundle data;

    public ResultRunnable(ServiceCallback holder, int code, Bundle data) {
        this.holder = holder;
        this.code = code;
        this.data = data;
    }

    public void run() {
        holder.callback.onProgress(this.code, this.data);
    }
}
