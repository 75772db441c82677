/*
 * Clears the manager's runningAnimator when an animation ends, but only if the animator that ended
 * is still the one recorded as running.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimatorCleanupListener extends AnimatorListenerAdapter {
    public final AnimatorManager manager;

    public AnimatorCleanupListener(final AnimatorManager tracker) {
        this.manager = tracker;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (this.manager.runningAnimator == animator) {
            this.manager.runningAnimator = null;
        }
    }
}
