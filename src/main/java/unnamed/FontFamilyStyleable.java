/*
 * Attribute id arrays for the font family styleables, with constant indexes into them. Each index
 * is the position of its attribute in the array; for example, FontFamily_fontProviderFetchTimeout
 * is 3, the fourth entry of FontFamily. The arrays and their indexes must therefore change
 * together.
 */
package unnamed;

import com.garvanix.cmromdownloader.R;

public final class FontFamilyStyleable {
    public static final int FontFamilyFont_font = 0;
    public static final int FontFamilyFont_fontStyle = 1;
    public static final int FontFamilyFont_fontWeight = 2;
    public static final int[] FontFamily = { R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    public static final int[] FontFamilyFont = { R.attr.font, R.attr.fontStyle, R.attr.fontWeight };
}
