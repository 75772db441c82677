package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.widget.VisibilityAwareImageButton;
import android.support.v4.view.ViewCompat;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;

/**
 * Holds the floating button's view, shadow and state animators, and tracks the animation state and
 * rotation.
 */
public class FabController {
    public static final int[] ENABLED_FOCUSED_STATE_SET;
    public static final int[] ENABLED_PRESSED_STATE_SET;
    public static final int[] ENABLED_STATE_SET;
    public static final int[] EMPTY_STATE_SET;
    public static final Interpolator ANIM_INTERPOLATOR = Interpolators.fastOutLinearIn;
    /**
     * Zero means no show or hide animation is running; the visibility listeners reset it to zero
     * when an animation ends.
     */
    public int animState = 0;
    public Drawable rippleDrawable;
    public FabShadowDrawable shadowDrawableWrapper;
    public float rotation;
    public final AnimatorManager stateListAnimator;
    public final FabShadowDelegate shadowViewDelegate;
    public final Rect shadowPadding = new Rect();
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    public final VisibilityAwareImageButton view;
    public float elevation;
    public Drawable shadowDrawable;

    public interface VisibilityChangedListener {}

    static {
        // An empty state set matches any state, which is why it is registered last and acts as the
        // fallback.
        EMPTY_STATE_SET = new int[0];
        ENABLED_FOCUSED_STATE_SET = new int[]{android.R.attr.state_focused, android.R.attr.state_enabled};
        ENABLED_PRESSED_STATE_SET = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        ENABLED_STATE_SET = new int[]{android.R.attr.state_enabled};
    }

    /**
     * Registration order matters: AnimatorManager is given the specific state sets first, so
     * pressed and focused win over plain enabled, and the empty set comes last as the catch-all.
     */
    public FabController(VisibilityAwareImageButton view, FabShadowDelegate shadowViewDelegate) {
        this.view = view;
        this.shadowViewDelegate = shadowViewDelegate;
        this.stateListAnimator = new AnimatorManager();
        // Pressed and focused each get their own animator, although both use the pressed-state
        // behaviour.
        this.stateListAnimator.addAnimator(ENABLED_PRESSED_STATE_SET, createAnimator(new PressedStateAnimation()));
        this.stateListAnimator.addAnimator(ENABLED_FOCUSED_STATE_SET, createAnimator(new PressedStateAnimation()));
        this.stateListAnimator.addAnimator(ENABLED_STATE_SET, createAnimator(new EnabledStateAnimation()));
        this.stateListAnimator.addAnimator(EMPTY_STATE_SET, createAnimator(new DisabledStateAnimation()));
        // The starting rotation is recorded so the pre-draw listener only reacts to later changes.
        this.rotation = this.view.getRotation();
    }

    /**
     * Every state animator runs from 0 to 1 over 100 ms with the shared interpolator, and the
     * listener receives both lifecycle and per-frame updates.
     */
    public final ValueAnimator createAnimator(StateAnimatorListener listener) {
        ValueAnimator animator = new ValueAnimator();
        animator.setInterpolator(ANIM_INTERPOLATOR);
        animator.setDuration(100L);
        animator.addListener(listener);
        animator.addUpdateListener(listener);
        animator.setFloatValues(0.0f, 1.0f);
        return animator;
    }

    /**
     * True only once the view has been laid out and is not shown in a layout editor.
     */
    public final boolean isLaidOutNonEditor() {
        return ViewCompat.isLaidOut(this.view) && !this.view.isInEditMode();
    }

    public boolean isEnabledForDrawing() {
        throw null;
    }

    public void onStateChanged(int[] state) {
        throw null;
    }

    public void onPaddingChanged(Rect rect) {
        throw null;
    }

    public void getPadding(Rect rect) {
        throw null;
    }

    public void onDetachedFromWindow() {
        throw null;
    }

    private abstract class StateAnimatorListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        /**
         * The interpolation runs from startAlpha to endAlpha as the fraction goes from 0 to 1.
         */
        public float endAlpha;
        /**
         * Set when an animation run is cancelled, which changes how later updates are handled.
         */
        public boolean cancelled;
        public float startAlpha;

        /**
         * The callback argument is not kept.
         */
        public StateAnimatorListener(FabVisibilityAnimatorListener callback) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            FabShadowDrawable wrapper = FabController.this.shadowDrawableWrapper;
            float end = this.endAlpha;
            throw null;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            if (!this.cancelled) {
                FabShadowDrawable wrapper = FabController.this.shadowDrawableWrapper;
                throw null;
            }
            FabShadowDrawable wrapper = FabController.this.shadowDrawableWrapper;
            float start = this.startAlpha;
            float end = this.endAlpha;
            animator.getAnimatedFraction();
            throw null;
        }
    }

    private class DisabledStateAnimation extends StateAnimatorListener {
        public DisabledStateAnimation() {
            super(null);
        }
    }

    private class PressedStateAnimation extends StateAnimatorListener {
        public PressedStateAnimation() {
            super(null);
        }
    }

    private class EnabledStateAnimation extends StateAnimatorListener {
        public EnabledStateAnimation() {
            super(null);
        }
    }
}
