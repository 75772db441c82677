/*
 * Holds a FloatingActionButton as an la.c implementation; its shown code keeps only that
 * reference.
 */
package unnamed;

import android.support.design.widget.FloatingActionButton;

public class FloatingActionButtonHolder implements la.c {
    public final FloatingActionButton fab;

    public FloatingActionButtonHolder(FloatingActionButton fab) {
        this.fab = fab;
    }
}
