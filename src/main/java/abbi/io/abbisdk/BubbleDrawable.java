/*
 * Draws a speech-bubble shape: a rounded rectangle filled with a gradient shader or a solid
 * colour, optionally with a triangular arrow whose tip reaches toward an anchor point. The
 * constructor fixes the radius and fill paint from a bubble config. setArrow stores the arrow
 * side, size and anchor, and both it and onBoundsChange rebuild one shared Path that draw only
 * fills. The arrow size also serves as an inset kept free on every side of the bounds, so the tip
 * can reach into that margin while the body stays inside it. getOutline reports the inset rounded
 * rectangle without the arrow.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/* package */ class BubbleDrawable extends Drawable {
    /**
     * arrowRatio divides the size given to setArrow to get the half-width of the arrow base; the
     * undivided size becomes the inset.
     */
    private final float radius, arrowRatio;
    private final RectF contentRect;
    /**
     * Scratch point reused on every rebuild to hold the adjusted and clamped arrow position,
     * stored as offsets from the body's left and top.
     */
    private final Point arrowPoint = new Point();
    private final Rect outlineRect = new Rect();
    private final Path path;
    @Nullable
    private final Paint fillPaint, borderPaint;
    @Nullable
    private Point anchorPoint;
    @Nullable
    private Bubble.ArrowSide arrowSide;
    /**
     * inset holds the size last passed to setArrow and stays 0 until then, so without an arrow the
     * body fills the whole bounds.
     */
    private int inset = 0, arrowSize = 0;

    public BubbleDrawable(Bubble.BubbleConfig bubbleConfig) {
        radius = bubbleConfig.radius;

        final int fillColor = bubbleConfig.fillColor;
        arrowRatio = 1.4F;

        contentRect = new RectF();
        // A gradient wins over the fill colour. If createGradient returns null, the paint gets no
        // shader and keeps its default colour.
        PromotionStyle.Gradient gradient = bubbleConfig.gradient;
        if (gradient != null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            Shader shader = createGradient(bubbleConfig, gradient);
            if (shader != null) {
                fillPaint.setShader(shader);
            }
        }else if (fillColor != Color.TRANSPARENT) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(fillColor);
            fillPaint.setStyle(Paint.Style.FILL);
        } else {
            fillPaint = null;
        }

        borderPaint = null;

        path = new Path();
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        // All geometry is computed in buildPath, so draw only paints the ready path.
        if (null != fillPaint) {
            canvas.drawPath(path, fillPaint);
        }
        if (null != borderPaint) {
            canvas.drawPath(path, borderPaint);
        }
    }

    public void setArrow(Bubble.ArrowSide aSide, int aSize, @Nullable final Point aPt) {
        // Nothing is rebuilt when the values have not changed. aSize is compared with inset
        // because inset stores the last size. Anchors are compared by value.
        if (aSide != arrowSide || aSize != inset || !AndroidUtils.equal(anchorPoint, aPt)) {
            arrowSide = aSide;
            inset = aSize;
            // Example: aSize 14 gives inset 14 and arrowSize (int)(14 / 1.4) = 10.
            arrowSize = (int) (aSize / arrowRatio);
            if (null != aPt) {
                // The point is copied, so later changes to the caller's Point cannot move the
                // arrow without a rebuild.
                anchorPoint = new Point(aPt);
            }else {
                anchorPoint = null;
            }
            // Rebuild the path
            final Rect bounds = getBounds();
            // With empty bounds the path is not built yet. onBoundsChange builds it later from the
            // stored fields.
            if (!bounds.isEmpty()) {
                buildPath(bounds);
                invalidateSelf();
            }
        }
    }

    /**
     * Builds the bubble path
     */
    void buildPath(final Rect bounds) {
        // Example: bounds (0,0,200,100), inset 14 and radius 8 give a body of 14,14 to 186,86, x
        // anchors 22 and 178, and y anchors 22 and 78. The anchors mark where the corner curves
        // start.
        final int left = bounds.left + inset;
        final int top = bounds.top + inset;
        final int right = bounds.right - inset;
        final int bottom = bounds.bottom - inset;
        final float xRightAnchor = right - radius;
        final float xLeftAnchor = left + radius;
        final float yBottomAnchor = bottom - radius;
        final float yTopAnchor = top + radius;

        // The arrow needs both a side and an anchor. Otherwise a plain rounded rectangle is drawn
        // over the inset body, even when the inset is nonzero.
        if (null != anchorPoint && null != arrowSide) {  // an anchoring is specified
            buildArrowPath(bounds, left, top, right, bottom, xRightAnchor, xLeftAnchor, yBottomAnchor, yTopAnchor);
        }else {
            contentRect.set(left, top, right, bottom);
            path.reset();
            path.addRoundRect(contentRect, radius, radius, Path.Direction.CW);
        }
    }

    /**
     * The outline is traced clockwise from the top-left corner. Each corner is a quadratic curve
     * whose control point is the corner itself. When adjustArrowPoint accepts the anchor, three
     * lines are spliced into the edge opposite arrowSide: out to the matching bounds edge, across
     * the inset, and back. A rejected anchor still gets clamped, but no arrow is drawn.
     */
    private void buildArrowPath(Rect bounds, int left, int top, int right, int bottom, float xRightAnchor, float xLeftAnchor, float yBottomAnchor, float yTopAnchor) {
        // Adjust the anchor point if needed
        final boolean bumpArrowMode = null != anchorPoint && adjustArrowPoint(left, top, right, bottom, xRightAnchor, xLeftAnchor, yBottomAnchor, yTopAnchor, arrowPoint, anchorPoint, arrowSide, arrowSize);

        // Clamp the arrow point inside the content rect
        clampPoint(left, top, right, bottom, arrowPoint);

        // The path object is reused across rebuilds, so it must be cleared before the new contour
        // is traced.
        path.reset();

        /* Top left angle */
        path.moveTo(left + radius, top);

        /* Top side */
        if (bumpArrowMode && Bubble.ArrowSide.BOTTOM == arrowSide) {
            // A BOTTOM arrow sits on the top edge. Example: left 14, arrowPoint.x 154 and
            // arrowSize 10 give a base from x 158 to 178 and a tip at (168, bounds.top).
            path.lineTo(left + arrowPoint.x - arrowSize, top);
            // noinspection SuspiciousNameCombination
            path.lineTo(left + arrowPoint.x, bounds.top);
            // noinspection SuspiciousNameCombination
            path.lineTo(left + arrowPoint.x + arrowSize, top);
        }
        path.lineTo(right - radius, top);
        path.quadTo(right, top, right, top + radius);

        /* Right side */
        if (bumpArrowMode && Bubble.ArrowSide.LEFT == arrowSide) {
            // A LEFT arrow sits on the right edge, with its tip on bounds.right at the arrow
            // point's height.
            path.lineTo(right, top + arrowPoint.y - arrowSize);
            // noinspection SuspiciousNameCombination
            path.lineTo(bounds.right, top + arrowPoint.y);
            // noinspection SuspiciousNameCombination
            path.lineTo(right, top + arrowPoint.y + arrowSize);
        }
        path.lineTo(right, bottom - radius);
        path.quadTo(right, bottom, right - radius, bottom);

        /* Bottom side */
        if (bumpArrowMode && Bubble.ArrowSide.TOP == arrowSide) {
            // A TOP arrow sits on the bottom edge. It is traced right to left because the contour
            // runs clockwise.
            path.lineTo(left + arrowPoint.x + arrowSize, bottom);
            // noinspection SuspiciousNameCombination
            path.lineTo(left + arrowPoint.x, bounds.bottom);
            // noinspection SuspiciousNameCombination
            path.lineTo(left + arrowPoint.x - arrowSize, bottom);
        }
        path.lineTo(left + radius, bottom);
        path.quadTo(left, bottom, left, bottom - radius);

        /* Left side */
        if (bumpArrowMode && Bubble.ArrowSide.RIGHT == arrowSide) {
            // A RIGHT arrow sits on the left edge. It is traced bottom to top, with its tip on
            // bounds.left.
            path.lineTo(left, top + arrowPoint.y + arrowSize);
            // noinspection SuspiciousNameCombination
            path.lineTo(bounds.left, top + arrowPoint.y);
            // noinspection SuspiciousNameCombination
            path.lineTo(left, top + arrowPoint.y - arrowSize);
        }
        path.lineTo(left, top + radius);
        // The last curve ends at the point the contour started from, closing the outline.
        path.quadTo(left, top, left + radius, top);
    }

    /**
     * Adjusts the anchor point.
     *
     * @return true if the anchor point is valid
     */
    private static boolean adjustArrowPoint(int left, int top, int right, int bottom, float xRightAnchor, float xLeftAnchor, float yBottomAnchor, float yTopAnchor, Point ptArrow, Point ptAnchor, @Nullable Bubble.ArrowSide arrowSide, int arrowSize) {
        // The check starts from a copy of the anchor, so the stored anchor is never altered. The
        // point is then shifted so the arrow base stays off the rounded corners.
        ptArrow.set(ptAnchor.x, ptAnchor.y);
        boolean result = true;

        // LEFT and RIGHT arrows lie on vertical edges, so only y is checked. Any other side,
        // including null, checks x.
        if (Bubble.ArrowSide.RIGHT == arrowSide || Bubble.ArrowSide.LEFT == arrowSide) {
            // An anchor outside the body's vertical span returns false, and buildArrowPath then
            // draws no arrow.
            if (ptArrow.y < top || ptArrow.y > bottom) {
                result = false;
            }else {
                // Constrain the anchor point on the right side or on the left side
                if (top + ptArrow.y + arrowSize > yBottomAnchor) {
                    ptArrow.y = (int) (yBottomAnchor - arrowSize - top);
                }else if (top + ptArrow.y - arrowSize < yTopAnchor) {
                    ptArrow.y = (int) (yTopAnchor + arrowSize - top);
                }
            }
        }else {
            if (ptArrow.x < left || ptArrow.x > right || ptArrow.x < left || ptArrow.x > right) {
                result = false;
            }else {
                // Constrain the anchor point on the bottom side or on the top side
                if (left + ptArrow.x + arrowSize > xRightAnchor) {
                    ptArrow.x = (int) (xRightAnchor - arrowSize - left);
                }else if (left + ptArrow.x - arrowSize < xLeftAnchor) {
                    ptArrow.x = (int) (xLeftAnchor + arrowSize - left);
                }
            }
        }
        return result;
    }

    /**
     * Clamps the point inside the given rect
     */
    private static void clampPoint(int left, int top, int right, int bottom, Point pt) {
        // Each axis is held within the body edges passed in.
        if (pt.y < top) {
            pt.y = top;
        }else if (pt.y > bottom) {
            pt.y = bottom;
        }
        if (pt.x < left) {
            pt.x = left;
        }
        if (pt.x > right) {
            pt.x = right;
        }
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        // The path uses absolute coordinates, so it must be rebuilt whenever the drawable is
        // resized.
        buildPath(bounds);
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public int getAlpha() {
        // Without a fill paint the reported alpha is 1, not a full-range value.
        return fillPaint != null ? fillPaint.getAlpha() : 1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (null != fillPaint) {
            fillPaint.setAlpha(alpha);
        }
        if (null != borderPaint) {
            borderPaint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {

    }


    @Override
    public int getOpacity() {
        // Translucent, because the pixels outside the rounded path are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void getOutline(Outline outline) {
        // The outline is the inset body as a rounded rectangle with the bubble's radius; the arrow
        // is not included.
        copyBounds(outlineRect);
        outlineRect.inset(inset, inset);
        outline.setRoundRect(outlineRect, getRadius());
        // Any alpha below fully opaque sets the outline alpha to 0. With no fill paint getAlpha
        // returns 1, so this branch runs in that case too.
        if (getAlpha() < 255) {
            outline.setAlpha(0F);
        }
    }

    @Nullable
    private Shader createGradient(Bubble.BubbleConfig config, PromotionStyle.Gradient colors) {
        Shader textShader=null;
        try {
            //Linear Gradient
            if (colors.getType()!= null && colors.getColors() != null) {
                int[] gradientColors=colors.getColors();
                if (colors.getType().equals("linear")) {
                    // points[0..1] are the start and points[2..3] the end, worked out from the
                    // angle and the configured size. Passing null positions spaces the colours
                    // evenly.
                    int[] points = DisplayUtils.getRotationPadding(colors.getAngle(), config.width, config.height);
                    textShader = new LinearGradient(points[0], points[1],
                            points[2], points[3],
                            gradientColors, null,
                            Shader.TileMode.CLAMP);
                }//Radial Gradient
                else if (colors.getType().equals("radial") && colors.getPosition() != null) {
                    int[] points = DisplayUtils.getAnchorPoint(colors.getPosition(), config.width, config.height);
                    // The radius is the shorter side, or 1.5 times it when the position is not
                    // "center". Example: 300×200 gives 200 when centred and 300 otherwise.
                    int minimumLen= Math.min(config.width, config.height);
                    if(colors.getPosition() != null&&colors.getPosition().equals("center")) {
                        textShader = new RadialGradient(points[0], points[1], minimumLen, gradientColors, null, Shader.TileMode.CLAMP);
                    }else {
                        textShader = new RadialGradient(points[0], points[1], (int) (minimumLen*1.5), gradientColors, null, Shader.TileMode.CLAMP);
                    }
                }
            }
        }catch(Exception e){
            Logger.logError("failed to create gradient color " + e.getMessage());
        }
        return textShader;
    }
}
