// Stand-in for the support library's android.support.v4.view.PagerAdapter: the page source a ViewPager asks for its pages.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    public void startUpdate(ViewGroup container) {
    }

    /**
     * Creates (or brings back) the page at position inside container and returns the key object
     * that stands for it.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Abstract in this stub; the support class's default throws instead.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Tells the adapter which page is the one on screen.
     */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    public void finishUpdate(ViewGroup container) {
    }

    public abstract boolean isViewFromObject(View view, Object object);

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
