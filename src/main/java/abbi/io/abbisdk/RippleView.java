/*
 * Draws an expanding, fading ripple around a point, made of a filled circle and an outlined
 * circle. startAnimation runs two 600 ms animators, and each one updates one circle's radius and
 * alpha and calls invalidate. onDraw then paints whichever circles have received a radius. The
 * view asks to match its parent's size, and the center is given in the view's own coordinates.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class RippleView extends View {

    private Paint fillPaint, strokePaint;
    private int centerX, centerY;
    /**
     * -1 means a circle has not been animated yet: onDraw skips it until its animator sets the
     * first radius.
     */
    private int fillRadius = -1;
    private int strokeRadius = -1;
    /**
     * Shared by all instances and computed once, when the class loads, through
     * DisplayUtils.dpToPx.
     */
    private static int startRadius = DisplayUtils.dpToPx(3);
    private static int endRadius = DisplayUtils.dpToPx(40);

    public RippleView(Context context, int centerX, int centerY) {
        super(context);
        this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.centerX = centerX;
        this.centerY = centerY;

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#3393D2"));
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#3393D2"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4f);
    }

    /**
     * Does not call invalidate; the new center appears on the next redraw, which during an
     * animation comes with the next frame.
     */
    public void setCenter(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(fillRadius != -1) {
            canvas.drawCircle(centerX, centerY, fillRadius, fillPaint);
        }
        if(strokeRadius != -1) {
            canvas.drawCircle(centerX, centerY, strokeRadius, strokePaint);
        }
    }

    /**
     * "opacity" and "radius" are only keys for reading values back with getAnimatedValue, not
     * properties of this view. Both circles grow from startRadius to endRadius while their alpha
     * falls from 255 to 0. The fill starts slowly and speeds up, while the stroke starts fast and
     * slows down, so the outline leads. At the end both circles have alpha 0 and are still drawn,
     * but invisibly.
     */
    public void startAnimation() {
        try {
            PropertyValuesHolder opacityHolder = PropertyValuesHolder.ofInt("opacity", 255, 0);
            PropertyValuesHolder radiusHolder = PropertyValuesHolder.ofInt("radius", startRadius, endRadius);
            ValueAnimator fillAnim = ValueAnimator.ofPropertyValuesHolder(opacityHolder, radiusHolder);

            fillAnim.setInterpolator(new FastOutLinearInInterpolator());
            fillAnim.setDuration(600);
            fillAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    fillRadius = (Integer)valueAnimator.getAnimatedValue("radius");
                    fillPaint.setAlpha((Integer)valueAnimator.getAnimatedValue("opacity"));
                    invalidate();
                }
            });
            fillAnim.start();

            // Fresh holders are built for the second animator instead of reusing the first pair.
            opacityHolder = PropertyValuesHolder.ofInt("opacity", 255, 0);
            radiusHolder = PropertyValuesHolder.ofInt("radius", startRadius, endRadius);
            ValueAnimator strokeAnim = ValueAnimator.ofPropertyValuesHolder(opacityHolder, radiusHolder);

            strokeAnim.setInterpolator(new LinearOutSlowInInterpolator());
            strokeAnim.setDuration(600);
            strokeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    strokeRadius = (Integer)valueAnimator.getAnimatedValue("radius");
                    strokePaint.setAlpha((Integer)valueAnimator.getAnimatedValue("opacity"));
                    invalidate();
                }
            });
            strokeAnim.start();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }
}
