/*
 * Shifts a view so it sits a set offset away from its stored layout position.
 */
package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewOffsetHelper {

    public final View view;

    public int layoutTop;
    public int layoutLeft;
    public int offsetLeft;
    public int offsetTop;

    public ViewOffsetHelper(View view) {
        this.view = view;
    }

    public final void applyOffsets() {
        // For example, with layoutTop 10, getTop 15 and offsetTop 20, the view moves by
        // 20-(15-10)=15, so its top ends at 25.
        ViewCompat.IMPL.offsetTopAndBottom(view, offsetTop - (view.getTop() - layoutTop));
        ViewCompat.IMPL.offsetLeftAndRight(view, offsetLeft - (view.getLeft() - layoutLeft));
    }
}
