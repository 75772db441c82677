// Stand-in for the licence-check library's com.github.javiersantos.piracychecker.enums.PiracyCheckerCallback; a() and a(error, app) are its obfuscated allow and refuse callbacks.
package com.github.javiersantos.piracychecker.enums;

public abstract class PiracyCheckerCallback {

    /** The check passed. */
    public abstract void a();

    /** The check refused; pirateApp is null unless a pirate app was the reason. */
    public abstract void a(PiracyCheckerError error, PirateApp pirateApp);
}
