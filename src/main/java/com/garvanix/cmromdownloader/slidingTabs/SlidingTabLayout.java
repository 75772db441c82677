/*
 * Builds one bold, centered, all-caps title for each page of the pager's adapter, with every title
 * taking an equal share of the row; a tap on a title selects its page. A page listener added to
 * the pager copies the scroll position and offset into the strip and redraws it, so the underline
 * follows the swipe. setViewPager must be called after the pager has its adapter, and each call
 * rebuilds the titles.
 */
package com.garvanix.cmromdownloader.slidingTabs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.SlidingTabStrip;

/**
 * Row of page titles above a {@link ViewPager}: a tap on a title selects its page, and the
 * {@link SlidingTabStrip} underlines the selected title as the pager scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Colours the selected-tab underline; without one the strip uses the indicator colours of its own.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * The strip is the only child of this scroll view; fillViewport stretches it to the full width
     * so that the weighted tabs fill the row.
     */
    public final SlidingTabStrip tabStrip;
    public ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.customTabColorizer = colorizer;
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        viewPager = pager;
        // A null pager leaves an empty strip and adds no listener.
        if (pager == null)
            return;
        pager.addOnPageChangeListener(new InternalPageListener());
        PagerAdapter adapter = pager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        // 16 dp converted to pixels: at density 2.0 that is 32 px on every side.
        int padding = (int) (16 * density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 splits the row equally; with three pages, each title gets
            // a third.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Places the underline under the page already shown, before any scroll event arrives.
        tabStrip.selectedPosition = pager.getCurrentItem();
        tabStrip.invalidate();
    }

    private class InternalPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset is the fraction moved toward the next page: halfway from page 1 to
            // page 2 gives position 1 and offset 0.5.
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = positionOffset;
            tabStrip.invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = 0f;
            tabStrip.invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
