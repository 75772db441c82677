package unnamed;

import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.VisibilityAwareImageButton;

/**
 * FAB implementation that reserves padding for a shadow and wraps the ripple in an inset, rather
 * than drawing a shadow itself.
 */
public class FabShadowDrawable extends FloatingActionButtonImpl
{
    public InsetDrawable insetDrawable;

    public FabShadowDrawable(VisibilityAwareImageButton button, ShadowDelegate delegate)
    {
        super(button, delegate);
    }

    @Override
    public void getPadding(Rect rect)
    {
        // Padding is reserved only while the owning button's g flag is set. Otherwise all four
        // sides are zero.
        if (((FloatingActionButton.b) shadowViewDelegate).this$0.g)
        {
            FloatingActionButton fab = ((FloatingActionButton.b) shadowViewDelegate).this$0;
            // With the flag false, both helpers ignore f and use only the elevation sum. Example:
            // elevation 6 plus 0 gives an inset of 6 and a size of ceil(9) = 9, so left and right
            // are 6 and top and bottom are 9.
            float f = fab.a(fab.d) / 2.0F;
            float f1 = view.getElevation() + elevation;
            int i = (int)Math.ceil(ShadowOffsets.getShadowInset(f1, f, false));
            int j = (int)Math.ceil(ShadowOffsets.getShadowSize(f1, f, false));
            rect.set(i, j, i, j);
            return;
        } else
        {
            rect.set(0, 0, 0, 0);
            return;
        }
    }

    @Override
    public boolean isEnabledForDrawing()
    {
        return false;
    }

    @Override
    public void onDetachedFromWindow()
    {
    }

    @Override
    public void onPaddingChanged(Rect rect)
    {
        if (((FloatingActionButton.b) shadowViewDelegate).this$0.g)
        {
            // The ripple is inset by the same rect computed in getPadding, so it sits inside the
            // reserved shadow space.
            insetDrawable = new InsetDrawable(rippleDrawable, rect.left, rect.top, rect.right, rect.bottom);
            FloatingActionButton.a(((FloatingActionButton.b) shadowViewDelegate).this$0, insetDrawable);
            return;
        } else
        {
            // Without the flag, the ripple is used with no inset.
            FloatingActionButton.a(((FloatingActionButton.b) shadowViewDelegate).this$0, rippleDrawable);
            return;
        }
    }

    @Override
    public void onStateChanged(int[] state)
    {
    }
}
