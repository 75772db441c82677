package unnamed;

import android.os.Build;
import android.view.ViewTreeObserver;

/**
 * Tracks the button's rotation before each frame.
 */
public class RotationPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final FabController owner;

    public RotationPreDrawListener(FabController owner) {
        this.owner = owner;
    }

    @Override
    public boolean onPreDraw() {
        float currentRotation = owner.view.getRotation();
        // Updates only on a real change, so repeated draws at the same angle do nothing.
        if (owner.rotation != currentRotation) {
            owner.rotation = currentRotation;
            int sdkInt = Build.VERSION.SDK_INT;
        }
        // Returning true lets the draw go ahead.
        return true;
    }
}
