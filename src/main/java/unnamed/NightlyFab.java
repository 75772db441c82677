package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

public class NightlyFab extends View {

    public Paint circlePaint;
    public Paint bitmapPaint;
    public Bitmap bitmap;
    public Animation rotateAnimation;
    public int color;
    public boolean useHardwareLayer;

    static {
        // These instances are created and not stored.
        new OvershootInterpolator();
        new AccelerateInterpolator();
    }


    public NightlyFab(Context context) {
        super(context);
        // initialize runs while useHardwareLayer still holds its default false, so the software
        // layer and the shadow are always set up at construction.
        this.initialize(Color.WHITE);
        useHardwareLayer = false;
    }

    public void initialize(int circleColor) {
        setWillNotDraw(false);
        if (!useHardwareLayer) {
            // software layer so that the shadow layer is drawn
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.FILL);
        if (!useHardwareLayer) {
            // Shadow with 10 px blur, offset 3.5 px down, black at alpha 100 of 255.
            circlePaint.setShadowLayer(10.0f, 0.0f, 3.5f, Color.argb(100, 0, 0, 0));
        }
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // The pivot uses the current size. From the constructor, width and height are still 0, so
        // the pivot is the top-left corner.
        rotateAnimation = new RotateAnimation(360.0f, 0.0f, getWidth() / 2, getHeight() / 2);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        // The view turns one full circle backwards every 800 ms until cleared.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(800);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        setClickable(true);
        // The radius is width / 2.6. A 104 px view gets a 40 px circle, which leaves a margin for
        // the shadow.
        canvas.drawCircle(getWidth() / 2,
                getHeight() / 2,
                (float) (getWidth() / 2.6),
                circlePaint);
        // bitmap has no default value, so it must be assigned before the first draw. Integer
        // division centres it to the pixel.
        canvas.drawBitmap(this.bitmap,
                (getWidth() - bitmap.getWidth()) / 2,
                (getHeight() - bitmap.getHeight()) / 2,
                bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Alpha is 60% while pressed and restored on release or cancel. Other actions leave alpha
        // as it is.
        if (event.getAction() == (MotionEvent.ACTION_UP) || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setAlpha(1f);
        }
        else {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                setAlpha(0.6f);
            }
        }

        return super.onTouchEvent(event);
    }

    public void reset() {
        useHardwareLayer = false;
        // Rebuilds the paints with the color field, not the white used at construction, and
        // recomputes the pivot from the size at this moment.
        initialize(color);
        this.clearAnimation();
        setEnabled(true);
    }
}
