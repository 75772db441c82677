package unnamed;

import android.support.v7.graphics.drawable.DrawableWrapper;

public class ShadowOffsets extends DrawableWrapper
{

    /**
     * cos 45° is about 0.7071, so the corner term adds about 0.29 of cornerRadius.
     */
    public static final double cos45 = Math.cos(Math.toRadians(45D));

    public static float getShadowInset(float elevation, float cornerRadius, boolean addCornerPadding)
    {
        if (addCornerPadding)
            return (float)((double)elevation + (1.0D - cos45) * (double)cornerRadius);
        else
            return elevation;
    }

    public static float getShadowSize(float elevation, float cornerRadius, boolean addCornerPadding)
    {
        // With addCornerPadding set, the size is 1.5·elevation + 0.29·cornerRadius. For example,
        // elevation = 4 and cornerRadius = 10 gives 6 + 2.93 = 8.93. Without it, only 1.5·elevation.
        if (addCornerPadding)
            return (float)((double)(elevation * 1.5F) + (1.0D - cos45) * (double)cornerRadius);
        else
            return elevation * 1.5F;
    }

    protected ShadowOffsets()
    {
        super(null);
    }
}
