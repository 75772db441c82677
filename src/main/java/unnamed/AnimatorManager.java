/*
 * Keeps a list of state arrays paired with value animators, plus fields for a current entry and
 * the animator now running. Every animator added through addAnimator gets the one shared cleanup
 * listener, which clears runningAnimator when that animator ends.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;

import java.util.ArrayList;

public final class AnimatorManager {
    public final ArrayList<AnimatorEntry> entries = new ArrayList<>();
    public AnimatorEntry current = null;
    public ValueAnimator runningAnimator = null;
    /**
     * Built with this manager so it can reach runningAnimator; the same instance is attached to
     * every added animator.
     */
    public final Animator.AnimatorListener listener = new AnimatorCleanupListener(this);

    public void addAnimator(int[] states, ValueAnimator animator) {
        final AnimatorEntry entry = new AnimatorEntry(states, animator);
        animator.addListener(this.listener);
        this.entries.add(entry);
    }

    static class AnimatorEntry {
        public final int[] state;
        public final ValueAnimator animator;
        public AnimatorEntry(final int[] state, ValueAnimator animator) {
            this.state = state;
            this.animator = animator;
        }
    }
}
