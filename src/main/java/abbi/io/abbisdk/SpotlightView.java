/*
 * Draws a dimmed cover over the view with one transparent hole cut around a target rect. The
 * constructor fixes the hole's shape and radii from the rect and screen size and reads radii,
 * cover color and opacity from the style. startAnimation animates animProgress from 0 to
 * backOpacity over 500 ms and invalidates on each frame. Each onDraw then clears an offscreen
 * bitmap, fills it with the cover color at the current alpha, erases the hole with a CLEAR-mode
 * paint and draws the bitmap onto the view. getBackCoverColor reports the cover color at its full
 * target opacity, and a view built with enabled false draws nothing.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class SpotlightView extends View {
    private int screenWidth;
    private int screenHeight;

    /**
     * The cover is painted in this bitmap so the CLEAR paint erases only the cover's own pixels
     * before the result is drawn onto the view canvas.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Rect spotlightRect;
    private Paint clearPaint;

    /**
     * defaultRadius is a tenth... of nothing: it is min(width, height) / 20 of the rect, floored
     * at minRadius (8 dp).
     */
    private int defaultRadius;
    private int extraRadius;
    private int minRadius = DisplayUtils.dpToPx(8);
    /**
     * radiusX and radiusY stay null unless a style is given, and null means the computed default
     * radius is used.
     */
    @Nullable
    private Integer radiusX = null;
    @Nullable
    private Integer radiusY = null;
    private boolean roundShape;

    private int rectWidth;
    private int rectHeight;

    private float backOpacity;
    @Nullable
    private String backColor;
    @Nullable
    private String backOpacityText;

    /**
     * animProgress is the cover alpha for a parsed backColor; it stays 0 until startAnimation
     * runs, so such a cover is drawn fully transparent before that.
     */
    private float animProgress = 0f;

    private boolean enabled;

    public Rect getRect() {
        return spotlightRect;
    }

    public SpotlightView(Context context, Rect rect, int bmWidth, int bmHeight, @Nullable PromotionStyle style, boolean enabled) {
        super(context);
        this.enabled = enabled;

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Point size = DisplayUtils.getScreenSize();
        screenWidth = size.x;
        screenHeight = size.y;

        spotlightRect = rect;
        // The bitmap takes the given bmWidth and bmHeight, while the hole's fit checks in onDraw
        // use the screen size.
        bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);

        rectWidth = spotlightRect.right - spotlightRect.left;
        rectHeight = spotlightRect.bottom - spotlightRect.top;

        roundShape = isRoundShape(rectWidth, rectHeight, screenWidth, screenHeight);
        defaultRadius = computeDefaultRadius(rectWidth, rectHeight);
        extraRadius = computeExtraRadius(new RectF(spotlightRect.left, spotlightRect.top, spotlightRect.right, spotlightRect.bottom));

        if (style != null) {
            // The style's ctaColor and ctaBackgroundColor fields hold the spotlight radii,
            // accessibilityHint holds the cover color, and gravity holds the opacity text. A
            // gravity value that is not a number falls back to the default opacity.
            radiusX = style.getCtaColor();
            radiusY = style.getCtaBackgroundColor();
            backColor = style.getAccessibilityHint();
            backOpacityText = style.getGravity();
        }
        // Opacity defaults to 0.2; a parsable text such as "0.5" replaces it, and anything else
        // keeps 0.2.
        backOpacity = 0.2F;
        if (backOpacityText != null) {
            try {
                backOpacity = Float.parseFloat(backOpacityText);
            } catch (NumberFormatException e) {
                backOpacity = 0.2F;
            }
        }
    }

    private void animateCover(float start, float end) {
        ValueAnimator animator = ObjectAnimator
                .ofFloat(start, end);

        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                animProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void startAnimation() {
        animateCover(0, backOpacity);
    }

    @Override
    protected void onDraw(@Nullable Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled) {
            return;
        }

        // The bitmap keeps its pixels between frames, so it is wiped before each repaint.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int backCoverColor;
        if (backColor != null) {
            try {
                int color = Color.parseColor(backColor);
                // An unparsable color falls back to translucentBlack, which ignores animProgress
                // just as the no-color case does.
                backCoverColor = DisplayUtils.withAlpha(color, animProgress);
            } catch (Exception e) {
                backCoverColor = ThemeConfig.translucentBlack;
            }
        } else {
            backCoverColor = ThemeConfig.translucentBlack;
        }

        bitmapCanvas.drawColor(backCoverColor);

        // A rounded rect grows by the radius on each side only when that still fits on screen.
        // Rect left 100, width 200, radius 10 on a 1080-wide screen gives 90 to 310; with left 5
        // the sides stay at 5 and 205.
        if (roundShape) {
            int spotRoundX = radiusX != null ? radiusX : defaultRadius;
            int spotRoundY = radiusY != null ? radiusY : defaultRadius;

            boolean canIncludeSideRadius = spotlightRect.left - spotRoundX > 0 && spotlightRect.left + spotRoundX + rectWidth < screenWidth;
            boolean canIncludeBottomRadius = spotlightRect.top - spotRoundY > 0 && spotlightRect.top + spotRoundY + rectHeight < screenHeight;

            int leftPadding = canIncludeSideRadius ? spotlightRect.left - (spotRoundX) : spotlightRect.left;
            if (leftPadding < 0)
                leftPadding = 0;

            int topPadding = canIncludeBottomRadius ? spotlightRect.top - (spotRoundY) : spotlightRect.top;
            if (topPadding < 0)
                topPadding = 0;

            int rightPadding = canIncludeSideRadius ? spotlightRect.left + rectWidth + spotRoundX : leftPadding + rectWidth;
            int bottomPadding = canIncludeBottomRadius ? spotlightRect.top + rectHeight + spotRoundY : topPadding + rectHeight;
            RectF oval = (new RectF(leftPadding, topPadding, rightPadding, bottomPadding));

            bitmapCanvas.drawRoundRect(oval, spotRoundX, spotRoundY, clearPaint);
            Logger.logDebug("Spotlight: Left: " + leftPadding + "; Top: " + topPadding + "; Right: " + rightPadding + "; Bottom: " + bottomPadding);
        } else {
            // The oval is centred on the rect with half-axes of half the default radius (or the
            // style radius) plus extraRadius, wide enough to enclose the rect's corners.
            int centerX = spotlightRect.centerX();
            int centerY = spotlightRect.centerY();
            int spotRoundX = radiusX != null ? radiusX : defaultRadius / 2;
            int spotRoundY = radiusY != null ? radiusY : defaultRadius / 2;

            spotRoundX += extraRadius;
            spotRoundY += extraRadius;

            RectF oval = (new RectF(centerX - spotRoundX, centerY - spotRoundY, centerX + spotRoundX, centerY + spotRoundY));

            bitmapCanvas.drawOval(oval, clearPaint);
        }

        if (canvas != null)
            canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * "diagonal" is the mean side length. Above four tenths of the smaller screen side the hole is
     * a rounded rect, and below 40 dp it is an oval. In between, a near-square rect (either side
     * within 0.8 to 1.2 of the other) gets an oval and an elongated one a rounded rect. On a
     * 1080x1920 screen the threshold is 432, so 600x300 (mean 450) is a rounded rect.
     */
    private boolean isRoundShape(int width, int height, int screenWidth, int screenHeight) {
        int diagonal = (width + height) / 2;
        int maskFraction = Math.min(screenHeight, screenWidth) / 10;

        if (diagonal > maskFraction * 4) {
            return true;
        }
        if (diagonal < DisplayUtils.dpToPx(40)) {
            return false;
        }
        boolean rectangular = width * 1.2 > height && height > width * 0.8;
        boolean vertical = height * 1.2 > width && width > height * 0.8;
        return !rectangular && !vertical;
    }

    private int computeDefaultRadius(int w, int h) {
        int points = Math.min(w, h) / 20;
        if (points < minRadius) {
            return minRadius;
        }
        return points;
    }

    /**
     * Yields the larger half-side times sqrt(2), truncated. For 150x150 that is 75 * 0.7071 * 2 =
     * 106.
     */
    private int computeExtraRadius(@NonNull RectF viewRect) {
        int diagonal = Math.max((int) viewRect.width() / 2, (int) viewRect.height() / 2);
        double f = Math.sqrt(2.0) / 2.0;
        double hypotenuse = diagonal * f;
        return (int) (hypotenuse * 2.0);
    }

    /**
     * Same choice as onDraw, but at the full backOpacity instead of the animated alpha.
     */
    public int getBackCoverColor() {
        int backCoverColor;
        if (backColor != null) {
            try {
                int color = Color.parseColor(backColor);
                backCoverColor = DisplayUtils.withAlpha(color, backOpacity);
            } catch (Exception e) {
                backCoverColor = ThemeConfig.translucentBlack;
            }
        } else {
            backCoverColor = ThemeConfig.translucentBlack;
        }
        return backCoverColor;
    }
}
