package unnamed;

import android.support.v7.graphics.drawable.DrawableWrapper;

public class ShadowOffsets extends DrawableWrapper
{

    /**
     * cos 45° is about 0.7071, so the corner term adds about 0.29 of f1.
     */
    public static final double cos45 = Math.cos(Math.toRadians(45D));

    public static float getShadowInset(float f, float f1, boolean flag)
    {
        if (flag)
            return (float)((double)f + (1.0D - cos45) * (double)f1);
        else
            return f;
    }

    public static float getShadowSize(float f, float f1, boolean flag)
    {
        // With the flag set, the size is 1.5·f + 0.29·f1. For example, f = 4 and f1 = 10 gives 6 +
        // 2.93 = 8.93. Without it, only 1.5·f.
        if (flag)
            return (float)((double)(f * 1.5F) + (1.0D - cos45) * (double)f1);
        else
            return f * 1.5F;
    }

    protected ShadowOffsets()
    {
        super(null);
    }
}
