package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

public class FabVisibilityAnimatorListener extends AnimatorListenerAdapter {
    public final FabController owner;
    public final boolean visible;
    public final FabController.VisibilityChangedListener callback;
    public boolean canceled;

    public FabVisibilityAnimatorListener(FabController owner, boolean visible, FabController.VisibilityChangedListener callback) {
        super();
        this.owner = owner;
        this.visible = visible;
        this.callback = callback;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The button is made visible at start so the animation can be seen running.
        owner.view.internalSetVisibility(View.VISIBLE, visible);
        // Reset because the same listener may see a later run after an earlier one was cancelled.
        canceled = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        canceled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Cleared on end and on cancel alike, because onAnimationEnd also fires after a cancel.
        owner.animState = 0;
        // A cancelled run leaves visibility as it is, so a newer animation that replaced it is not
        // overridden.
        if (!canceled) {
            owner.view.internalSetVisibility(visible ? View.GONE : View.INVISIBLE, visible);
            if (callback != null) {
                FloatingActionButton fab = ((FloatingActionButtonHolder) callback).fab;
                throw null;
            }
        }
    }
}
