/*
 * Receives callbacks from the browser service binder and re-posts each one to a Handler on the
 * main looper. This way the BrowserCallback runs on the UI thread, whatever binder thread
 * delivered the call. Each method wraps its arguments in a small Runnable that holds this object.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class ServiceCallback extends BrowserCallbackBinder.Stub {
    public final BrowserCallback callback;
    public Handler handler;

    public ServiceCallback(SessionWrapper sessionWrapper, BrowserCallback callback) {
        // The main looper is bound once here, so every post made later lands on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    public void deliverResult(final int resultCode, final Bundle data) {
        // With no callback there is nothing to notify, so the result is dropped without posting
        // anything.
        if (callback == null) {
            return;
        }
        handler.post(new ResultRunnable(this, resultCode, data));
    }

    public void deliverEvent(final String eventAction, final Bundle extras) {
        if (callback == null) {
            return;
        }
        handler.post(new EventRunnable(this, eventAction, extras));
    }

    @Override
    public void deliverConnected(final Bundle extras) {
        if (callback == null) {
            return;
        }
        handler.post(new ConnectedRunnable(this, extras));
    }

    @Override
    public void deliverError(final String url, final Bundle extras) {
        if (callback == null) {
            return;
        }
        handler.post(new ErrorRunnable(this, url, extras));
    }
}
