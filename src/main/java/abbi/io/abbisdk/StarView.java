/*
 * A custom view draws a five-pointed star outline in a given color, filled or not depending on
 * setIsFilled. The paint and the star path are built lazily on the first onDraw from the view's
 * size at that time.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.view.View;

public class StarView extends View {
    private boolean filled = false;
    private int color;
    @Nullable
    private Paint paint;
    @Nullable
    private Path path;

    public StarView(Context context, int color) {
        super(context);
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built once, so a later size change keeps the first path; filled is read here only for
        // the first draw, and setIsFilled updates the style after that.
        if (paint == null) {
            paint = new Paint();
            paint.setColor(color);
            paint.setStrokeWidth(DisplayUtils.dpToPx(2));
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            // Five-pointed star scaled to the view size
            path = new Path();
            path.reset();
            float w = getWidth();
            float h = getHeight();
            // Ten vertices alternate between outer tips and inner corners, running clockwise from
            // the top centre.
            path.moveTo(w * 0.5f, 0f);
            path.lineTo(w * 0.652f, h * 0.314f);
            path.lineTo(w, h * 0.3625f);
            path.lineTo(w * 0.75f, h * 0.639f);
            path.lineTo(w * 0.81f, h);
            path.lineTo(w * 0.5f, h * 0.829f);
            path.lineTo(w * (0.2f), h);
            path.lineTo(w * 0.268f, h * 0.639f);
            path.lineTo(0, h * 0.3625f);
            path.lineTo(w * 0.347f, h * 0.314f);
            path.lineTo(w * 0.5f, 0f);
            path.close();
        }
        if (paint != null && path != null) {
            canvas.drawPath(path, paint);
        }
        super.onDraw(canvas);
    }

    public void setIsFilled(boolean filled) {
        this.filled = filled;
        if (paint != null) {
            paint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        }
        // Invalidates even before the paint exists, so the first draw picks up the new state.
        invalidate();
    }
}
