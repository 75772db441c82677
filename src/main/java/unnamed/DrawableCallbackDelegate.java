/*
 * Forwards a wrapped drawable's invalidate and schedule requests to the ForwardingDrawable, so
 * they reach that outer drawable's own callback. The who argument is ignored, and the outer
 * drawable stands in as the source.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class DrawableCallbackDelegate implements Drawable.Callback {

    public final ForwardingDrawable drawable;

    public DrawableCallbackDelegate(ForwardingDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        drawable.invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        drawable.scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        drawable.unscheduleSelf(what);
    }
}
