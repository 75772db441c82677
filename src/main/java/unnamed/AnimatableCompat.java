/*
 * Declares no members of its own and only extends the platform Animatable interface.
 */
package unnamed;

import android.graphics.drawable.Animatable;

public interface AnimatableCompat extends Animatable {
}
