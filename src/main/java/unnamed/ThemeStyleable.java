/*
 * A one-element attribute array holding the appcompat colorPrimary attribute id.
 */
package unnamed;

import android.support.v7.appcompat.R;

public class ThemeStyleable {

    public static final int[] colorPrimaryAttrs =  new int[]{R.attr.colorPrimary};

}
