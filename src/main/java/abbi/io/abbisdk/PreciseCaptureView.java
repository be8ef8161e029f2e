/*
 * Covers the whole parent with a clickable layer for picking a view of the current activity by a
 * point on screen. Dragging the handle, or tapping anywhere, produces a point that is resolved to
 * a view on a worker and handed to a StepNavigator held in overlay. The navigator calls back
 * onNavigate, which creates or updates a BorderRectView highlight on the main looper and forwards
 * the step index and canContinue to the CaptureStateListener; onNavigationEnd removes the
 * highlight. highlightView is only written inside main-looper runnables, but it is also read on
 * the calling thread to decide whether to post.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class PreciseCaptureView extends RelativeLayout implements StepNavigator.NavigationListener, DraggableCaptureHandle.PositionListener, View.OnTouchListener {

    private StepNavigator overlay;
    private DraggableCaptureHandle handle;
    private CaptureStateListener listener;

    /**
     * On a drag end, onPositionChanged sends level 0 and whether the found view has a View parent.
     * onNavigate sends the navigator's step index and canContinue.
     */
    public interface CaptureStateListener {
        void onCaptureStateChanged(int level, boolean canDeeper);
    }

    @Nullable
    private BorderRectView highlightView;

    private WorkerThread2 worker;

    public PreciseCaptureView(@NonNull Context context, @NonNull CaptureStateListener listener) {
        super(context);

        setClickable(true);
        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        handle = new DraggableCaptureHandle(context, this);
        overlay = new StepNavigator(this);

        addView(handle);

        setOnTouchListener(this);

        this.listener = listener;
        this.worker = new WorkerThread2("PreciseCapture", true);
    }

    /**
     * Centers the handle using the current sizes, so it needs a completed layout. The highlight is
     * cleared before the navigator is reset.
     */
    public void showOverlay() {
        handle.setX((getWidth() - handle.getWidth())/2.0f);
        handle.setY((getHeight() - handle.getHeight())/2.0f);
        onNavigationEnd();
        overlay.reset();
    }

    @Override
    public void onPositionChanged(final int x, final int y, final boolean END) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                Activity kid = SdkManager.getInstance().getCurrentActivity();

                if (kid == null) return;

                View rootView = DisplayUtils.getActivityRootView(kid);
                View view = null;
                if (rootView != null) {
                    WeakReference<ViewGroup> reference = new WeakReference<>((ViewGroup) rootView);
                    view = ViewFinder2.findViewAt(reference, x, y);
                }

                if (view != null) {
                    if (END) {
                        boolean hasParentView = view.getParent() != null && view.getParent() instanceof View;
                        listener.onCaptureStateChanged(0, hasParentView);
                    }
                    overlay.beginTouch(new WeakReference<>(view), x, y, END);
                }
            }
        });
    }

    /**
     * Only ACTION_DOWN is handled: the handle jumps under the finger and the point is reported as
     * a finished drag, so a single tap selects a view. Returning true consumes every event.
     */
    @Override
    public boolean onTouch(View v, @NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            handle.centerOn(x, y);
            onPositionChanged(x, y, true);
        }
        return true;
    }

    @Nullable
    public StepNavigator getResult() {
        // Returns null when there is no navigator or when captureStep() is false.
        return overlay != null && overlay.captureStep() ? overlay : null;
    }

    @Override
    public void onNavigationEnd() {
        if (highlightView != null && highlightView.getParent() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (highlightView != null && highlightView.getParent() != null) {
                            ((ViewGroup) highlightView.getParent()).removeView(highlightView);
                            highlightView = null;
                        }
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onNavigate(@NonNull WeakReference<View> reference, @Nullable final RectF bounds, boolean active) {
        // Rectangle can be highlighted if it's bounds is non-null or actual view
        // is non-null.
        if (reference.get() == null && bounds == null) {
            return;
        }

        // The live view's window location is preferred, so the highlight follows where the view is
        // now; bounds is used only when the reference has been cleared.
        final RectF rect;
        if (reference.get() != null) {
            int[] position = ViewLocator.getLocationInWindow(reference.get());
            int x = position[0];
            int y = position[1];
            rect = new RectF(x, y, x + reference.get().getWidth(), y + reference.get().getHeight());
        } else {
            rect = bounds;
        }

        // The inactive color inserts the alpha 7D after the '#'. If the theme color has the form
        // "#RRGGBB", it becomes "#7DRRGGBB", the same color at 125 of 255 opacity.
        final int color = Color.parseColor(active ? ThemeConfig.colorRedAlert : ThemeConfig.colorRedAlert.replace("#", "#7D"));

        boolean shouldChangeBorderRect = false;
        // Change the border rect only if there is none yet, its rect was changed,
        // or its color should be different
        if (highlightView == null) {
            shouldChangeBorderRect = true;
        } else if (highlightView.getRect() != null && rect != null && !highlightView.getRect().equals(rect)) {
            shouldChangeBorderRect = true;
        } else if (color != highlightView.getColor()) {
            shouldChangeBorderRect = true;
        }

        if (shouldChangeBorderRect) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (highlightView == null) {
                            highlightView = new BorderRectView(getContext(), 10);
                        }
                        // With a null rect, a new highlight is created but not attached.
                        if (rect != null) {
                            highlightView.setBorderColor(color);
                            highlightView.setRect(rect);
                            if (highlightView.getParent() == null) {
                                addView(highlightView);
                            }
                        }
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                }
            });
        }
        // The listener is called on every onNavigate, even when the highlight is left unchanged.
        listener.onCaptureStateChanged(overlay.getStepIndex(), overlay.canContinue());
    }

    /**
     * This only advances the navigator with next() and does not change visibility.
     */
    public void showOverlayAgain() {
        overlay.next();
    }

    public void hideOverlay() {
        // This only steps the navigator back with previous() and does not change visibility.
        overlay.previous();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // This also runs when an ancestor's visibility changes, so hiding any container above this
        // view clears the highlight.
        super.onVisibilityChanged(changedView, visibility);

        if (visibility != View.VISIBLE) {
            onNavigationEnd();
        }
    }

    /**
     * Moves the handle back to the middle of the view, as showOverlay does, without resetting the
     * navigation.
     */
    public void centerHandle() {
        // Before the first layout pass both sizes are 0, so the handle is placed at the top-left
        // corner.
        handle.centerOn(getWidth() / 2, getHeight() / 2);
    }
}
