/*
 * Draws a tooltip bubble: a rounded rectangle inset from the drawable bounds, with an optional
 * triangular arrow whose tip reaches out into that inset toward an anchor point. setArrow and
 * onBoundsChange both feed layoutBubble, which rebuilds one shared Path. With an arrow side and an
 * anchor it goes through buildPath, where clampArrow and clampPoint place the arrow; otherwise the
 * path is a plain rounded rect. draw fills that path with the shadow paint, which exists only when
 * the config gives a shadow colour. getOutline reports the inset rounded rectangle without the
 * arrow.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class TooltipBubbleDrawable extends Drawable {

    @NonNull
    private final RectF bubbleRect;
    @NonNull
    private final Path bubblePath;
    private final float cornerRadius;
    /**
     * Reused by getOutline so each outline query fills the same Rect instead of allocating one.
     */
    private final Rect outlineRect;
    @Nullable
    private final Paint shadowPaint;

    /**
     * Scratch point rewritten by clampArrow on every layout, in coordinates relative to the inset
     * body's left and top.
     */
    private final Point arrowPoint = new Point();
    /**
     * The inset divided by this ratio gives the arrow's half width. For inset 14: 14 / 1.4 = 10,
     * so the arrow base is 20 px wide and its tip sits 14 px out.
     */
    private final float arrowRatio;

    @Nullable
    private Bubble.ArrowSide arrowSide;

    @Nullable
    private Point anchorPoint;

    /**
     * Pixels between the bounds and the bubble body; the arrow tip grows into this margin.
     */
    private int inset = 0;

    private int arrowHalfWidth = 0;

    public TooltipBubbleDrawable(@NonNull final Bubble.BubbleConfig config) {
        outlineRect = new Rect();

        cornerRadius = config.cornerRadius;

        arrowRatio = (float) 1.4;

        bubbleRect = new RectF();

        if (config.shadow != null && config.shadow.getColorValue() != null) {
            shadowPaint = new Paint();

            if (config.shadow.getColorValue() != null) {
                // The fill colour is the shadow colour, so the body and its shadow share one
                // colour.
                shadowPaint.setColor(config.shadow.getColorValue());
            }

            shadowPaint.setStyle(Paint.Style.FILL);

            // The shadow layer is set on the fill paint itself, so drawing the path paints the
            // body and its blurred, offset shadow in one call.
            shadowPaint.setShadowLayer(
                    config.shadow.getBlurRadius(),
                    config.shadow.getOffsetX(),
                    config.shadow.getOffsetY(),
                    config.shadow.getColorValue());
        } else {
            shadowPaint = null;
        }

        bubblePath = new Path();
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        if (null != shadowPaint) {
            canvas.drawPath(bubblePath, shadowPaint);
        }
    }

    public void setArrow(final Bubble.ArrowSide side, final int inset, @Nullable Point anchor) {
        // Rebuilds only on a change. Anchors are compared by value, so passing an equal point
        // again does not relayout.
        if (side != arrowSide || inset != this.inset || !AndroidUtils.equal(anchorPoint, anchor)) {
            arrowSide = side;
            this.inset = inset;
            // Integer truncation: inset 15 gives (int) 10.71 = 10.
            arrowHalfWidth = (int) (inset / arrowRatio);
            if (null != anchor) {
                // A copy is kept, so later changes to the caller's Point do not move the arrow.
                anchorPoint = new Point(anchor);
            } else {
                anchorPoint = null;
            }

            // While the bounds are empty, layout waits for onBoundsChange, which runs layoutBubble
            // itself.
            if (!getBounds().isEmpty()) {
                layoutBubble(getBounds());
                invalidateSelf();
            }
        }
    }

    private void layoutBubble(@NonNull final Rect bounds) {
        final int left = bounds.left + inset;
        final int top = bounds.top + inset;
        final int right = bounds.right - inset;
        final int bottom = bounds.bottom - inset;

        // These are the inset edges moved inward by the corner radius, where the straight segments
        // begin; clampArrow uses them to keep the arrow base off the curved corners.
        final float rBottom = bottom - cornerRadius;
        final float rRight = right - cornerRadius;
        final float rTop = top + cornerRadius;
        final float rLeft = left + cornerRadius;

        if (null != anchorPoint && null != arrowSide) {
            buildPath(bounds, left, top, right, bottom, rBottom, rRight, rTop, rLeft, anchorPoint);
        } else {
            bubbleRect.set(left, top, right, bottom);

            bubblePath.reset();
            bubblePath.addRoundRect(bubbleRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    private void buildPath(@NonNull final Rect bounds, final int left, final int top, final int right, final int bottom, final float rBottom, final float rRight, final float rTop, final float rLeft, @NonNull final Point anchorPoint) {
        // clampArrow decides visibility from the anchor. clampPoint then keeps the point within
        // the numeric range left..right and top..bottom.
        final boolean arrowVisible = clampArrow(left, top, right, bottom, rBottom, rRight, rTop, rLeft,
                arrowPoint, anchorPoint, arrowSide, arrowHalfWidth);
        clampPoint(left, top, right, bottom, arrowPoint);

        bubblePath.reset();

        // The path runs clockwise from just after the top-left corner. Each corner is a quadTo
        // with the corner point as its control, and each arrow is three lines whose middle point
        // touches the outer bounds edge.
        bubblePath.moveTo(left + cornerRadius, top);

        // Side BOTTOM puts the arrow on the top edge, pointing up to bounds.top. Likewise LEFT
        // uses the right edge, TOP the bottom edge and RIGHT the left edge.
        if (arrowVisible && arrowSide == Bubble.ArrowSide.BOTTOM) {
            bubblePath.lineTo(left + arrowPoint.x - arrowHalfWidth, top);
            bubblePath.lineTo(left + arrowPoint.x, bounds.top);
            bubblePath.lineTo(left + arrowPoint.x + arrowHalfWidth, top);
        }

        bubblePath.lineTo(right - cornerRadius, top);
        bubblePath.quadTo(right, top, right, top + cornerRadius);

        if (arrowVisible && arrowSide == Bubble.ArrowSide.LEFT) {
            bubblePath.lineTo(right, top + arrowPoint.y - arrowHalfWidth);
            bubblePath.lineTo(bounds.right, top + arrowPoint.y);
            bubblePath.lineTo(right, top + arrowPoint.y + arrowHalfWidth);
        }

        bubblePath.lineTo(right, bottom - cornerRadius);
        bubblePath.quadTo(right, bottom, right - cornerRadius, bottom);

        if (arrowVisible && arrowSide == Bubble.ArrowSide.TOP) {
            bubblePath.lineTo(left + arrowPoint.x + arrowHalfWidth, bottom);
            bubblePath.lineTo(left + arrowPoint.x, bounds.bottom);
            bubblePath.lineTo(left + arrowPoint.x - arrowHalfWidth, bottom);
        }

        bubblePath.lineTo(left + cornerRadius, bottom);
        bubblePath.quadTo(left, bottom, left, bottom - cornerRadius);

        if (arrowVisible && arrowSide == Bubble.ArrowSide.RIGHT) {
            bubblePath.lineTo(left, top + arrowPoint.y + arrowHalfWidth);
            bubblePath.lineTo(bounds.left, top + arrowPoint.y);
            bubblePath.lineTo(left, top + arrowPoint.y - arrowHalfWidth);
        }

        bubblePath.lineTo(left, top + cornerRadius);
        bubblePath.quadTo(left, top, left + cornerRadius, top);
    }

    /**
     * Shows the arrow only if the anchor's coordinate along the chosen edge lies between that
     * edge's start and end. It then shifts the point so the arrow base stays between the corner
     * curves. Example: top 10, bottom 110, radius 8 (rTop 18, rBottom 102), half width 5, anchor y
     * 100. Since 10 + 100 + 5 = 115 > 102, y becomes 102 - 5 - 10 = 87, and the arrow is visible.
     * A null side takes the horizontal branch.
     */
    private static boolean clampArrow(final int left, final int top, final int right, final int bottom, final float rBottom, final float rRight, final float rTop, final float rLeft, @NonNull final Point arrowPoint, @NonNull final Point anchorPoint, @Nullable final Bubble.ArrowSide side, final int arrowHalfWidth) {
        boolean arrowVisible = false;
        arrowPoint.set(anchorPoint.x, anchorPoint.y);

        if (side == Bubble.ArrowSide.RIGHT || side == Bubble.ArrowSide.LEFT) {
            if (arrowPoint.y >= top && arrowPoint.y <= bottom) {
                if (top + arrowPoint.y + arrowHalfWidth > rBottom) {
                    arrowPoint.y = (int) (rBottom - arrowHalfWidth - top);
                } else if (top + arrowPoint.y - arrowHalfWidth < rTop) {
                    arrowPoint.y = (int) (rTop + arrowHalfWidth - top);
                }
                arrowVisible = true;
            }
        } else {
            if (arrowPoint.x >= left && arrowPoint.x <= right) {
                if (left + arrowPoint.x + arrowHalfWidth > rRight) {
                    arrowPoint.x = (int) (rRight - arrowHalfWidth - left);
                } else if (left + arrowPoint.x - arrowHalfWidth < rLeft) {
                    arrowPoint.x = (int) (rLeft + arrowHalfWidth - left);
                }
                arrowVisible = true;
            }
        }
        return arrowVisible;
    }

    /**
     * Clamps each axis on its own; it changes nothing when the point already lies in range.
     */
    private static void clampPoint(final int left, final int top, final int right, final int bottom, @NonNull final Point arrowPoint) {
        if (arrowPoint.y < top) {
            arrowPoint.y = top;
        } else if (arrowPoint.y > bottom) {
            arrowPoint.y = bottom;
        }

        if (arrowPoint.x < left) {
            arrowPoint.x = left;
        }

        if (arrowPoint.x > right) {
            arrowPoint.x = right;
        }
    }

    @Override
    protected void onBoundsChange(@NonNull final Rect bounds) {
        // The path is rebuilt on every bounds change, so draw and getOutline always match the
        // current size.
        super.onBoundsChange(bounds);
        layoutBubble(bounds);
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public int getAlpha() {
        // Without a shadow paint the reported alpha is 1, which getOutline treats as below opaque.
        return shadowPaint != null ? shadowPaint.getAlpha() : 1;
    }

    @Override
    public void setAlpha(final int alpha) {
        if (shadowPaint != null) {
            shadowPaint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void getOutline(@NonNull final Outline outline) {
        // The outline is the inset rounded body only; the arrow is not part of it.
        copyBounds(outlineRect);
        outlineRect.inset(inset, inset);

        outline.setRoundRect(outlineRect, getCornerRadius());

        // An outline alpha of 0 makes the system cast no elevation shadow, so that shadow appears
        // only at full opacity.
        if (getAlpha() < 255) {
            outline.setAlpha(0f);
        }
    }
}
