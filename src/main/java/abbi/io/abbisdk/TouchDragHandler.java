/*
 * Lets a user drag a promotion view by finger, together with any FrameLayout that sits as the
 * first child of the same parent. A move more than 50 px from the touch-down point starts a drag.
 * In the drag dismiss mode, a close circle rises from the bottom of the screen and vibrates each
 * time the finger enters it; releasing over it reports a close action to the CtaListener. On
 * release, the docking mode either keeps the new position as percentage offsets on the promotion
 * or animates the view back along one or both axes. Touches that never became a drag fall through,
 * so clicks still work.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class TouchDragHandler implements View.OnTouchListener {
    /**
     * Positions are read and written on this view, not on the view passed to onTouch.
     */
    private View targetView;

    /**
     * Weak so the handler does not keep the listener alive; a collected listener just means no
     * close report.
     */
    @Nullable
    private WeakReference<Cta.CtaListener> listenerRef;
    /**
     * Raw screen coordinates of the touch-down point; every move is measured against them.
     */
    private float downRawX;
    private float downRawY;

    /**
     * Positions of the target and frame views at touch-down, which the snap-back animations return
     * to.
     */
    private int downViewX;
    private int downViewY;
    private int downFrameX;
    private int downFrameY;
    private WMPromotionObject promotion;
    private Context context;

    @NonNull
    private AtomicBoolean dragging = new AtomicBoolean(false);

    /**
     * Allows one vibration per entry into the close circle and is reset once the finger leaves it.
     */
    private boolean canVibrate = true;

    @Nullable
    private String dragMode;
    @Nullable
    private String moveDirection;

    @Nullable
    private View frameView;
    @Nullable
    private ImageView closeCircle;

    /**
     * Creates listener to drag action
     *
     * @param context context
     * @param promotion current promotion
     * @param view the dragged view
     * @param listener listener
     * @param promotionStyle promotion's style
     */
    public TouchDragHandler(Context context, WMPromotionObject promotion, View view, @Nullable Cta.CtaListener listener, PromotionStyle promotionStyle) {
        this.promotion = promotion;
        targetView = view;
        this.listenerRef = new WeakReference<>(listener);
        this.context = context;
        // These casts require the promotion to be a DraggableModal, or the constructor throws
        // ClassCastException. The docking mode picks the release behavior, and the dismiss action
        // enables the close circle.
        this.moveDirection = ((DraggableModal) this.promotion).getDocking();
        this.dragMode = ((DraggableModal) this.promotion).getDismissAction();
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean onTouch(View view, @NonNull MotionEvent motionEvent) {
        // Looked up on every event; a FrameLayout at index 0 of the target's parent moves in step
        // with the target, and if none is found, a frame found on an earlier event is kept.
        if (targetView.getParent() != null && ((ViewGroup) targetView.getParent()).getChildAt(0) instanceof FrameLayout)
            this.frameView = ((ViewGroup) targetView.getParent()).getChildAt(0);
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = motionEvent.getRawX();
                downRawY = motionEvent.getRawY();
                downViewX = (int) targetView.getX();
                downViewY = (int) targetView.getY();
                if (frameView != null) {
                    downFrameX = (int) frameView.getX();
                    downFrameY = (int) frameView.getY();
                }
                // Returning false on down leaves the event to the view's own handling, so a plain
                // tap can still produce a click.
                return false; // allow other events like Click to be processed

            case MotionEvent.ACTION_MOVE:
                try {
                    // The threshold is 50 px on either axis from the down point. Example: down at
                    // (100, 200) and the finger now at (130, 260) gives dy 60, so the view moves
                    // to downViewX + 30, downViewY + 60. Moves back within 50 px on both axes
                    // leave the view where it was last placed.
                    if (Math.abs(motionEvent.getRawX() - downRawX) > 50 || Math.abs(motionEvent.getRawY() - downRawY) > 50) {

                        dragging.set(true);

                        targetView.setX((int) (downViewX + (motionEvent.getRawX() - downRawX)));
                        targetView.setY((int) (downViewY + (motionEvent.getRawY() - downRawY)));
                        if (frameView != null) {
                            frameView.setX((int) (downFrameX + (motionEvent.getRawX() - downRawX)));
                            frameView.setY((int) (downFrameY + (motionEvent.getRawY() - downRawY)));
                        }

                        // The circle is created once per drag, and only when the dismiss action is
                        // "drag".
                        if (closeCircle == null && dragMode != null && dragMode.equals("drag")) {
                            closeCircle = createCloseCircle();
                            if (closeCircle != null) {
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(70), DisplayUtils.dpToPx(70));
                                // The circle is 70 dp wide, so x = half the screen width minus 35
                                // dp centers it. It starts at y = screen height, just below the
                                // bottom edge, then rises 105 dp over 500 ms to end with its top
                                // 105 dp above the bottom.
                                closeCircle.setX((DisplayUtils.getScreenSize().x / 2.0F - DisplayUtils.dpToPx(35)));
                                closeCircle.setY(DisplayUtils.getScreenSize().y);

                                if (targetView.getParent() != null) {
                                    // The target's parent must be a RelativeLayout; otherwise the
                                    // cast throws and the error is only logged.
                                    RelativeLayout parent = (RelativeLayout) targetView.getParent();
                                    parent.addView(closeCircle, layoutParams);

                                    // setLayoutDirection exists from API 17; this forces the
                                    // parent to lay out its children left to right.
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                        parent.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                                    }
                                }
                                closeCircle.animate().y(closeCircle.getY() - DisplayUtils.dpToPx(105)).setDuration(500).start();
                            }

                        }
                        // Hit-testing compares raw screen coordinates with the circle's on-screen
                        // bounds.
                        if (closeCircle != null && isPointInView(closeCircle, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                            if (canVibrate) {
                                try {
                                    // Vibration needs the VIBRATE permission, so it is checked at
                                    // runtime; without it nothing vibrates, yet canVibrate still
                                    // turns false.
                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                        if (v != null) {
                                            // API 26 and later use VibrationEffect and older
                                            // versions use the plain duration overload; both
                                            // vibrate for 350 ms.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                v.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE));
                                            } else {
                                                v.vibrate(350);
                                            }
                                        }
                                    }

                                    canVibrate = false;
                                } catch (Exception e) {
                                    Logger.logError("can't handle with vibrate " + e.getMessage());
                                }

                            }

                        } else {
                            canVibrate = true;
                        }
                    }
                } catch (Exception e) {
                    Logger.logError("Cant handle Action Move " + e.getMessage());
                }
                break;
            case MotionEvent.ACTION_UP:
                try {
                    // getAndSet both reports whether this gesture was a drag and clears the flag
                    // for the next one. A release without a drag falls through to return false, so
                    // the view's click still fires.
                    if (dragging.getAndSet(false)) {

                        if (dragMode != null && dragMode.equals("drag") && closeCircle != null) {
                            if (isPointInView(closeCircle, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                                // you're in the x circle - dismiss campaign
                                Logger.logDebug("I'm in the x circle - dismiss campaign");
                                if (listenerRef != null && listenerRef.get() != null) {
                                    // The close action is reported with CTA ID -1 and the
                                    // promotion's ID.
                                    listenerRef.get().onCtaTracked(-1, "abbi://close", promotion.getPromotionId());
                                }

                            }

                            // The circle is removed after every drag in this mode, whether or not
                            // the release was over it.
                            if (targetView.getParent() != null) {
                                ((RelativeLayout) targetView.getParent()).removeView(closeCircle);
                                closeCircle = null;
                            }
                        }

                        if (moveDirection != null) {
                            switch (moveDirection) {
                                // "none": the view stays where it was dropped, and its position is
                                // stored as a percentage offset on each axis.
                                case "none":
                                    ((DraggableModal) promotion).setOffsetX(JsonUtils.pxToPercent(targetView.getX(), "x"));
                                    ((DraggableModal) promotion).setOffsetY(JsonUtils.pxToPercent(targetView.getY(), "y"));
                                    break;
                                // "both": the view and frame animate back to their touch-down
                                // position over 500 ms, and no offsets change.
                                case "both":
                                    targetView.animate().x(downViewX).setDuration(500).start();
                                    targetView.animate().y(downViewY).setDuration(500).start();

                                    if (frameView != null) {
                                        frameView.animate().x(downFrameX).setDuration(500).start();
                                        frameView.animate().y(downFrameY).setDuration(500).start();
                                    }
                                    break;
                                case "horizontal":
                                    // The final vertical position is recomputed from the release
                                    // point because moves within the threshold were not applied. x
                                    // then animates back, so the stored x offset is the start x
                                    // and the y offset is the new y.
                                    targetView.setY((int) (downViewY + (motionEvent.getRawY() - downRawY)));
                                    targetView.animate().x(downViewX).setDuration(500).start();

                                    if (frameView != null) {
                                        frameView.setY((int) (downFrameY + (motionEvent.getRawY() - downRawY)));
                                        frameView.animate().x(downFrameX).setDuration(500).start();
                                    }

                                    ((DraggableModal) promotion).setOffsetX(JsonUtils.pxToPercent(downViewX, "x"));
                                    ((DraggableModal) promotion).setOffsetY(JsonUtils.pxToPercent(targetView.getY(), "y"));
                                    break;
                                case "vertical":
                                    // The mirror of the horizontal case: x is kept from the
                                    // release point and y animates back to its start.
                                    targetView.setX((int) (downViewX + (motionEvent.getRawX() - downRawX)));
                                    targetView.animate().y(downViewY).setDuration(500).start();
                                    if (frameView != null) {
                                        frameView.setX((int) (downFrameX + (motionEvent.getRawX() - downRawX)));
                                        frameView.animate().y(downFrameY).setDuration(500).start();
                                    }

                                    ((DraggableModal) promotion).setOffsetX(JsonUtils.pxToPercent(targetView.getX(), "x"));
                                    ((DraggableModal) promotion).setOffsetY(JsonUtils.pxToPercent(downViewY, "y"));
                                    break;
                            }
                        }
                        // don't allow other events like Click to be processed
                        return true;
                    }
                } catch (Exception e) {
                    Logger.logError("Can't handle Action Up" + e.getMessage());
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends any drag and removes the circle from whatever parent
                // holds it, with no close report and no docking.
                dragging.set(false);
                if (closeCircle != null && closeCircle.getParent() != null) {
                    ((ViewGroup) closeCircle.getParent()).removeView(closeCircle);
                }
                closeCircle = null;
                break;
        }
        return false;
    }

    /**
     * getDrawingRect gives the view's bounds in its own coordinates; offsetting them by its
     * on-screen location makes them comparable with raw touch positions.
     */
    private boolean isPointInView(@NonNull View view, int x, int y) {
        Rect outRect = new Rect();
        int[] location = new int[2];
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    @Nullable
    private static ImageView createCloseCircle() {
        ImageView closeCircle = null;
        try {
            Application app = SdkCore.getApplication();
            // Prefers the application context and falls back to the current activity; with
            // neither, null is returned and no circle is shown.
            Context context = app != null ? app.getApplicationContext() : SdkManager.getInstance().getCurrentActivity();
            if (context != null) {
                closeCircle = new ImageView(context);

                GradientDrawable gradientDrawable = new GradientDrawable();

                gradientDrawable.setColor(Color.LTGRAY);
                gradientDrawable.setShape(GradientDrawable.OVAL);
                // A light gray oval with a 5 px red border, shown at 40 percent opacity; the red
                // color filter tints the loaded cancel icon.
                gradientDrawable.setStroke(5, Color.RED);

                closeCircle.setAlpha(0.4f);

                DisplayUtils.setViewBackground(closeCircle, gradientDrawable);
                closeCircle.setColorFilter(Color.RED);

                ImageLoader.getInstance().loadImage(ImagePaths.cancelWhite, closeCircle);
            }
        } catch (Exception e) {
            // Any failure is logged and null returned, and the caller checks for null before using
            // the circle.
            Logger.logError("Failed creating close circle. message: %s. ", e.getMessage());
        }
        return closeCircle;
    }
}
