/*
 * Builds the SDK's floating layers and attaches them to, or detaches them from, the current
 * activity's decor. The layers are a draggable bubble inside a full-screen container, a tooltip
 * placeholder, a precise-capture view, a progress tracker and a full-screen edit panel. The
 * constructor posts their creation to the main thread and registers for configuration-change
 * broadcasts, which reset the layers' translations and pull the bubble back inside the activity.
 * refreshLayers, removeLayers, setCaptureListener and the broadcast handler each post their view
 * work to the main looper, so when they are called after construction on that thread they run
 * after initialization. One onTouch handler serves both the bubble and the tracker, and a 50-pixel
 * threshold separates drags from taps.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller to add and remove the SDK's overlay layers on the application.
 */
public class OverlayController implements BroadcastBus.BroadcastListener, BubbleOverlayLayout.LevelChangeListener, PreciseCaptureView.CaptureStateListener, WalkThruEditPanel.EditListener, View.OnTouchListener {

    /*===================================================== FIELDS ====================================================*/

    private AtomicBoolean touchMoved = new AtomicBoolean(false); //false by default
    /**
     * Raw screen coordinates of the last ACTION_DOWN; every drag offset is measured from them.
     */
    private float touchDownX, touchDownY;
    /**
     * Bubble position captured at ACTION_DOWN; while dragging, the bubble is placed at this start
     * plus the raw finger delta.
     */
    private int bubbleStartX, bubbleStartY;
    /**
     * Tracker Y captured at ACTION_DOWN, used to move a docked tracker vertically together with
     * the bubble.
     */
    private int trackerStartY;

    private BubbleOverlayLayout bubbleLayout;             //bubble that appears over the application layer
    private TooltipView placeholderView;
    private PreciseCaptureView resultLayout;
    /**
     * Full-screen container holding the bubble; this container, not the bubble itself, is what
     * gets added to the decor.
     */
    private RelativeLayout rootContainer;               //root view
    private ProgressTrackerView progressTracker;
    private WalkThruEditPanel fullScreenLayer;

    @Nullable
    private BubbleController bubbleClickListener = null;
    @Nullable
    private CaptureCallbacks preciseCaptureListener = null;
    @Nullable
    private BubbleStateApplier captureListener = null;

    /**
     * Starts true. Each tap inside the tracker's hit area flips it, and updateTrackerLayout picks
     * its margin formula from it.
     */
    @NonNull
    private Boolean trackerExpanded = true;

    /**
     * Before the views are created resultLayout is null, so a level change from the bubble layout
     * does nothing.
     */
    @Override
    public void onLevelUp() {
        if (null != resultLayout) {
            resultLayout.showOverlay();
        }
    }

    @Override
    public void onLevelDown() {
        if (null != resultLayout) {
            resultLayout.hideOverlay();
        }
    }

    /**
     * Views must be created on the main thread, so creation is posted. If no application is
     * available when the post runs, the view fields stay null.
     */
    public OverlayController() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Application currentApplication = SdkCore.getApplication();
                if (currentApplication != null) {
                    initBubbleLayout(currentApplication);
                    initPlaceholderView(currentApplication);
                    initResultLayout(currentApplication);
                    initProgressTracker(currentApplication);
                    initFullScreenLayer(currentApplication);
                    refreshLayers();
                }
            }
        });

        // Registration is synchronous, so a configuration broadcast can arrive before the posted
        // initialization has run; the broadcast work is itself posted and checks its views for
        // null.
        BroadcastBus.getInstance().register(this, "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
    }

    /**
     * Re-attaches each layer to the current activity's decor in a fixed order, passing true for
     * the capture view and the bubble container and false for the others. It then re-applies any
     * stored capture listener's styling. Finally, once the bubble has a size, it moves the bubble
     * back inside the activity if it lies outside.
     */
    public void refreshLayers() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = SdkManager.getInstance().getCurrentActivity();
                if (activity != null) {
                    DisplayUtils.addViewToDecor(activity, resultLayout, true);
                    DisplayUtils.addViewToDecor(activity, placeholderView, false);
                    DisplayUtils.addViewToDecor(activity, fullScreenLayer, false);
                    DisplayUtils.addViewToDecor(activity, rootContainer, true);
                    DisplayUtils.addViewToDecor(activity, progressTracker, false);
                }

                if (captureListener != null) {
                    setCaptureListener(captureListener);
                }

                // Width and height are 0 before the first layout, and snapBubbleToActivity centers
                // the bubble using them, so snapping waits until the bubble has been measured.
                if (bubbleLayout != null && bubbleLayout.getWidth() > 0 && bubbleLayout.getHeight() > 0) {
                    // keep the bubble inside the current activity
                    snapBubbleToActivity();
                }
            }
        });
    }

    /**
     * Detaches the same five views. Because the work is posted, it runs after any refresh that was
     * posted earlier.
     */
    public void removeLayers() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DisplayUtils.removeViewFromDecor(resultLayout);
                DisplayUtils.removeViewFromDecor(placeholderView);
                DisplayUtils.removeViewFromDecor(fullScreenLayer);
                DisplayUtils.removeViewFromDecor(rootContainer);
                DisplayUtils.removeViewFromDecor(progressTracker);
            }
        });

    }

    /**
     * The listener is stored at once so refreshLayers can re-apply it later, but applying it is
     * posted. Each view type has its own apply method, and views not yet created are skipped. If
     * one apply call throws, the remaining calls are skipped and the exception is only logged.
     */
    public void setCaptureListener(BubbleStateApplier appearanceAnimator) {
        captureListener = appearanceAnimator;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (captureListener != null) {
                        if (bubbleLayout != null) {
                            captureListener.applyLayout(bubbleLayout);
                        }
                        if (resultLayout != null) {
                            captureListener.applyCaption(resultLayout);
                        }
                        if (placeholderView != null) {
                            captureListener.applyLabel(placeholderView);
                        }
                        if (progressTracker != null) {
                            captureListener.applyWalkthrough(progressTracker);
                        }
                        if (fullScreenLayer != null) {
                            captureListener.applyDetail(fullScreenLayer);
                        }
                    }
                } catch (Exception ex) {
                    Logger.logError(ex.getMessage());
                }
            }
        });
    }

    public void setBubbleClickListener(BubbleController clickListener) {
        this.bubbleClickListener = clickListener;
    }

    /**
     * Forwarded here if the buttons layout already exists; otherwise initBubbleLayout forwards it
     * once the bubble layout is created.
     */
    public void setPreciseCaptureListener(CaptureCallbacks preciseCaptureListener) {
        this.preciseCaptureListener = preciseCaptureListener;
        if (bubbleLayout != null && bubbleLayout.getPreciseCaptureButtonsLayout() != null) {
            (bubbleLayout.getPreciseCaptureButtonsLayout()).setPreciseCaptureListener(preciseCaptureListener);
        }
    }

    /**
     * Init the bubble overlay layout and its root container
     *
     * @param context - the application Context
     */
    private void initBubbleLayout(Context context) {
        // Create bubble
        bubbleLayout = new BubbleOverlayLayout(context, this);

        // Attach bubble layout to parent
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Wrapping the bubble in a match-parent container lets setX/setY move it anywhere across
        // the screen.
        rootContainer = new RelativeLayout(context);
        rootContainer.setLayoutParams(rootParams);
        rootContainer.addView(bubbleLayout);
        rootContainer.setTag("WALKME_VIEW");

        // Bubble drags and taps go to this controller's onTouch.
        bubbleLayout.setOnTouchListener(this);

        // Covers a listener that was set before the bubble layout existed;
        // setPreciseCaptureListener handles the opposite order.
        if (preciseCaptureListener != null && bubbleLayout.getPreciseCaptureButtonsLayout() != null) {
            (bubbleLayout.getPreciseCaptureButtonsLayout()).setPreciseCaptureListener(preciseCaptureListener);
        }

        // Z values used here: bubble container and placeholder 3, tracker 2, edit panel 5. Among
        // views sharing a parent, higher translationZ draws on top.
        ViewCompat.setTranslationZ(rootContainer, 3.0f);
    }

    /**
     * Init the placeholder tooltip view, hidden by default
     */
    private void initPlaceholderView(@NonNull Context context) {
        //create layout params
        RelativeLayout.LayoutParams layoutParams = createTrackerParams(context);

        // createTrackerParams centers the placeholder horizontally and places it at the top, just
        // below the status bar.
        placeholderView = new TooltipView(context);
        placeholderView.setTag("WALKME_VIEW");
        placeholderView.setLayoutParams(layoutParams);

        ViewCompat.setTranslationZ(placeholderView, 3.0f);

        placeholderView.setVisibility(View.GONE);
    }

    /**
     * Init the precise capture view, hidden by default
     */

    private void initResultLayout(Context context) {
        resultLayout = new PreciseCaptureView(context, this);
        resultLayout.setTag("WALKME_VIEW");
        resultLayout.setVisibility(View.GONE);
    }


    private void initProgressTracker(Context context) {
        progressTracker = new ProgressTrackerView(context);
        progressTracker.setTag("WALKME_VIEW");
        // trackerExpanded is still true here, so the tracker starts with the expanded margins.
        updateTrackerLayout();
        // The tracker shares onTouch with the bubble; the view argument tells the two apart.
        progressTracker.setOnTouchListener(this);

        ViewCompat.setTranslationZ(progressTracker, 2.0f);
    }

    @NonNull
    private RelativeLayout.LayoutParams createTrackerParams(@NonNull Context context) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // Using the status bar height as the top margin keeps the view just below the status bar.
        layoutParams.topMargin = DisplayUtils.getStatusBarHeight(context);
        return layoutParams;
    }

    @Override
    public boolean onTouch(View view, @NonNull final MotionEvent event) {
        // Every path returns true, so every event on the bubble or the tracker is consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the bubble itself moves during a drag, which
                // would shift view-local coordinates.
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                if (bubbleLayout != null) {
                    bubbleStartX = (int) bubbleLayout.getX();
                    bubbleStartY = (int) bubbleLayout.getY();
                }
                if (progressTracker != null) {
                    trackerStartY = (int) progressTracker.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                //avoid clicking on the moved bubble
                if (!touchMoved.getAndSet(false)) {
                    if (view == progressTracker) {
                        try {
                            // The hit area comes from the tracker's start and end coordinates and
                            // is compared with the touch point in the tracker's own coordinates.
                            Rect hitRect = new Rect(progressTracker.getStartX(), progressTracker.getStartY(), progressTracker.getEndX(), progressTracker.getEndY());
                            if (progressTracker.getVisibility() == View.VISIBLE && hitRect.contains((int) event.getX(), (int) event.getY())) {
                                // A tap clears any dragged offset, toggles docking, flips
                                // trackerExpanded and recomputes margins from the new state.
                                progressTracker.setTranslationY(0);
                                progressTracker.toggleDocked();
                                trackerExpanded = !trackerExpanded;
                                updateTrackerLayout();
                            }
                        } catch (Exception ex) {
                            Logger.logError("failed to handle with set new LayoutParams to mProgressTrackerView" + ex.getMessage());
                        }
                    } else if (bubbleLayout != null && bubbleClickListener != null) {
                        // The three bubble parts are checked in order: main, then secondary, then
                        // navigate. Only the first match acts. The main part must be enabled; the
                        // other two must be visible. getHitRect gives each part's rectangle in its
                        // parent's coordinates, which is compared with the touch point local to
                        // the touched view.
                        Rect hitRect = new Rect();

                        bubbleLayout.getMainBubbleView().getHitRect(hitRect);
                        if (bubbleLayout.getMainBubbleView().isEnabled() && hitRect.contains((int) event.getX(), (int) event.getY())) {
                            bubbleClickListener.open();
                        } else {
                            bubbleLayout.getSecondaryBubbleView().getHitRect(hitRect);
                            if (bubbleLayout.getSecondaryBubbleView().getVisibility() == View.VISIBLE && hitRect.contains((int) event.getX(), (int) event.getY())) {
                                bubbleClickListener.close();
                            } else {
                                bubbleLayout.getNavigateBubbleView().getHitRect(hitRect);
                                if (bubbleLayout.getNavigateBubbleView().getVisibility() == View.VISIBLE && hitRect.contains((int) event.getX(), (int) event.getY())) {
                                    bubbleClickListener.setExpanded(bubbleLayout.getNavigateBubbleView().isSecondary());
                                }
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: down at raw (100,200) and move to (160,210) gives dx 60 > 50, so the
                // following ACTION_UP is not treated as a tap. If neither axis moves more than 50,
                // it still counts as a tap.
                if (Math.abs(event.getRawX() - touchDownX) > 50 || Math.abs(event.getRawY() - touchDownY) > 50) {
                    touchMoved.set(true);
                }
                // The bubble moves when the touch is on the bubble, or on the tracker while it is
                // docked; an expanded tracker does not drag. Example: bubble start (300,400), down
                // at raw (320,420), move to (340,500) puts the bubble at (320,480). A docked
                // tracker follows using only the Y delta.
                if (bubbleLayout != null && progressTracker != null && ((view == progressTracker && !trackerExpanded) || (view != progressTracker))) {
                    bubbleLayout.setX((int) (bubbleStartX + (event.getRawX() - touchDownX)));
                    bubbleLayout.setY((int) (bubbleStartY + (event.getRawY() - touchDownY)));
                    if (!trackerExpanded) {
                        progressTracker.setY((int) (trackerStartY + (event.getRawY() - touchDownY)));
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Init the full screen edit layer, hidden by default
     */

    private void initFullScreenLayer(Context context) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Hidden until shown, with the highest Z of the layers (5).
        fullScreenLayer = new WalkThruEditPanel(context, this);
        fullScreenLayer.setLayoutParams(layoutParams);

        ViewCompat.setTranslationZ(fullScreenLayer, 5.0f);

        fullScreenLayer.setVisibility(View.GONE);
    }

    @Override
    public void onEditToggled(boolean expanded) {
        // Collapsing the edit panel drops the stored capture listener, so later refreshLayers
        // calls stop re-applying its styling.
        if (!expanded) {
            captureListener = null;
        }
    }

    @Nullable
    public StepNavigator getResult() {
        if (resultLayout != null) {
            return resultLayout.getResult();
        }

        return null;
    }

    @Override
    public void onCaptureStateChanged(final int state, final boolean isCapturing) {
        // start() runs on the calling thread for state 0 whatever isCapturing is, while the button
        // update is posted. Button states: state 0 while capturing gives 5, state above 0 while
        // capturing gives 6, state above 0 while not capturing gives 7. State 0 while not
        // capturing, and negative states, leave the buttons unchanged.
        if (preciseCaptureListener != null && state == 0) {
            preciseCaptureListener.start();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bubbleLayout != null) {
                    if ((state == 0) && isCapturing) {
                        bubbleLayout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(5);
                    } else if ((state > 0) && isCapturing) {
                        bubbleLayout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(6);
                    } else if ((state > 0) && !isCapturing) {
                        bubbleLayout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(7);
                    }
                }
            }
        });
    }

    @Nullable
    public Point getBubbleCenter() {
        // Returns the main bubble view's X and Y, which is its top-left position rather than a
        // computed center; null before the bubble exists.
        return bubbleLayout != null && bubbleLayout.getMainBubbleView() != null
                ? new Point((int) bubbleLayout.getMainBubbleView().getX(), (int) bubbleLayout.getMainBubbleView().getY()) : null;
    }

    /**
     * True only when the edit panel was editing and has now been hidden, telling the caller the
     * action was handled here.
     */
    public boolean hideFullScreenLayer() {
        if (fullScreenLayer != null && fullScreenLayer.isEditing()) {
            fullScreenLayer.hide();
            return true;
        }

        return false;
    }

    @Override
    public void onBroadcast(@NonNull final String eventKey, final Bundle bundle) {
        Logger.logDebug("onBroadcastEvent() called with key: %s", eventKey);
        try {
            // Only the configuration-change key is acted on; any other key is just logged.
            if (eventKey.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // reset translations
                            if (bubbleLayout != null) {
                                // Translations are cleared first because offsets from before the
                                // change could place the bubble off-screen; snapping then
                                // re-centers it if needed.
                                bubbleLayout.setTranslationX(0);
                                bubbleLayout.setTranslationY(0);
                            }

                            snapBubbleToActivity();

                            if (progressTracker != null && progressTracker.getVisibility() == View.VISIBLE) {
                                progressTracker.setTranslationY(0);
                                progressTracker.setTranslationX(0);

                                updateTrackerLayout();
                            }

                        } catch (Exception ex) {
                            Logger.logError("failed to handleWithPowerModeLayout " + ex.getMessage());
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Logger.logError("Failed to handle with broadcast event " + ex.getMessage());
        }
    }

    /**
     * handle with progress tracker layout params
     * called on configuration change and when the progress tracker is toggled
     */
    private void updateTrackerLayout() {
        try {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Expanded: top margin is status bar height minus translationY, and bottom margin is
            // screen height − 20dp − status bar − 7dp + translationY. Adding these up leaves a
            // band 27dp tall just under the status bar, shifted by the current translation.
            if (trackerExpanded) {
                Application application = SdkCore.getApplication();
                if (application != null) {
                    int translationY = 0;
                    if (progressTracker != null) {
                        translationY = (int) progressTracker.getTranslationY();
                    }
                    layoutParams.topMargin = DisplayUtils.getStatusBarHeight(application) - translationY;
                    layoutParams.bottomMargin = DisplayUtils.getScreenSize().y - DisplayUtils.dpToPx(20) - DisplayUtils.getStatusBarHeight(application) - DisplayUtils.dpToPx(7) + translationY;
                }
            } else {
                // Docked: the top margin puts the tracker 15dp below the bubble's bottom, and the
                // bottom margin leaves a band exactly 20dp tall. Example: bubble bottom at 500
                // gives a band from 500+15dp to 500+35dp.
                int trackerY = 0;
                int trackerHeight = 0;

                if (bubbleLayout != null) {
                    trackerY = (int) bubbleLayout.getY();
                    trackerHeight = bubbleLayout.getHeight();
                }

                layoutParams.topMargin = trackerY + trackerHeight + DisplayUtils.dpToPx(15);
                layoutParams.bottomMargin = DisplayUtils.getScreenSize().y - DisplayUtils.dpToPx(20) - (trackerY + trackerHeight) - DisplayUtils.dpToPx(15);
            }

            if (progressTracker != null) {
                progressTracker.setLayoutParams(layoutParams);
            }

        } catch (Exception e) {
            Logger.logError("handleWithProgressTrackerLayout failed " + e.getMessage());
        }
    }

    private void snapBubbleToActivity() {
        try {
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }

            // The decor's first child stands for the activity content; the bubble's on-screen
            // top-left is compared with that child's visible rectangle.
            View rootView = DisplayUtils.getDecorView(activity);
            // Try to get application's root view first
            if (bubbleLayout != null && rootView instanceof ViewGroup && ((ViewGroup) rootView).getChildCount() > 0) {
                rootView = ((ViewGroup) rootView).getChildAt(0);
                int[] bubbleLocation = new int[2];
                bubbleLayout.getLocationOnScreen(bubbleLocation);

                Rect activityLocation = new Rect();
                rootView.getGlobalVisibleRect(activityLocation);

                // Verify activity location is valid
                if (activityLocation.width() > 0 && activityLocation.height() > 0) {
                    // Check on bubble's y,x location. If not intersect with activity snap bubble to hit rectangle
                    if (!activityLocation.contains(bubbleLocation[0], bubbleLocation[1])) {
                        bubbleLayout.setX(activityLocation.centerX() - (bubbleLayout.getWidth() / 2));
                        bubbleLayout.setY(activityLocation.centerY() - bubbleLayout.getHeight() / 2);
                    }

                }
            }

        } catch (Exception ex) {
            Logger.logError("failed to handleWithPowerModeLayout " + ex.getMessage());
        }
    }
}
