/*
 * Draws the flow chart around step cards in a RecyclerView: spacing around each item, orange
 * connector lines between cells, an optional revision header above the first row, and a
 * translucent layer while any step is selected. onDraw walks the attached children, reads a Tag
 * from each FlowConnectorView and a CampaignItem from each StepView, and turns their labels and
 * direction strings into lines through drawConnector and the stub helpers. Every line is built
 * from gap and stemOffset, the same spacing getItemOffsets applies, so lines meet at cell edges.
 * Text layouts are built in the constructor or setHintText and only drawn in onDraw.
 */
package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

public class StepDecoration extends RecyclerView.ItemDecoration {

    /**
     * Orange one-dp stroke shared by every connector line and stub.
     */
    private Paint linePaint;
    /**
     * Half-transparent light fill painted over the canvas when a step is selected.
     */
    private Paint overlayPaint;
    /**
     * Set once from the constructor argument; onDraw draws the header only when this is true.
     */
    private boolean hasRevision;
    /**
     * Replaced by setHintText, so a later call there overrides the default hint built in
     * buildLayouts.
     */
    @Nullable
    private StaticLayout tapHintLayout;
    @Nullable
    private StaticLayout revisionLabelLayout;
    @Nullable
    private StaticLayout revisionLayout;
    @Nullable
    private StaticLayout yesLayout;

    /**
     * Item spacing in pixels (16dp). Items get gap/2 on each side and gap below, so neighbours sit
     * one gap apart horizontally and vertically.
     */
    private int gap;
    /**
     * Height, from a cell's top, at which horizontal lines enter a cell from the left.
     */
    private int stemOffset;
    /**
     * Distance above the first-row step at which the header's reference y is placed.
     */
    private int labelOffset;

    /**
     * A null revision leaves every text layout null, so drawHeader would draw nothing even if
     * called.
     */
    public StepDecoration(String revision) {
        gap = DisplayUtils.dpToPx(16);
        labelOffset = DisplayUtils.dpToPx(72);
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#ff9634"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(1));
        overlayPaint = new Paint();
        overlayPaint.setColor(Color.parseColor("#fafafa"));
        overlayPaint.setAlpha(127);
        overlayPaint.setStyle(Paint.Style.FILL);
        stemOffset = DisplayUtils.dpToPx(28);
        hasRevision = revision != null;
        if (hasRevision) {
            buildLayouts(revision);
        }
    }

    /**
     * Null clears the hint. Otherwise the layout width is the measured text width, so the hint
     * stays on one line.
     */
    public void setHintText(@Nullable String hint){
        if (hint == null) {
            tapHintLayout = null;
            return;
        }
        String label = hint;
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtils.dpToPx(14));
        textPaint.setColor(Color.parseColor("#01b768"));
        int textWidth = (int) (textPaint.measureText(label));
        tapHintLayout = new StaticLayout(label, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
    }

    /**
     * Builds four single-line layouts: the hint, the label, the revision value and the YES branch
     * text. Each layout is exactly as wide as its measured text.
     */
    private void buildLayouts(String revision) {
        String label = "Tap a step to edit the Walk-Thru";
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtils.dpToPx(14));
        textPaint.setColor(Color.parseColor("#01b768"));
        int textWidth = (int) (textPaint.measureText(label));
        tapHintLayout = new StaticLayout(label, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
        label = "REVISION ID:";
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtils.dpToPx(11));
        textPaint.setColor(Color.parseColor("#466482"));
        textWidth = (int) (textPaint.measureText(label));
        revisionLabelLayout = new StaticLayout(label, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
        label = revision;
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtils.dpToPx(15));
        textPaint.setColor(Color.parseColor("#202225"));
        textWidth = (int) (textPaint.measureText(label));
        revisionLayout = new StaticLayout(label, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
        label = "YES";
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DisplayUtils.dpToPx(10));
        textPaint.setColor(Color.parseColor("#ff9634"));
        textWidth = (int) (textPaint.measureText(label));
        yesLayout = new StaticLayout(label, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
    }

    /**
     * With 16dp gap this gives 8dp left, 8dp right and 16dp bottom. Two side-by-side items end up
     * 16dp apart, which is why connectors reach one gap left of a view.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = gap;
        outRect.left = gap / 2;
        outRect.right = outRect.left;
    }

    /**
     * y is the top of the header band. The hint is centred at y+48dp. The label starts at the
     * hint's left edge at y+10dp, and the value follows the label at y+8dp.
     */
    private void drawHeader(Canvas c, int width, int y) {
        int imageWidth = 0;
        int left = 0;
        int textY;
        int x;
        if (tapHintLayout != null) {
            imageWidth = (int) (tapHintLayout.getPaint().measureText(tapHintLayout.getText().toString()));
            // For example, with a 1080px parent and a 400px hint, left is 340. Left is clamped to
            // 0 when the hint is wider than the parent.
            left = (width - imageWidth) / 2;
            if (left < 0) {
                left = 0;
            }
            x = left;
            textY = y + DisplayUtils.dpToPx(48);
            c.save();
            c.translate(x, textY);
            tapHintLayout.draw(c);
            c.restore();
        }
        if (revisionLabelLayout != null) {
            // imageWidth is overwritten with the label's width here, so the value's x below is
            // measured from the label, not the hint.
            imageWidth = (int) (revisionLabelLayout.getPaint().measureText(revisionLabelLayout.getText().toString()));
            textY = y + DisplayUtils.dpToPx(10);
            x = left;
            c.save();
            c.translate(x, textY);
            revisionLabelLayout.draw(c);
            c.restore();
        }
        if (revisionLayout != null) {
            // revision value sits right of the "REVISION ID:" label
            left = left + imageWidth + DisplayUtils.dpToPx(20);
            textY = y + DisplayUtils.dpToPx(8);
            x = left;
            c.save();
            c.translate(x, textY);
            revisionLayout.draw(c);
            c.restore();
        }
    }

    /**
     * Draws a line entering from one gap left of the view at stemOffset height. It turns down
     * through a small quarter arc at the horizontal centre and ends 16dp above the bottom, where
     * YES is drawn 8dp left of centre.
     */
    private void drawYesBranch(View view, Canvas c) {
        Path path = new Path();
        path.moveTo(view.getX() - gap, view.getY() + stemOffset);
        path.lineTo(view.getX() + (view.getWidth() >> 1) - (gap >> 1), view.getY() + stemOffset);
        RectF rect = new RectF(view.getX() + (view.getWidth() >> 1) - (gap >> 1), view.getY() + stemOffset, view.getX() + (view.getWidth() >> 1), view.getY() + stemOffset + (gap >> 1));
        // With forceMoveTo false, arcTo first joins the current point to the arc start, then
        // sweeps from the top of the half-gap oval to its right side, so the line bends downward.
        path.arcTo(rect, -90, 90);
        path.lineTo(view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight() - DisplayUtils.dpToPx(16));
        c.drawPath(path, linePaint);
        final float textY = view.getY() + view.getHeight() - DisplayUtils.dpToPx(16);
        final float textX = view.getX() + (view.getWidth() >> 1) - DisplayUtils.dpToPx(8);
        c.save();
        c.translate(textX, textY);
        if (yesLayout != null) {
            yesLayout.draw(c);
        }
        c.restore();
    }

    /**
     * Goes up one gap from the view's top centre, which is the bottom offset of the row above.
     */
    private void drawTopStub(View view, Canvas canvas) {
        Point start = new Point((int) (view.getX() + (view.getWidth() / 2)), (int) view.getY());
        Point end = new Point(start.x, start.y - gap);
        canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
    }

    /**
     * Goes left one gap from stemOffset height, across the spacing to the neighbouring cell.
     */
    private void drawLeftStub(View view, Canvas canvas) {
        Point start = new Point((int) view.getX(), (int) (view.getY() + stemOffset));
        Point end = new Point(start.x - gap, start.y);
        canvas.drawLine(start.x, start.y, end.x, end.y, linePaint);
    }

    /**
     * Switching on a String throws NullPointerException for null, so both callers test the
     * direction first. Unknown strings draw nothing.
     */
    private void drawConnector(View view, String direction, Canvas c) {
        Path path;
        RectF rect;
        switch (direction) {
            // Runs along the middle of the gap strip below the view, from one gap left of it to
            // its right edge.
            case "horizontal":
                c.drawLine(view.getX() - gap, view.getY() + view.getHeight() + (gap >> 1), view.getX() + view.getWidth(), view.getY() + view.getHeight() + (gap >> 1), linePaint);
                break;
            // Drops from the bottom centre, curves through a quarter arc, then runs left along the
            // gap's midline to one gap left of the view.
            case "right":
                rect = new RectF(view.getX() + (view.getWidth() >> 1) - (gap >> 1), view.getY() + view.getHeight(), view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight() + (gap >> 1));
                path = new Path();
                path.moveTo(view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight());
                path.arcTo(rect, 0, 90);
                path.lineTo(view.getX() - gap, view.getY() + view.getHeight() + (gap >> 1));
                c.drawPath(path, linePaint);
                break;
            // Runs from the right edge along the midline, then curves down to the centre at one
            // full gap below the bottom, the top of the next row's cell.
            case "left":
                rect = new RectF(view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight() + (gap >> 1), view.getX() + (view.getWidth() >> 1) + (gap >> 1), view.getY() + view.getHeight() + (gap >> 1) + gap);
                path = new Path();
                path.moveTo(view.getX() + view.getWidth(), view.getY() + view.getHeight() + (gap >> 1));
                path.lineTo(view.getX() + (view.getWidth() >> 1) + (gap >> 1), view.getY() + view.getHeight() + (gap >> 1));
                path.arcTo(rect, -90, -90);
                c.drawPath(path, linePaint);
                break;
            // Combined directions, such as those ConnectorDirection produces, draw both parts on
            // the same view.
            case "left_horizontal":
                drawConnector(view, "left", c);
                drawConnector(view, "horizontal", c);
                break;
            case "right_horizontal":
                drawConnector(view, "right", c);
                drawConnector(view, "horizontal", c);
                break;
        }
    }

    /**
     * Only children currently attached to the RecyclerView are visited, so lines and the header
     * exist only for on-screen cells.
     */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        int childCount = parent.getChildCount();
        boolean hasTappedStep = false;
        for (int index = 0; index < childCount; index++) {
            View view = parent.getChildAt(index);
            // The tag label picks the stem shape, and the tag direction adds an optional connector
            // below. A label outside the three cases draws no stem, but its direction is still
            // drawn.
            if (view instanceof FlowConnectorView) {
                FlowConnectorView connector = (FlowConnectorView) view;
                Tag tag = connector.getCurrentObject();
                if (tag != null) {
                    switch (tag.getLabel()) {
                        case "horizontal":
                            canvas.drawLine(view.getX(), view.getY() + stemOffset, view.getX() + view.getWidth(), view.getY() + stemOffset, linePaint);
                            drawLeftStub(view, canvas);
                            break;
                        case "vertical":
                            canvas.drawLine(view.getX() + (view.getWidth() >> 1), view.getY(), view.getX() + (view.getWidth() >> 1), view.getY() + view.getHeight(), linePaint);
                            drawTopStub(view, canvas);
                            break;
                        case "horizontal_vertical":
                            drawYesBranch(view, canvas);
                            drawLeftStub(view, canvas);
                            break;
                    }
                    if (tag.getDirection() != null) {
                        drawConnector(view, tag.getDirection(), canvas);
                    }
                }
            } else if (view instanceof StepView) {
                StepView stepView = (StepView) view;
                CampaignItem item = stepView.getCurrentObject();
                if (item != null) {
                    if (item.getDirection() != null) {
                        drawConnector(view, item.getDirection(), canvas);
                    }
                    // Row 1 is the first row, so the header is placed labelOffset (72dp) above its
                    // top, with the hint at 24dp above the step.
                    if (item.getPosition() != null
                            && item.getPosition().y == 1
                            && hasRevision){
                        drawHeader(canvas, parent.getWidth(), (int) stepView.getY() - labelOffset);
                    }
                    if (item.isSelected()) {
                        hasTappedStep = true;
                    }
                    // Steps below the first row get a stub up to the row above.
                    if (item.getPosition().y != 1) {
                        drawTopStub(view, canvas);
                    }
                }
            }
        }
        // Drawn after the loop so it covers every line and header drawn here. The item views
        // themselves are drawn after onDraw returns.
        if (hasTappedStep) {
            // dim the whole list while a step is selected
            Rect background = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawRect(background, overlayPaint);
        }
    }
}
