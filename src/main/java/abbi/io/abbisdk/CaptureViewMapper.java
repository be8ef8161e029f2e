package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class for creating CaptureViewMappers.
 * CaptureViewMappers handle touch events (e.g. for capturing elements, operating in various modes).
 * <p>
 * A subclass should implement {@link #createElement(int, int, View)} to create the captured element.
 */

public abstract class CaptureViewMapper implements Dismissible {

    /*===================================================== FIELDS METHODS ====================================================*/

    private int buttonSize = DisplayUtils.dpToPx(30);    //size of plus button added over the screen
    /**
     * A key used to mark views the element was already captured for.
     */
    protected final int captureTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;

    /**
     * Callback for capture elements event
     */
    @Nullable
    protected CaptureCallback callback;

    /**
     * dimmed layer added over the whole screen
     */
    @Nullable
    private RelativeLayout backgroundLayout;

    /**
     * layer holding the spotlight and the plus button
     */
    @Nullable
    private RelativeLayout overlayLayout;

    /**
     * layout in order to present the plus button on
     */
    @Nullable
    private ViewGroup rootView;

    /**
     * layer that indicates the selected view
     */
    @Nullable
    private SpotlightTarget highlight;

    /**
     * plus button. clicking on it moves the highlight to the parent view
     */
    @Nullable
    private ImageButton plusButton;

    /**
     * Creates new capture view mapper
     */
    public CaptureViewMapper(CaptureCallback callback) {
        this.callback = callback;
    }

    /* ================== For override ======================================================*/
    public void onStart() {
        //stub
    }

    public void onStop() {
        //stub
    }

    /**
     * Occurs when an element was captured.
     *
     * @param view     The view which was recognized as interactive.
     * @param element  The captured element, may be null.
     * @param x        The x position of the touch.
     * @param y        The y position of the touch.
     * @param onDialog Whether the touch occurred on a dialog.
     */
    public void onElementCaptured(View view, @Nullable ElementDescription element, int x, int y, boolean onDialog) {

    }

    /**
     * set callback for capture elements event
     */
    public void setCallback(@Nullable CaptureCallback callback) {
        this.callback = callback;
    }

    /**
     * Handles click events in order to show the plus button in the right place
     *
     * @param x   x location of the tap
     * @param y   y location of the tap
     * @param view the captured view
     */
    protected void showCaptureOverlay(final int x, final int y, @NonNull final View view, final boolean onDialog) {
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        // The global visible rect is shifted by the root container's window position, so the
        // highlight uses coordinates relative to that container.
        final View rootContainer = DisplayUtils.findRootContainer(view);
        int offsetLocation[] = new int[2];
        rootContainer.getLocationInWindow(offsetLocation);

        Rect location = new Rect();

        view.getGlobalVisibleRect(location);
        location.left -= offsetLocation[0];
        location.right -= offsetLocation[0];
        location.top -= offsetLocation[1];
        location.bottom -= offsetLocation[1];

        highlight = new SpotlightTarget(activity, view, new RectF(location));
        highlight.setX(location.left);
        highlight.setY(location.top);
        SpotlightDrawable d = new SpotlightDrawable(highlight);

        //layer over the screen containing plus button and spotlight
        overlayLayout = new RelativeLayout(activity);
        overlayLayout.setTag("WALKME_VIEW");

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                overlayLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } catch (Throwable throwable) {
            Logger.logError(throwable.getMessage());
        }

        //background layer
        backgroundLayout = new RelativeLayout(activity);
        backgroundLayout.setTag("WALKME_VIEW");
        // A black layer at about 78% opacity (alpha 200 of 255).
        backgroundLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

        //add background layer
        ViewGroup topMostView = (ViewGroup) DisplayUtils.getActivityRootView(activity);
        if (topMostView != null) {
            topMostView.addView(backgroundLayout);
        }

        //params for overlay layer
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        } catch (Throwable throwable) {
            Logger.logError(throwable.getMessage());
        }

        overlayLayout.setLayoutParams(layoutParams);

        //add spotlight
        DisplayUtils.setViewBackground(overlayLayout, d);

        //handle with touches
        // - if touch on spotlight: remove layers, tag the view as captured and create the element.
        // - if touch elsewhere: do nothing.
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                boolean occurredOnHighlight = false;
                try {
                    // Hits are tested against the highlight's bounds. A touch anywhere else is
                    // swallowed without effect.
                    if (rootView != null && highlight != null && highlight.getBounds().contains(event.getX(), event.getY())) {

                        if (overlayLayout != null && overlayLayout.getParent() != null) {
                            ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
                        }
                        if (backgroundLayout != null && backgroundLayout.getParent() != null) {
                            ((ViewGroup) backgroundLayout.getParent()).removeView(backgroundLayout);
                        }

                        // Tagging lets a later touch on the same view reopen this overlay instead
                        // of capturing it again.
                        view.setTag(captureTagKey, true);

                        createElement(x, y, view);
                        occurredOnHighlight = true;
                        if (plusButton != null) {
                            ((ViewGroup) plusButton.getParent()).removeView(plusButton);
                            plusButton = null;
                        }

                        // Marks this event so the global mapper does not also treat it as a new
                        // capture touch.
                        CaptureViewsMapper.getInstance().markIgnoredEvent(event);
                    }
                } catch (Exception ex) {
                    Logger.logError(ex.getMessage());
                }

                // On a dialog, a touch on the highlight is not consumed
                return !onDialog || !occurredOnHighlight;
            }
        });

        overlayLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Do nothing here
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Detaching the overlay by any path also removes the dim layer, so that layer is
                // never left behind.
                if (backgroundLayout != null && backgroundLayout.getParent() != null) {
                    ((ViewGroup) backgroundLayout.getParent()).removeView(backgroundLayout);
                }
            }
        });

        rootView = (ViewGroup) DisplayUtils.getFrontRootView();
        if (rootView == null) {
            rootView = DisplayUtils.getDecorView(activity);
        }

        if (rootView != null) {
            // Added as the last child so it draws above the existing views; elevation 100 lifts it
            // further.
            rootView.addView(overlayLayout, rootView.getChildCount());
            ViewCompat.setElevation(overlayLayout, 100);
        }

        // Only one plus button exists at a time. Each path that removes it sets it to null so the
        // next overlay creates a new one.
        if (plusButton == null) {

            plusButton = JsonUtils.createImageButton(0, ImagePaths.capturePlus, activity.getApplicationContext());
            plusButton.setId(R.id.abbi_walk_me_capture_plus_button);
            plusButton.setTag("WALKME_VIEW");

            //plus button params
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.parseColor(ThemeConfig.colorRedAlert));
            // Half the size makes the button round.
            shape.setCornerRadius(buttonSize / 2);
            plusButton.setBackground(shape);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams2.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            } catch (Throwable throwable) {
                Logger.logError(throwable.getMessage());
            }

            plusButton.setLayoutParams(layoutParams2);
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // move the highlight to the parent of the highlighted view
                    try {
                        if (highlight != null && highlight.getView() != null && highlight.getView().getParent() != null) {

                            if (backgroundLayout != null && backgroundLayout.getParent() != null) {
                                ((ViewGroup) backgroundLayout.getParent()).removeView(backgroundLayout);
                            }
                            if (plusButton != null) {
                                ((ViewGroup) plusButton.getParent()).removeView(plusButton);
                            }

                            if (rootView != null) {
                                // The overlay is removed before the recursive call, which builds a
                                // new one for the parent view. The original tap x and y are kept.
                                rootView.removeView(overlayLayout);
                            }
                            plusButton = null;

                            if (highlight.getView() != null) {
                                // This cast assumes the parent is a View. Exceptions are silently
                                // ignored.
                                View realView = (View) highlight.getView().getParent();
                                showCaptureOverlay(x, y, realView, onDialog);
                            }
                        }
                    } catch (Exception ex) {
                        //pass
                    }

                }
            });

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    plusButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            } catch (Throwable throwable) {
                Logger.logError(throwable.getMessage());
            }

            // highlight is non-null here because it is assigned earlier in this method.
            positionButton(plusButton, highlight.getBoundsRect(), rootContainer);

            overlayLayout.addView(plusButton);
        }
    }

    private void positionButton(@NonNull View capturePlus, @NonNull Rect highlightBounds, @NonNull View realRootView) {
        float top;
        float left = highlightBounds.centerX() - buttonSize / 2;

        // Handle spotlight offset
        int translationY = 0;
        if (highlight != null) {
            translationY = highlight.getRadius();
        }
        // The button goes below the highlight if it fits inside the root height, with a gap of
        // twice the radius, and above it otherwise. For example, bottom 900, size 90 and radius 10
        // fit under 1200, so top becomes 920.
        if (highlightBounds.bottom + buttonSize + translationY * 2 < realRootView.getHeight()) {
            // Show below the highlight
            top = (highlightBounds.bottom + translationY * 2);
        } else {
            // Show above the highlight
            top = (highlightBounds.top - buttonSize - translationY * 2);
        }

        capturePlus.setX(left);
        capturePlus.setY(top);
    }

    protected void onStopOverlays() {
        if (backgroundLayout != null && backgroundLayout.getParent() != null) {
            ((ViewGroup) backgroundLayout.getParent()).removeView(backgroundLayout);
        }

        if (rootView != null && overlayLayout != null && overlayLayout.getParent() != null) {
            rootView.removeView(overlayLayout);
        }
        plusButton = null;
    }

    /**
     * Called once the highlighted area is touched, with the original tap coordinates.
     */
    abstract void createElement(int x, int y, View view);

    /*===================================================== INTERFACES ====================================================*/

    public interface CaptureCallback {
        void onElementReady(@Nullable ElementDescription element, View view);

        void onDataReady(@Nullable ArrayList<WalkthroughElement> elements, HashMap<String, byte[]> media);

        void onCaptureFailed();

        void onCaptureStarted();
    }
}
