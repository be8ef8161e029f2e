/*
 * Draws a dimmed full-screen overlay with a transparent cut-out around a target view. Each draw
 * repaints an off-screen bitmap sized to the target's screen. It fills the bitmap with the overlay
 * color, lets SpotlightTarget clear its shape with a CLEAR-mode paint, and copies the bitmap to
 * the given canvas. updateSpotlight replaces the target with one built from a new rectangle and
 * invalidates; invalidateIfReady invalidates only while the activity and view are still alive.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.lang.ref.WeakReference;

public class SpotlightDrawable extends Drawable {
    private WeakReference<View> targetView;
    @Nullable
    private Canvas canvas;
    @Nullable
    private Bitmap bitmap;
    @Nullable
    private SpotlightTarget spotlight;
    @Nullable
    private PromotionStyle config;
    @NonNull
    private final Paint paint;

    public SpotlightDrawable(SpotlightTarget spot) {
        this.spotlight = spot;
        this.targetView = new WeakReference<>(spotlight.getView());
        this.paint = new Paint();
        this.paint.setColor(Color.TRANSPARENT);
        // CLEAR transfer mode erases the pixels under any shape drawn with it, which punches the
        // spotlight hole in the overlay, so the paint color has no effect.
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public SpotlightDrawable(@NonNull SpotlightTarget s, PromotionStyle c) {
        spotlight = s;
        targetView = new WeakReference<>(spotlight.getView());
        this.paint = new Paint();
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.config = c;
        // The style's getCtaColor and getCtaBackgroundColor values are handed to the target as
        // horizontal and vertical corner radii in dp.
        if (this.config != null) {
            s.setRadiusX(this.config.getCtaColor());
            s.setRadiusY(this.config.getCtaBackgroundColor());
        }
    }

    public void updateSpotlight(@Nullable RectF rect) {
        if (spotlight != null && spotlight.getActivity() != null) {
            if (rect != null && targetView.get() != null) {
                // The replacement target is built from the rect and starts with no custom radii,
                // so values set in the two-argument constructor are not carried over.
                spotlight = new SpotlightTarget(spotlight.getActivity(), targetView.get(), rect);
                invalidateSelf();
            }
        }
    }

    public void invalidateIfReady() {
        if (spotlight != null && spotlight.getActivity() != null && targetView.get() != null) {
            try {
                invalidateSelf();
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    @Override
    public void draw(@Nullable Canvas targetCanvas) {
        try {
            // The bitmap is created on the first draw, and it is recycled and recreated whenever
            // draw is called with a null canvas; its size follows the target's screen size at that
            // moment.
            if (this.bitmap == null || targetCanvas == null) {
                if (this.bitmap != null) {
                    this.bitmap.recycle();
                }
                if (this.spotlight != null) {
                    this.bitmap = Bitmap.createBitmap(this.spotlight.getScreenWidth(), this.spotlight.getScreenHeight(), Bitmap.Config.ARGB_8888);
                    this.canvas = new Canvas(bitmap);
                }
            }
            if (this.canvas != null) {
                // Cleared first so that the previous overlay and hole do not build up across
                // draws.
                this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int color = ThemeConfig.translucentBlack;
                // The overlay color is parsed from getAccessibilityHint, with alpha taken from
                // getGravity as a float; any parse error falls back to translucentBlack.
                if (this.config != null && this.config.getAccessibilityHint() != null) {
                    try {
                        color = DisplayUtils.withAlpha(Color.parseColor(this.config.getAccessibilityHint()), Float.parseFloat(this.config.getGravity()));
                    } catch (Exception e) {
                        color = ThemeConfig.translucentBlack;
                    }
                }
                this.canvas.drawColor(color);
                if (this.spotlight != null) {
                    // drawSpotlight refreshes the target's position before cutting the hole, so
                    // the hole follows a view that moves.
                    this.spotlight.drawSpotlight(this.canvas, this.paint);
                }
            }
            if (targetCanvas != null && this.bitmap != null) {
                // Drawn at the origin with no Paint, so the bitmap's top-left lines up with the
                // canvas's top-left.
                targetCanvas.drawBitmap(this.bitmap, 0, 0, null);
            }
        } catch (Exception e) {
            Logger.logError("Draw spotlight error: %s", e.getMessage());
        }
    }

    @Override
    public void setAlpha(int i) {
        // No alpha changes
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // No filter changes
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
