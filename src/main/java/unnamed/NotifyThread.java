/*
 * Wakes every thread waiting on LockHolder's lock, holding that lock's monitor as notifyAll
 * requires, on its own thread.
 */
package unnamed;

public class NotifyThread extends Thread {
    public final LockHolder lockHolder;

    public NotifyThread(LockHolder service) {
        this.lockHolder = service;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        synchronized (LockHolder.getLock(this.lockHolder)) {
            LockHolder.getLock(this.lockHolder).notifyAll();
        }
    }
}
