package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws a coloured border around a rectangle given in the parent's coordinates. Used by
 * PreciseCaptureView to mark the view the precise capture currently points at.
 */
public class BorderRectView extends View {

    @NonNull
    private final Paint paint = new Paint();
    @Nullable
    private RectF rect;

    public BorderRectView(@NonNull Context context, int borderWidth) {
        super(context);
        // Fills the parent, so the rectangle is drawn in the parent's coordinates.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the rectangle's edge, so half its width falls outside the
        // rectangle.
        paint.setStrokeWidth(borderWidth);
    }

    public void setBorderColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setRect(@Nullable RectF rect) {
        // A copy is kept, so a later change to the caller's rectangle does not move the border.
        this.rect = rect != null ? new RectF(rect) : null;
        invalidate();
    }

    @Nullable
    public RectF getRect() {
        // This is the kept copy itself; a change made through it shows at the next redraw.
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no rectangle nothing is drawn.
        if (rect != null) {
            canvas.drawRect(rect, paint);
        }
    }
}
