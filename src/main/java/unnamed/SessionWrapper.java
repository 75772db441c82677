package unnamed;

import android.content.ComponentName;
import android.os.RemoteException;

/**
 * Wraps the remote service so that remote failures come back as false or null rather than
 * exceptions.
 */
public class SessionWrapper {
    public final BrowserService service;
    public final ComponentName componentName;

    public SessionWrapper(BrowserService service, ComponentName componentName) {
        this.service = service;
        this.componentName = componentName;
    }
    /**
     * Asks the service to warm up.
     * @return the service's answer, or false if the remote call fails
     */
    public boolean warmup(long flags) {
        try {
            return service.warmup(flags);
        } catch (RemoteException e) {
            return false;
        }
    }
    /**
     * Creates a session whose events are passed to the given callback.
     * @param callback A Callback object to listen to session events
     * @return a BrowserSession object, or null if the service refused the session
     * or the remote call failed.
     */
    public BrowserSession newSession(BrowserCallback callback) {
        // The callback wrapper is made before the remote call so the same instance is registered
        // and handed to the session.
        final ServiceCallback cb = new ServiceCallback(this, callback);
        try {
            if (!service.newSession(cb)) return null;
        } catch (RemoteException e) {
            return null;
        }
        return new BrowserSession(service, cb, componentName);
    }
}
