/*
 * Draws the indicator bar and bottom border under a row of tab views. selectedPosition and
 * selectionOffset, set from outside, drive onDraw: a bar is painted under the selected tab and,
 * mid-swipe, its edges and colour move toward the next tab. The border line across the full width
 * is drawn last. customTabColorizer overrides the default single-colour colorizer when set.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.garvanix.cmromdownloader.R;
import com.garvanix.cmromdownloader.slidingTabs.SlidingTabLayout;

public class SlidingTabStrip extends LinearLayout {
	public final int bottomBorderThickness;

	public final Paint bottomBorderPaint;

	public final int selectedIndicatorThickness;

	public final int bottomBorderColor;

	public final Paint selectedIndicatorPaint;

	/**
	 * Static, so each new strip overwrites the one value shared by every strip. The constructor
	 * copies it into its own default colorizer.
	 */
	public static int selectedIndicatorColor;

	public SlidingTabLayout.TabColorizer customTabColorizer;

	public final SimpleTabColorizer defaultTabColorizer;

	public int selectedPosition;

	public float selectionOffset;

	public SlidingTabStrip(Context context) {
		super(context, null);
		// LinearLayout skips onDraw by default; without this call no indicator would be drawn.
		this.setWillNotDraw(false);
		selectedIndicatorColor = context.getResources().getColor(R.color.tab_indicator);
		final float density = this.getResources().getDisplayMetrics().density;
		final TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		final int themeForegroundColor = outValue.data;
		// Bottom border color is the theme foreground at alpha 0x26 (38 of 255, about 15%).
		this.bottomBorderColor = Color.argb(0x26, Color.red(themeForegroundColor), Color.green(themeForegroundColor),
				Color.blue(themeForegroundColor));
		this.defaultTabColorizer = new SimpleTabColorizer();
		this.defaultTabColorizer.indicatorColors = new int[] { selectedIndicatorColor };
		// 0 dp, so the border rectangle runs from height to height and has no area.
		this.bottomBorderThickness = (int) (0.0F * density);
		this.bottomBorderPaint = new Paint();
		this.bottomBorderPaint.setColor(this.bottomBorderColor);
		// 2 dp in pixels, for example 6 px at density 3.0. The cast truncates, so density 0.75
		// gives 1 px.
		this.selectedIndicatorThickness = (int) (2.0F * density);
		this.selectedIndicatorPaint = new Paint();
	}

	public void onDraw(Canvas canvas) {
		final int height = this.getHeight();
		final int childCount = this.getChildCount();
		// A custom colorizer wins when set; the default one returns the theme indicator colour for
		// every tab.
		final SlidingTabLayout.TabColorizer tabColorizer = this.customTabColorizer == null
				? this.defaultTabColorizer
				: this.customTabColorizer;
		if (childCount > 0) {
			// selectedPosition must be a valid child index, or getChildAt returns null and getLeft
			// throws.
			final View selectedTitle = this.getChildAt(this.selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(this.selectedPosition);
			// Blending happens only mid-swipe (offset above 0) and only when a next tab exists.
			if (this.selectionOffset > 0.0F && this.selectedPosition < this.getChildCount() - 1) {
				final int nextColor = tabColorizer.getIndicatorColor(this.selectedPosition + 1);
				if (color != nextColor) {
					final float invertedOffset = 1.0F - this.selectionOffset;
					// Mixes each channel linearly and returns an opaque colour. At offset 0.25
					// from red (255,0,0) to blue (0,0,255) the result is (191,0,63) after
					// truncation.
					color = Color.rgb((int) (this.selectionOffset * Color.red(nextColor)
							+ invertedOffset * Color.red(color)),
							(int) (this.selectionOffset * Color.green(nextColor)
									+ invertedOffset * Color.green(color)),
							(int) (this.selectionOffset * Color.blue(nextColor)
									+ invertedOffset * Color.blue(color)));
				}

				// Edges slide the same way: a tab at 0..100 moving toward one at 100..220 with
				// offset 0.5 gives 50..160.
				final View nextTitle = this.getChildAt(this.selectedPosition + 1);
				left = (int) (this.selectionOffset * nextTitle.getLeft()
						+ (1.0F - this.selectionOffset) * left);
				right = (int) (this.selectionOffset * nextTitle.getRight()
						+ (1.0F - this.selectionOffset) * right);
			}

			this.selectedIndicatorPaint.setColor(color);
			canvas.drawRect(left, height - this.selectedIndicatorThickness, right, height,
					this.selectedIndicatorPaint);
		}

		canvas.drawRect(0.0F, height - this.bottomBorderThickness, this.getWidth(), height,
				this.bottomBorderPaint);
	}

	private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
		public int[] indicatorColors;

		public final int getIndicatorColor(int position) {
			// Positions wrap by modulo, so with one colour every tab gets it; an empty array
			// throws ArithmeticException.
			return indicatorColors[position % indicatorColors.length];
		}
	}
}
