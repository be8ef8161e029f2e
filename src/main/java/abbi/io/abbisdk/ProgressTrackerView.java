/*
 * Draws a horizontal bar that tracks progress through a series of steps. It has one cell per step,
 * a raised marker with a downward arrow and the step number over the current step, the total count
 * at the right end, and a dock button at the far right. bindData copies the snapshot into fields
 * and calls refreshLayout, which sizes the cells, decides whether they overflow, builds their
 * rectangles, and then either places the marker directly or animates it from the previous step.
 * onDraw only reads these fields and a set of shared Paint objects whose colours are reassigned
 * while drawing. toggleDocked insets the whole bar by dockOffset on both sides and lays it out
 * again.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that displays the progress of a multi step process on a horizontal bar.
 */
public class ProgressTrackerView extends View {

    /**
     * Used only by checkOverflow, as the least room each step needs for the whole series to fit on
     * screen.
     */
    private static final int STEP_SPACING = DisplayUtils.dpToPx(12);
    /**
     * Width of the current-step marker, and also of the current cell and the total-count cell
     * while overflowing.
     */
    private static final int STEP_WIDTH = DisplayUtils.dpToPx(34);

    private static final int CELL_HEIGHT = DisplayUtils.dpToPx(20);
    private static final int SEPARATOR_HEIGHT = DisplayUtils.dpToPx(10);
    private static final int ARROW_HEIGHT = DisplayUtils.dpToPx(7);
    /**
     * Depth of the curved tab drawn under the dock button when expanded; getEndY adds it to the
     * button's height.
     */
    private static final int CURVE_OFFSET = DisplayUtils.dpToPx(16);

    private static final int TEXT_SIZE = DisplayUtils.dpToPx(15);
    /**
     * Width kept free at the right end for the dock button; refreshLayout subtracts it before
     * dividing the bar into cells.
     */
    private static final int BUTTON_WIDTH = DisplayUtils.dpToPx(50);

    /**
     * Shared by every cell: drawBackground and setCellColor change its colour and shadow while
     * drawing, so its colour at any moment is whatever the last cell or background set.
     */
    @Nullable
    private Paint cellPaint;

    @Nullable
    private Paint currentStepPaint;

    /**
     * Fills the current step's cell; setCurrentStepColor colours it, except during an animation
     * that starts on a state-0 step.
     */
    @Nullable
    private Paint activeStepPaint;

    @Nullable
    private Paint separatorPaint;

    @Nullable
    private Paint labelPaint;

    @Nullable
    private Paint highlightPaint;

    @Nullable
    private Paint secondaryTextPaint;

    @Nullable
    private Paint markerPaint;

    /**
     * Set to 0 in initialize and never changed; every rectangle is measured down from it.
     */
    private int top;

    /**
     * Separators start 5dp below the top so they are shorter than the cell.
     */
    private float separatorTop;

    /**
     * Set by checkOverflow; when true the current cell is widened to STEP_WIDTH and the cells
     * scroll horizontally through cellStartX.
     */
    private boolean overflowing;

    private float cellWidth;

    /**
     * Rebuilt by layoutCells with one rectangle per step, indexed like steps; the draw methods
     * index into it by step.
     */
    private ArrayList<RectF> cellRects = new ArrayList<>();

    /**
     * Holds each step's state in step order; it stays empty when steps is null, which is why
     * readers check its size first.
     */
    private ArrayList<Integer> cellColors = new ArrayList<>();

    /**
     * Left edge of the marker; -1 after resetState until a layout places it.
     */
    private float currentStepX;

    /**
     * Left edge of the first cell; equal to dockOffset at rest and animated while overflowing.
     */
    private float cellStartX = 0;

    /**
     * Distance the laid-out cells end from the screen's right edge, fixed the first time it is
     * measured after resetState (-1 until then).
     */
    private float overflowAmount;

    /**
     * Step the marker was last placed on; -1 means nothing has been placed yet, so the next layout
     * skips the animation.
     */
    private int lastStep;

    /**
     * When true, drawCurrentStep leaves out the step number; refreshLayout clears it on every
     * layout.
     */
    private boolean hidden;

    private int currentStep;

    @Nullable
    private List<PromotionStep> steps;

    private int colorMode;

    /**
     * Number of cells; onDraw draws nothing while it is zero or less.
     */
    private int stepCount;

    private BitmapHolder closeIcon;

    private BitmapHolder expandedIcon;

    /**
     * 0 when expanded and 20dp when docked; the bar, the background and the button are all inset
     * by it from both screen edges.
     */
    private int dockOffset = 0;

    @NonNull
    private Boolean expanded = true;

    /**
     * While true, drawCells draws a rounded cap at the left end of the first cell.
     */
    @NonNull
    private Boolean showFirst = false;

    public ProgressTrackerView(Context context) {
        super(context);
        // The holders must exist before initialize, which hands them to the image loader to be
        // filled.
        closeIcon = new BitmapHolder();
        expandedIcon = new BitmapHolder();
        initialize();
    }

    private void initialize() {
        initPaints();

        ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.dockUp, closeIcon);
        ImageLoader.getInstance().loadIntoBitmapTarget(ImagePaths.dockDown, expandedIcon);

        top = 0;
        // Five dp below the top, so separators stay inside the cell.
        separatorTop = top + DisplayUtils.dpToPx(5);
        // Runs with dockOffset still 0, so the first cell starts at the screen's left edge.
        resetState();
    }

    public void toggleDocked() {
        if (dockOffset == 0) {
            dockOffset = DisplayUtils.dpToPx(20);
            expanded = false; // docking
            showFirst = true;
        } else {
            dockOffset = 0;
            expanded = true; // un-docking
            showFirst = false;
        }
        // The cells restart at the new inset edge, and refreshLayout divides the narrower width
        // among them again.
        cellStartX = dockOffset;
        refreshLayout();
        invalidate();
    }

    /**
     * Restores the sentinels, so the next refreshLayout places the marker without animating and
     * measures overflowAmount again.
     */
    public void resetState() {
        cellStartX = dockOffset;
        currentStepX = -1;
        overflowAmount = -1;
        lastStep = -1;
        overflowing = false;
    }

    /**
     * Max level becomes the step count, min level the current step, children the steps and depth
     * the colour mode. If a getter throws, the fields set before it stay updated and the layout is
     * not refreshed.
     */
    public void bindData(@NonNull ElementSnapshot snapshot) {
        try {
            this.stepCount = snapshot.getMaxLevel();
            this.currentStep = snapshot.getMinLevel();
            this.steps = snapshot.getChildren();
            this.colorMode = snapshot.getDepth();

            // Neither this call nor the non-animated branch of refreshLayout calls invalidate;
            // only the animation, toggleDocked and the toggles do.
            refreshLayout();
        } catch (Exception e) {
            Logger.logError("Could not update progress tracker data: " + e.getLocalizedMessage());
        }
    }

    private void refreshLayout() {
        try {
            hidden = false;
            // The arithmetic is all int, so the quotient is truncated before it is stored. With a
            // screen 1000 px wide, a 150 px button, no dock offset and 7 steps, 850 / 7 gives 121.
            // A stepCount of 0 throws ArithmeticException, which the catch below logs, leaving the
            // previous layout.
            cellWidth = (getScreenWidth() - BUTTON_WIDTH - (2 * dockOffset)) / stepCount;
            // checkOverflow reads the new cellWidth, and layoutCells reads the overflowing flag it
            // sets, so this order is required.
            checkOverflow();
            layoutCells();

            // The first layout after a reset takes the current step as the last one, so the marker
            // appears in place.
            if (lastStep == -1) {
                lastStep = currentStep;
            }

            // lastStep is updated as soon as the animation starts, not when it ends.
            if (lastStep != currentStep) {
                animateCurrentStep();
                lastStep = currentStep;
            } else {
                setCurrentStepColor(activeStepPaint);
                centerCurrentStep();    // Keeps the current step centered on its cell
            }
        } catch (Exception e) {
            Logger.logError("Could not update progress tracker view: " + e.getLocalizedMessage());
        }
    }

    /**
     * The marker is centred on its cell, except that step 0 with cells narrower than the marker is
     * pinned to x 0. For example, with a 20 px cell and a 90 px marker, centring would give 10 -
     * 45 = -35. An index outside cellRects throws, is logged, and leaves currentStepX as it was.
     */
    private void centerCurrentStep() {
        try {
            if (currentStep == 0 && cellWidth < STEP_WIDTH) {
                currentStepX = 0;
            } else {
                currentStepX = cellRects.get(currentStep).centerX() - STEP_WIDTH / 2;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * The cells overflow if the steps spaced STEP_SPACING apart plus one marker are wider than the
     * screen, or if a cell minus 2 px is narrower than the text of the total count. A failed
     * measurement counts as not overflowing.
     */
    private void checkOverflow() {
        overflowing = false;

        try {
            if (((stepCount - 1) * STEP_SPACING) + STEP_WIDTH > getScreenWidth()) {
                overflowing = true;
            } else if (cellWidth - 2 < ((labelPaint != null) ? labelPaint.measureText(Integer.toString(stepCount)) : 0)) {
                overflowing = true;
            }
        } catch (Exception e) {
            Logger.logError("Could not get progress tracker overlay data: " + e.getLocalizedMessage());
            overflowing = false;
        }
    }

    private int getScreenWidth() {
        try {
            return DisplayUtils.getScreenSize().x;
        } catch (Exception e) {
            Logger.logError("Could not get screen width: " + e.getLocalizedMessage());
            // Callers get 0 on failure and lay out against a zero-width screen.
            return 0;
        }
    }

    /**
     * Lays the cells out left to right from cellStartX. Each cell's right edge is capped at the
     * screen width, so cells past the edge collapse to zero width there.
     */
    private void layoutCells() {
        try {
            cellRects.clear();
            cellColors.clear();
            int screenWidth = getScreenWidth();
            float cellEndX;
            float currentX = cellStartX;
            for (int i = 0; i < stepCount; i++) {
                // While overflowing, the current cell gets the marker's width so the marker fits
                // it; the other cells keep cellWidth.
                if (overflowing && i == currentStep) {
                    cellEndX = currentX + STEP_WIDTH;
                } else {
                    cellEndX = currentX + cellWidth;
                }

                cellEndX = (cellEndX > screenWidth) ? screenWidth : cellEndX;

                // Between two shown steps the next cell starts 1 px later, leaving a thin gap
                // through which the background shows.
                if (isLinked(i)) {
                    currentX++;
                }

                RectF currentRect = new RectF(currentX, top, cellEndX, top + CELL_HEIGHT);
                cellRects.add(currentRect);

                // If steps is shorter than stepCount, get throws and the catch leaves both lists
                // partly filled.
                if (steps != null) {
                    cellColors.add(steps.get(i).getState());
                }

                currentX = cellEndX;
            }

            // overflowAmount is measured only while it still holds the -1 sentinel, so later
            // scrolling of cellStartX does not change it.
            if (overflowing && overflowAmount == -1) {
                overflowAmount = currentX - getScreenWidth();
            }
        } catch (Exception e) {
            Logger.logError("Could not update progress tracker cells data: " + e.getLocalizedMessage());
        }
    }

    /**
     * True when this step and the one before it are both shown; step 0 and a null steps list are
     * never linked.
     */
    private boolean isLinked(int position) {
        return position > 0 &&
                steps != null &&
                steps.get(position - 1).isShown() &&
                steps.get(position).isShown();
    }

    /**
     * Runs a 500 ms animation that slides the marker to the new cell's centre and, while
     * overflowing, also scrolls cellStartX. No target object is set, so the property names are
     * only keys read back through getAnimatedValue.
     */
    private void animateCurrentStep() {
        try {
            // The end point is the new cell's centre in the layout refreshLayout has just built.
            PropertyValuesHolder currentStepValues = PropertyValuesHolder.ofFloat("currentStepStartX", currentStepX, cellRects.get(currentStep).centerX() - STEP_WIDTH / 2);
            // Shifts the cells by one step's share of the overflow for each step moved, left when
            // moving forward and right when moving back. With stepCount 1, this divides by zero;
            // for floats that yields an infinite or NaN value, not an exception.
            PropertyValuesHolder cellValues = PropertyValuesHolder.ofFloat("cellStartX", cellStartX, cellStartX - (currentStep - lastStep) * overflowAmount / (stepCount - 1));
            final ValueAnimator valueAnimator = new ValueAnimator();

            // The cells scroll only while overflowing; otherwise only the marker moves.
            if (overflowing) {
                valueAnimator.setValues(currentStepValues, cellValues);
            } else {
                valueAnimator.setValues(currentStepValues);
            }

            valueAnimator.setDuration(500);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animator) {
                    if (overflowing) {
                        cellStartX = (float) animator.getAnimatedValue("cellStartX");
                        // Laying the cells out again on each frame keeps the rectangles in step
                        // with the animated cellStartX.
                        layoutCells();
                    }
                    currentStepX = (float) animator.getAnimatedValue("currentStepStartX");
                    invalidate();
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (activeStepPaint != null && cellPaint != null) {
                        // For a state-0 step, the current cell takes the plain cell colour for the
                        // length of the animation.
                        if (currentStep < cellColors.size() && cellColors.get(currentStep) == 0) {
                            activeStepPaint.setColor(cellPaint.getColor());
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Gives the current cell its proper colour again once the marker has arrived.
                    setCurrentStepColor(activeStepPaint);
                    invalidate();
                }
            });
            valueAnimator.start();
        } catch (Exception e) {
            Logger.logError("Could not init progress tracker animations: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // Later layers paint over earlier ones, so the marker is drawn last to sit on top of the
        // cells and labels.
        if (stepCount > 0) {
            drawBackground(canvas);
            drawCells(canvas);
            drawSeparators(canvas);
            drawTotalLabel(canvas);
            drawCurrentStep(canvas);
        }
    }

    /**
     * Fills the whole bar between the two insets. As a side effect it leaves cellPaint with the
     * base colour and a shadow, which drawCells changes again.
     */
    private void drawBackground(@NonNull Canvas canvas) {
        if (cellPaint == null) {
            return;
        }

        Paint paint = cellPaint;

        if (colorMode > 0) {
            paint.setColor(Color.parseColor(ThemeConfig.colorMauve));
        } else {
            paint.setColor(Color.parseColor(ThemeConfig.colorGreen));
        }

        applyShadow(paint, 1, 0, 0);

        RectF bgRect = new RectF(dockOffset, top, getScreenWidth() - dockOffset, top + CELL_HEIGHT);
        canvas.drawRect(bgRect, paint);
    }

    /**
     * Fills each cell with its state colour. Cells other than the current one get a marker when
     * their step asks for it: a yellow dot for type 3, a dark gray dot for type 4, and a navy
     * right-pointing triangle when automation is enabled. Any exception ends the pass for this
     * frame.
     */
    private void drawCells(@NonNull Canvas canvas) {
        try {
            if (highlightPaint != null) {
                highlightPaint.setColor(Color.parseColor(ThemeConfig.colorYellow));
            }
            if (secondaryTextPaint != null) {
                secondaryTextPaint.setColor(Color.DKGRAY);
            }

            int marginDp = 5;
            // The dot radius is 5dp, capped at the cell's width so that narrow cells still show
            // it.
            int markerRadius = DisplayUtils.dpToPx(marginDp);

            for (int i = 0; i < stepCount; i++) {
                Paint paint;
                // Without a state for this cell, cellPaint keeps the previous cell's colour.
                if (i < cellColors.size()) {
                    setCellColor(cellColors.get(i));
                }

                RectF cellRect = cellRects.get(i);
                if (i == currentStep) {
                    paint = activeStepPaint;
                } else {
                    paint = cellPaint;
                    if (paint != null) {
                        // Removes the shadow drawBackground put on the shared cellPaint, so that
                        // only the background casts it.
                        paint.clearShadowLayer();
                    }
                }

                if ( showFirst && i == 0 ) { // round the left end of the bar while docked
                    drawRoundCap(canvas, paint, cellRect.left);
                }

                canvas.drawRect(cellRect, paint);

                if (i != currentStep && steps != null && steps.get(i).isStepType3()) {
                    canvas.drawCircle(
                            cellRect.centerX(),
                            cellRect.centerY(),
                            markerRadius < cellRect.width() ? markerRadius : cellRect.width(),
                            highlightPaint
                    );
                }

                if (i != currentStep && steps != null && steps.get(i).isStepType4()) {
                    canvas.drawCircle(
                            cellRect.centerX(),
                            cellRect.centerY(),
                            markerRadius < cellRect.width() ? markerRadius : cellRect.width(),
                            secondaryTextPaint
                    );
                }

                if (i != currentStep && steps != null && steps.get(i).isAutomationEnabled()) {
                    Path path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    // The triangle's vertices are (cx - r/2, cy - r), (cx + r, cy) and (cx - r/2,
                    // cy + r), so it points right; r/2 is integer division.
                    path.moveTo(cellRect.centerX() - (markerRadius / 2), cellRect.centerY() - markerRadius);
                    path.lineTo(cellRect.centerX() + markerRadius, cellRect.centerY());
                    path.lineTo(cellRect.centerX() - (markerRadius / 2), cellRect.centerY() + markerRadius);
                    path.lineTo(cellRect.centerX() - (markerRadius / 2), cellRect.centerY() - markerRadius);
                    path.close();
                    canvas.drawPath(path, markerPaint);
                }
            }

            // After the loop cellPaint holds the last cell's colour, which the copy then takes in
            // a translucent form for the button.
            if (cellPaint != null) {
                Paint closeButtonPaint = new Paint(cellPaint); // make a copy
                closeButtonPaint.setColor(DisplayUtils.withAlpha(cellPaint.getColor(), 0.9f));

                drawRoundCap(canvas, closeButtonPaint, getScreenWidth() - dockOffset);
                drawCloseButton(canvas, closeButtonPaint);
            }
        } catch (Exception e) {
            Logger.logError("Draw progress tracker cells error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Draws a 50 px wide rounded rectangle centred on x. The radius of 90 exceeds its half-size,
     * so its ends come out fully round. A null paint draws nothing.
     */
    private void drawRoundCap(@NonNull Canvas canvas, @Nullable Paint paint, float x) {
        if (paint == null) {
            return;
        }
        RectF newRect = new RectF(x - 25f, top, x + 25f, top + CELL_HEIGHT);
        canvas.drawRoundRect(newRect, 90f, 90f, paint);
    }

    /**
     * Fills the button area at the right end. When expanded, it draws a 16dp icon 18dp in plus the
     * curved tab below; when docked, a 14dp icon 22dp in and higher up. An icon whose bitmap has
     * not loaded yet is simply skipped.
     */
    private void drawCloseButton(@NonNull Canvas canvas, @NonNull Paint paint) {
        try {
            RectF newRect = new RectF(getScreenWidth() - dockOffset - BUTTON_WIDTH, top, getScreenWidth() - dockOffset, top + CELL_HEIGHT);
            canvas.drawRect(newRect, paint);

            Bitmap buttonIcon = null;
            float left;
            RectF bounds;
            if (expanded) {
                left = getScreenWidth() - dockOffset - BUTTON_WIDTH + (DisplayUtils.dpToPx(18));
                // This local shadows the top field; both count from 0, and CELL_HEIGHT / 3 is
                // integer division.
                float top = (CELL_HEIGHT / 3);
                float iconSize = DisplayUtils.dpToPx(16);
                bounds = new RectF(left, top, left + iconSize, top + iconSize);

                drawDockedButton(canvas, getScreenWidth() - dockOffset - BUTTON_WIDTH, getScreenWidth() - dockOffset, paint);
                buttonIcon = expandedIcon.getBitmap();
            } else {
                left = getScreenWidth() - dockOffset - BUTTON_WIDTH + (DisplayUtils.dpToPx(22));
                float top = (CELL_HEIGHT / 5);
                float iconSize = DisplayUtils.dpToPx(14);
                bounds = new RectF(left, top, left + iconSize, top + iconSize);
                buttonIcon = closeIcon.getBitmap();
            }

            if (buttonIcon != null) {
                canvas.drawBitmap(buttonIcon, null, bounds, paint);
            }
        } catch (Exception e) {
            Logger.logError("Failed creating close circle. message: %s. ", e.getMessage());
        }
    }

    /**
     * Builds a closed shape that runs from the button's bottom-left corner along a cubic curve to
     * its bottom-right corner, with one control point CURVE_OFFSET below the button's middle, so a
     * rounded tab hangs under it. The shadow is applied to the paint that is passed in.
     */
    private void drawDockedButton(@NonNull Canvas canvas, float startX, float endX, @NonNull Paint paint) {
        try {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            float horizontalOrigin = top + CELL_HEIGHT;
            float control1X = startX;
            float control3X = startX + BUTTON_WIDTH / 2;

            float control1Y = horizontalOrigin;
            float control3Y = horizontalOrigin + CURVE_OFFSET;

            path.moveTo(control1X, horizontalOrigin);
            path.cubicTo(control1X, control1Y, control3X, control3Y, endX, control1Y);
            path.lineTo(startX, horizontalOrigin);
            path.close();
            applyShadow(paint, 2, 0, 2);
            canvas.drawPath(path, paint);
        } catch (Exception e) {
            Logger.logError("drawDockedButton failed " + e.getMessage());
        }
    }

    /**
     * Draws a short line at the left edge of each cell that needsSeparator picks, and a
     * full-height line at the right edge of the last cell.
     */
    private void drawSeparators(@NonNull Canvas canvas) {
        try {
            for (int i = 0; i < cellRects.size(); i++) {
                if (needsSeparator(i)) {
                    float x = cellRects.get(i).left;
                    canvas.drawLine(x, separatorTop, x, separatorTop + SEPARATOR_HEIGHT, separatorPaint);
                }

                if (i == cellRects.size() - 1) {
                    float x = cellRects.get(i).right;
                    canvas.drawLine(x, top, x, top + CELL_HEIGHT, separatorPaint);
                }
            }
        } catch (Exception e) {
            Logger.logError("Draw progress tracker separator error: " + e.getLocalizedMessage());
        }
    }

    /**
     * True only for cells after the first whose step and previous step are both not shown. Both
     * edges of the current cell are left out, since its left edge belongs to currentStep and its
     * right edge to currentStep + 1.
     */
    private boolean needsSeparator(int position) {
        try {
            return (position != 0 && position != currentStep && position != currentStep + 1 &&
                    steps != null &&
                    (!steps.get(position).isShown()) &&
                    (!steps.get(position - 1).isShown()));
        } catch (Exception e) {
            Logger.logError("Draw progress tracker separator error: " + e.getLocalizedMessage());
            return false;
        }
    }

    private void drawCurrentStep(@NonNull Canvas canvas) {
        // The colour is set again on every frame because drawOverflowCell may have changed this
        // paint earlier in the same pass.
        setCurrentStepColor(currentStepPaint);

        canvas.drawRect(currentStepX, top, currentStepX + STEP_WIDTH, top + CELL_HEIGHT, currentStepPaint);

        drawCurrentStepArrow(canvas, currentStepX, currentStepX + STEP_WIDTH);

        if (!hidden) {
            drawCurrentStepLabel(canvas);
        }
    }

    /**
     * The arrow is a triangle from the marker's bottom-left corner to a point ARROW_HEIGHT below
     * its middle and on to its bottom-right corner. The middle is measured as left + STEP_WIDTH /
     * 2, which matches the centre only when right - left equals STEP_WIDTH, as it does in
     * drawCurrentStep.
     */
    private void drawCurrentStepArrow(@NonNull Canvas canvas, float left, float right) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        float horizontalOrigin = top + CELL_HEIGHT;
        float control1X = left;
        float control2X = left + STEP_WIDTH / 2;
        float control3X = right;
        float control1Y = horizontalOrigin;
        float control2Y = horizontalOrigin + ARROW_HEIGHT;
        float control3Y = horizontalOrigin;
        path.moveTo(control1X, control1Y);
        path.lineTo(control2X, control2Y);
        path.lineTo(control3X, control3Y);
        path.lineTo(left, horizontalOrigin);
        path.close();

        if (currentStepPaint != null) {
            applyShadow(currentStepPaint, 2, 0, 2);
            canvas.drawPath(path, currentStepPaint);
        }
    }

    /**
     * The number shown is 1-based and is centred on the marker rather than on the cell, so it
     * moves with the animation. For a type-3 step it is drawn in yellow in the alternate palette
     * and in mint otherwise.
     */
    private void drawCurrentStepLabel(@NonNull Canvas canvas) {
        try {
            String stepNumber = Integer.toString(currentStep + 1);
            if (cellRects == null || currentStep >= cellRects.size()) {
                return;
            }

            RectF currentCellRect = cellRects.get(currentStep);
            float currentStepCenter = currentStepX + STEP_WIDTH / 2;
            int baseline = textBaseline(currentCellRect);
            if (steps != null && steps.get(currentStep).isStepType3() && highlightPaint != null) {
                if (colorMode > 0 && currentStep < cellColors.size()) {
                    highlightPaint.setColor(Color.parseColor(ThemeConfig.colorYellow));
                } else {
                    highlightPaint.setColor(Color.parseColor(ThemeConfig.colorMint));
                }
                canvas.drawText(stepNumber, currentStepCenter, baseline, highlightPaint);
            } else {
                canvas.drawText(stepNumber, currentStepCenter, baseline, labelPaint);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * While overflowing, the total is drawn in its own STEP_WIDTH cell at the screen's right edge;
     * otherwise it is centred in the last laid-out cell.
     */
    private void drawTotalLabel(@NonNull Canvas canvas) {
        String totalSteps = Integer.toString(stepCount);
        RectF lastCellRect;

        if (overflowing) {
            lastCellRect = drawOverflowCell(canvas);
        } else {
            lastCellRect = cellRects.get(cellRects.size() - 1);
        }

        canvas.drawText(totalSteps, lastCellRect.centerX(), textBaseline(lastCellRect), labelPaint);
    }

    /**
     * The local cellStartX shadows the field and is not the first cell's position. The paint is
     * left plum or mint, and drawCurrentStep resets it afterwards.
     */
    @NonNull
    private RectF drawOverflowCell(@NonNull Canvas canvas) {
        Paint paint = currentStepPaint;
        int screenWidth = getScreenWidth();
        float cellStartX = screenWidth - STEP_WIDTH;
        RectF lastCellRect = new RectF(cellStartX, top, screenWidth, top + CELL_HEIGHT);

        if (paint == null) {
            return lastCellRect;
        }

        if (colorMode > 0) {
            paint.setColor(Color.parseColor(ThemeConfig.colorPlum));
        } else {
            paint.setColor(Color.parseColor(ThemeConfig.colorMint));
        }

        canvas.drawRect(lastCellRect, paint);
        return lastCellRect;
    }

    /**
     * Centres text vertically by moving the baseline down by half of (ascent + descent). For
     * example, ascent -14 and descent 4 give -5, so the baseline sits 5 px below the centre.
     */
    private int textBaseline(@NonNull RectF rect) {
        return (int) ((rect.centerY() - ((labelPaint != null) ? ((labelPaint.descent() + labelPaint.ascent()) / 2) : 0)));
    }

    /**
     * Creates all eight Paint fields, so none of them is null after construction.
     */
    private void initPaints() {
        initCellPaint();
        initCurrentPaint();
        initActivePaint();
        initSeparatorPaint();
        initTextPaints();
    }

    private void initCellPaint() {
        cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setAntiAlias(true);
        cellPaint.setStrokeWidth(1);
    }

    private void initCurrentPaint() {
        currentStepPaint = new Paint();
        currentStepPaint.setStyle(Paint.Style.FILL);
        currentStepPaint.setAntiAlias(true);
        currentStepPaint.setStrokeWidth(1);
        currentStepPaint.setColor(Color.parseColor(ThemeConfig.colorMint));
        applyShadow(currentStepPaint, 5, 0, 0);
    }

    private void initActivePaint() {
        activeStepPaint = new Paint();
        activeStepPaint.setStyle(Paint.Style.FILL);
        activeStepPaint.setAntiAlias(true);
        activeStepPaint.setStrokeWidth(1);
        activeStepPaint.setColor(Color.parseColor(ThemeConfig.colorMint));
    }

    /**
     * Besides the shadow, it switches the whole view to a hardware layer using this paint. It runs
     * on every draw from several places.
     */
    private void applyShadow(@NonNull Paint paint, float radius, float dx, float dy) {
        paint.setShadowLayer(radius, dx, dy, Color.parseColor("#80000000"));
        setLayerType(LAYER_TYPE_HARDWARE, paint);
    }

    private void initSeparatorPaint() {
        separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor(ThemeConfig.colorWhite));
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(1);
    }

    private void initTextPaints() {
        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor(ThemeConfig.colorWhite));
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(TEXT_SIZE);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        highlightPaint = new Paint();
        highlightPaint.setColor(Color.parseColor(ThemeConfig.colorMint));
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setTextSize(TEXT_SIZE);
        highlightPaint.setTextAlign(Paint.Align.CENTER);

        secondaryTextPaint = new Paint();
        secondaryTextPaint.setColor(Color.parseColor(ThemeConfig.colorMint));
        secondaryTextPaint.setStyle(Paint.Style.FILL);
        secondaryTextPaint.setTextSize(TEXT_SIZE);
        secondaryTextPaint.setTextAlign(Paint.Align.CENTER);

        markerPaint = new Paint();
        markerPaint.setColor(Color.parseColor(ThemeConfig.colorNavy));
        markerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * In the alternate palette, states 0 to 3 each map to a colour, and any other state leaves
     * cellPaint as it was. The default palette paints every cell green.
     */
    private void setCellColor(int state) {
        if (cellPaint == null) {
            return;
        }

        if (colorMode > 0) {
            switch (state) {
                case 0:
                    cellPaint.setColor(Color.parseColor(ThemeConfig.colorMauve));
                    break;
                case 1:
                    cellPaint.setColor(Color.parseColor(ThemeConfig.colorRose));
                    break;
                case 2:
                case 3:
                    cellPaint.setColor(Color.parseColor(ThemeConfig.colorBubblegum));
                    break;
            }
        } else {
            cellPaint.setColor(Color.parseColor(ThemeConfig.colorGreen));
        }
    }

    /**
     * The alternate palette colours the current step by its state, with plum for 0. The default
     * palette colours it by type: yellow for type 3, dark gray for type 4 and mint otherwise. An
     * unknown state leaves the colour unchanged.
     */
    private void setCurrentStepColor(@Nullable Paint paint) {
        try {
            if (paint == null) {
                return;
            }

            if (colorMode > 0 && currentStep < cellColors.size()) {
                switch (cellColors.get(currentStep)) {
                    case 0:
                        paint.setColor(Color.parseColor(ThemeConfig.colorPlum));
                        break;
                    case 1:
                        paint.setColor(Color.parseColor(ThemeConfig.colorRose));
                        break;
                    case 2:
                    case 3:
                        paint.setColor(Color.parseColor(ThemeConfig.colorBubblegum));
                        break;
                }
            } else {
                if (steps == null || currentStep >= steps.size()) {
                    return;
                }

                if (steps.get(currentStep).isStepType3()) {
                    paint.setColor(Color.parseColor(ThemeConfig.colorYellow));
                }
                else if (steps.get(currentStep).isStepType4()) {
                    paint.setColor(Color.DKGRAY);
                }
                else {
                    paint.setColor(Color.parseColor(ThemeConfig.colorMint));
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public void toggleHidden() {
        hidden = !hidden;
        invalidate();
    }

    /**
     * Clears hidden, so the step number is drawn again on the next frame.
     */
    public void hide() {
        hidden = false;
        invalidate();
    }

    /**
     * These four getters give the dock button's bounds in view coordinates; when expanded, getEndY
     * includes the curved tab.
     */
    public int getStartX() {
        return getScreenWidth() - dockOffset - BUTTON_WIDTH;
    }

    public int getEndX() {
        return getScreenWidth() - dockOffset;
    }

    public int getStartY() {
        return top;
    }

    public int getEndY() {
        if ( expanded ) {
            return top + CELL_HEIGHT + CURVE_OFFSET;
        }
        return top + CELL_HEIGHT;
    }
}
