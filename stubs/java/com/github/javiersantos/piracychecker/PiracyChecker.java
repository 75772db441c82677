// Stand-in for the licence-check library's com.github.javiersantos.piracychecker.PiracyChecker: there is no licence service here, so every check refuses.
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

/**
 * start() answers on the main thread, after the caller's current work, as the library answers
 * once the licence service has replied: always a(NOT_LICENSED, null), the refuse callback.
 */
public class PiracyChecker {

    /** The app whose licence would be checked; no licence service answers for it here. */
    private final Context context;
    private PiracyCheckerCallback callback;

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker callback(PiracyCheckerCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        final PiracyCheckerCallback target = callback;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.a(PiracyCheckerError.NOT_LICENSED, null);
            }
        });
    }
}
