/*
 * Computes the padding and background of a floating action button's shadow from the ShadowOffsets
 * helpers, while reporting that it does not draw a shadow itself. getPadding returns insets only
 * when the delegate's enclosing button has g set. In that case onPaddingChanged wraps
 * rippleDrawable in an InsetDrawable built from the given rect; otherwise the bare ripple is set.
 */
package unnamed;

import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.VisibilityAwareImageButton;

public class FabShadowDrawable extends FloatingActionButtonImpl
{
    /**
     * Holds the last wrapper built in onPaddingChanged and is replaced on each call made while g
     * is set.
     */
    public InsetDrawable insetDrawable;

    public FabShadowDrawable(VisibilityAwareImageButton button, ShadowDelegate delegate)
    {
        super(button, delegate);
    }

    @Override
    public void getPadding(Rect rect)
    {
        if (((FloatingActionButton.b) shadowViewDelegate).this$0.g)
        {
            FloatingActionButton fab = ((FloatingActionButton.b) shadowViewDelegate).this$0;
            // With addCornerPadding false, both helpers ignore cornerRadius and use only the
            // elevation sum. Example: elevation 6 plus 0 gives an inset of 6 and a size of
            // ceil(9) = 9, so left and right are 6 and top and bottom are 9.
            float cornerRadius = fab.a(fab.d) / 2.0F;
            // Adds the view's own elevation to the elevation field, so both shape the inset.
            float totalElevation = view.getElevation() + elevation;
            int inset = (int)Math.ceil(ShadowOffsets.getShadowInset(totalElevation, cornerRadius, false));
            int size = (int)Math.ceil(ShadowOffsets.getShadowSize(totalElevation, cornerRadius, false));
            rect.set(inset, size, inset, size);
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
            // The rect's four edges become the insets around the ripple.
            insetDrawable = new InsetDrawable(rippleDrawable, rect.left, rect.top, rect.right, rect.bottom);
            FloatingActionButton.a(((FloatingActionButton.b) shadowViewDelegate).this$0, insetDrawable);
            return;
        } else
        {
            FloatingActionButton.a(((FloatingActionButton.b) shadowViewDelegate).this$0, rippleDrawable);
            return;
        }
    }

    @Override
    public void onStateChanged(int[] state)
    {
    }
}
