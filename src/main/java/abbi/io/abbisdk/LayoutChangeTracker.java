/*
 * Watches the activity's decor view for layout changes. When one passes its size test, it asks
 * CaptureViewsMapper to remap and the weakly held UiRefreshListener to refresh.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Observes {@link View.OnLayoutChangeListener} signals to detect when
 * the current View hierarchy has changed and will need to be remapped.
 */
public class LayoutChangeTracker implements View.OnLayoutChangeListener {

    private WeakReference<UiRefreshListener> trackerRef;
    @Nullable
    private Point lastSize;

    /**
     * The touch listener is registered weakly with the mapper, so the caller must keep it
     * referenced.
     */
    public LayoutChangeTracker(CaptureViewsMapper.MappedViewTouchListener listener, @Nullable UiRefreshListener uiTracker) {
        trackerRef = new WeakReference<>(uiTracker);
        CaptureViewsMapper.getInstance().addListener(listener);
    }

    public void attachLayoutListener(Activity activity) {
        // get initial screen size
        if (lastSize == null) {
            // Set only once, from the first attached activity; it is never updated afterward.
            lastSize = DisplayUtils.getScreenSize();
        }

        View contentView = DisplayUtils.getDecorView(activity);
        if (contentView != null) {
            // The initial mapping runs before the listener is added, so the first pass does not
            // wait for a layout change.
            CaptureViewsMapper.getInstance().refreshMappings();
            contentView.addOnLayoutChangeListener(this);
        }
    }

    public void detachLayoutListener(Activity activity) {
        View contentView = DisplayUtils.getDecorView(activity);
        if (contentView != null) {
            contentView.removeOnLayoutChangeListener(this);
        }
    }

    public void triggerUpdate() {
        CaptureViewsMapper.getInstance().scheduleRefresh();
        if(trackerRef.get() != null) {
            trackerRef.get().refreshUi();
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            int widthChange = (right - left) - (oldRight - oldLeft);
            int heightChange = (bottom - top) - (oldBottom - oldTop);

            // Fires when either dimension is unchanged or a change differs from the stored size.
            // For example, a 0×40 change always fires, while a change exactly equal to lastSize in
            // both axes does not.
            if (lastSize != null && (widthChange == 0 || heightChange == 0 || widthChange != lastSize.x || heightChange != lastSize.y)) {
                triggerUpdate();
            }
        } catch (Exception ex) {
            Logger.logError("error: %s", ex.getMessage());
        }
    }
}
