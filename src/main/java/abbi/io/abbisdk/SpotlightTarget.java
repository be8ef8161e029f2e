/*
 * Holds the screen geometry of a highlighted view and cuts its spotlight shape into a canvas. It
 * keeps weak references to the activity and the view and converts the view's screen position into
 * activity-view coordinates. From the view's size it derives whether the cut-out is a rounded
 * rectangle or an oval, plus the corner radius, the bounds and an oval offset. refresh re-reads
 * the live view's position and size before each drawSpotlight, and optional radiusX and radiusY,
 * set in dp, override the computed radius.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class SpotlightTarget {
    @NonNull
    private WeakReference<View> viewRef;
    private int x;
    private int y;
    private int width;
    private int height;
    private int screenWidth;
    private int screenHeight;
    /**
     * 8dp, used as the minimum corner radius.
     */
    private int padding;
    private int radius;
    private RectF bounds = new RectF();
    private boolean round;
    /**
     * Extra oval radius: half the diagonal of a square whose side is the larger bounds dimension.
     */
    private int offset;
    private Point center = new Point();
    private WeakReference<Activity> activityRef;
    /**
     * Stored in pixels; null means the computed radius is used.
     */
    @Nullable
    private Integer radiusX = null;
    @Nullable
    private Integer radiusY = null;

    public SpotlightTarget(@NonNull Activity a, View v, @NonNull RectF b) {
        this.activityRef = new WeakReference<>(a);
        this.viewRef = new WeakReference<>(v);

        Point adjusted;
        // With an action bar and no hardware menu key, only the status bar height is subtracted
        // from the rect's top; otherwise DisplayUtils maps the point into the activity view.
        if (JsonUtils.hasActionBar(a) && !ViewConfiguration.get(a.getApplicationContext()).hasPermanentMenuKey()) {
            adjusted = new Point((int) b.left, (int) b.top - DisplayUtils.getStatusBarHeight(a));
        } else {
            adjusted = DisplayUtils.getPointInActivityView((int) b.left, (int) b.top);
        }

        this.x = adjusted.x;
        this.y = adjusted.y;
        this.width = (int) b.width();
        this.height = (int) b.height();
        this.padding = DisplayUtils.dpToPx(8);

        // Screen size comes from the decor view when one exists and falls back to the display
        // size.
        View dv = DisplayUtils.getDecorView(a);
        if (dv != null) {
            ViewGroup decorView = (ViewGroup) dv;
            screenWidth = decorView.getWidth();
            screenHeight = decorView.getHeight();
        } else {
            Point point = DisplayUtils.getScreenSize();
            screenWidth = point.x;
            screenHeight = point.y;
        }

        // Order matters: computeOffset reads bounds, so computeRect must run before it.
        this.round = computeRound();
        this.center = new Point(this.x + this.width / 2, this.y + this.height / 2);
        this.radius = computeRadius();
        this.bounds = computeRect();
        this.offset = computeOffset();
    }

    public void refresh() {
        try {
            // Skips WebView targets and targets whose view or activity has been collected, leaving
            // the last geometry in place.
            if (viewRef.get() != null && !(viewRef.get() instanceof WebView) && activityRef.get() != null) {
                Activity a = activityRef.get();
                View v = viewRef.get();
                int[] bounds = ViewLocator.getLocationOnScreen(v);
                int w = v.getWidth();
                int h = v.getHeight();

                Point adjusted;
                // Only the action bar is checked here, not the menu key as in the rect
                // constructor.
                if (JsonUtils.hasActionBar(a)) {
                    adjusted = new Point(bounds[0], bounds[1] - DisplayUtils.getStatusBarHeight(a));
                } else {
                    adjusted = DisplayUtils.getPointInActivityView(bounds[0], bounds[1]);
                }

                this.width = w;
                this.height = h;
                this.x = adjusted.x;
                this.y = adjusted.y;
                this.padding = DisplayUtils.dpToPx(8);
                this.round = computeRound();
                this.center = new Point(this.x + this.width / 2, this.y + this.height / 2);
                this.radius = computeRadius();
                this.bounds = computeRect();
                this.offset = computeOffset();
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    public SpotlightTarget(@NonNull Activity a, @NonNull View v) {
        this.activityRef = new WeakReference<>(a);
        View dv = DisplayUtils.getDecorView(a);
        if (dv != null) {
            ViewGroup decorView = (ViewGroup) dv;
            screenWidth = decorView.getWidth();
            screenHeight = decorView.getHeight();
        } else {
            Point point = DisplayUtils.getScreenSize();
            screenWidth = point.x;
            screenHeight = point.y;
        }
        viewRef = new WeakReference<>(v);
        // Geometry comes entirely from refresh; for a WebView target x, y and size stay 0 and
        // bounds stays empty.
        refresh();
    }

    private int computeRadius() {
        // A twentieth of the shorter side, floored at padding: a 200x60 view gives max(3, 8dp), so
        // the padding wins, and only views whose short side exceeds 20 times the padding get a
        // larger radius.
        return Math.max(Math.min(this.width, this.height) / 20, this.padding);
    }

    private boolean computeRound() {
        int avg = (this.width + this.height) / 2;
        // Targets whose average side exceeds 40% of the shorter screen side are round. Targets
        // under 40dp, or nearly square ones with sides within 0.8 to 1.2 of each other, are not,
        // and the rest are. On a 1080-wide screen the threshold is 432, and a 200x60 view averages
        // 130 and is far from square, so it is round if 130px is at least 40dp.
        if (avg > (Math.min(this.screenHeight, this.screenWidth) / 10) * 4) {
            return true;
        } else if (avg < DisplayUtils.dpToPx(40)
                || ((this.width * 1.2 > this.height && this.height > this.width * 0.8)
                || this.height * 1.2 > this.width && this.width > this.height * 0.8)) {
            return false;
        } else {
            return true;
        }
    }

    private int computeOffset() {
        RectF bounds = this.bounds;
        int hw = (int) bounds.width() / 2;
        int hh = (int) bounds.height() / 2;
        double hypotenuse = Math.sqrt(2);
        // Equals max(hw, hh) times sqrt(2); bounds of 100x60 give hw 50, so offset is (int) 70.7 =
        // 70.
        return (int) (Math.max(hw, hh) * (hypotenuse / 2) * 2);
    }

    @NonNull
    private RectF computeRect() {
        return new RectF(this.x, this.y, this.x + this.width, this.y + this.height);
    }

    public void drawSpotlight(@NonNull Canvas canvas, @NonNull Paint paint) {
        refresh();
        // When round is set, a rounded rectangle around the view is cleared; otherwise an oval
        // centred on the view is cleared.
        if (isRound()) {
            int rx = this.radiusX != null ? this.radiusX : this.radius;
            int ry = this.radiusY != null ? this.radiusY : this.radius;

            // The rect grows by rx and ry on each side only when that stays inside the screen;
            // otherwise that axis keeps the view's own extent, and the result is then clamped to
            // the screen.
            boolean roomForFullCircleX = this.x - rx > 0 && this.x + rx + this.width < this.screenWidth;
            boolean roomForFullCircleY = this.y - ry > 0 && this.y + ry + this.height < this.screenHeight;
            int left  = roomForFullCircleX ? this.x - rx : this.x;
            int top   = roomForFullCircleY ? this.y - ry : this.y;
            int right = roomForFullCircleX ? this.x + this.width + rx : left + this.width;
            int bottom = roomForFullCircleY ? this.y + this.height + ry : top + this.height;

            if (left < 0) left = 0;
            if (top < 0) top = 0;
            if (right > this.screenWidth) right = this.screenWidth;
            if (bottom > this.screenHeight) bottom = this.screenHeight;

            canvas.drawRoundRect(new RectF(left, top, right, bottom), rx, ry, paint);
        } else {
            int cx = this.center.x;
            int cy = this.center.y;
            // Oval radii are the override, or half the computed radius, plus the offset; a 100x60
            // view with radius 16 gets 8 + 70 = 78 on both axes.
            int rx = (this.radiusX != null ? this.radiusX : this.radius / 2) + this.offset;
            int ry = (this.radiusY != null ? this.radiusY : this.radius / 2) + this.offset;
            canvas.drawOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), paint);
        }
    }

    public RectF getBounds() {
        return this.bounds;
    }

    @NonNull
    public Rect getBoundsRect() {
        Rect r = new Rect();
        this.bounds.round(r);
        return r;
    }

    private boolean isRound() {
        return this.round;
    }

    @Nullable
    public View getView() {
        return this.viewRef.get();
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getY() {
        return this.y;
    }

    public int getX() {
        return this.x;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * Only x is stored; center, bounds and the shape values are recalculated on the next setY or
     * refresh, so setX has to be called before setY.
     */
    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
        this.round = computeRound();
        this.center = new Point(this.x + this.width / 2, this.y + this.height / 2);
        this.radius = computeRadius();
        this.bounds = computeRect();
        this.offset = computeOffset();
    }

    @Nullable
    public Activity getActivity() {
        if (this.activityRef != null) {
            return this.activityRef.get();
        }
        return null;
    }

    public int getRadius() {
        return this.radius;
    }

    public int getOffset() {
        return this.offset;
    }

    public void setRadiusX(@Nullable Integer radiusX) {
        // Values are taken in dp and converted to pixels; null restores the computed radius.
        this.radiusX = radiusX != null ? DisplayUtils.dpToPx(radiusX) : null;
    }

    public void setRadiusY(@Nullable Integer radiusY) {
        this.radiusY = radiusY != null ? DisplayUtils.dpToPx(radiusY) : null;
    }
}
