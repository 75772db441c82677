package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

public class FabAnimatorListener extends AnimatorListenerAdapter {
    public final FabController owner;
    public final boolean visible;
    public final FabController.VisibilityChangedListener callback;

    public FabAnimatorListener(FabController owner, boolean visible, FabController.VisibilityChangedListener callback) {
        super();
        this.owner = owner;
        this.visible = visible;
        this.callback = callback;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Shown at start so the animation is visible while it runs.
        owner.view.internalSetVisibility(View.VISIBLE, visible);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Cleared on every end, because this listener has no cancel handling of its own.
        owner.animState = 0;
        if (callback != null) {
            FloatingActionButton fab = ((FloatingActionButtonHolder) callback).fab;
            throw null;
        }
    }
}
