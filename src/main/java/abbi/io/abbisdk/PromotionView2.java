/*
 * Base RelativeLayout for promotion overlays. The constructor centers the view in its parent and
 * tags it. Subclasses set contentView and optionally shadowView, then call animateIn, which stores
 * the AnimationConfig so dismiss can slide the content out with the same config. The view leaves
 * its parent when an exit animation ends, or at once when no animator is made or an error occurs.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class PromotionView2 extends RelativeLayout {

    /**
     * Animation config to handle promotion animation
     */
    @Nullable
    protected AnimationConfig animationConfig;

    /**
     * Set by subclasses; when null, animateIn and dismiss only animate this view itself.
     */
    @Nullable
    protected PromotionLayout contentView;

    /**
     * Animated in only together with contentView; it is not animated out and leaves with this
     * view.
     */
    @Nullable
    protected FrameLayout shadowView;

    /**
     * Listener used to notify that promotion view has been closed or dismissed by user.
     */
    @Nullable
    protected PromotionListener2 closeListener;

    /**
     * The same object handed to setLayoutParams, so the rule added in the constructor applies to
     * this view.
     */
    protected RelativeLayout.LayoutParams layoutParams;

    public PromotionView2(Context context, @NonNull LayoutParams layoutParams) {
        super(context);
        setLayoutParams(layoutParams);
        // Mutates the caller's params object, so anyone holding it sees CENTER_IN_PARENT as well.
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);
        this.layoutParams = layoutParams;
        setTag("WALKME_VIEW");
    }

    /**
     * Empty hook; PromotionPresenter calls it on every shown view when pausing.
     */
    public void onPause(){

    }

    /**
     * Dismiss the promotion from current root view
     */
    public void dismiss() {
        // The content slides out with the saved config and this view with none. Both exit paths
        // remove this whole view, so whichever ends first detaches it and the second finds no
        // parent.
        if (contentView != null) {
            animateOut(contentView, this.animationConfig);
        }
        animateOut(this, null);
    }

    private void removeFromParent() {
        try {
            // remove promotion view
            if (this.getParent() != null) {
                ((ViewGroup) this.getParent()).removeView(this);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    protected void animateIn(@Nullable AnimationConfig animationConfig) {
        // save animation config for later (dismiss)
        this.animationConfig = animationConfig;

        // This view is animated with a null config first, then the content and shadow with the
        // given one.
        animateView(this, null);

        if (contentView != null) {

            animateView(contentView, animationConfig);

            if (shadowView != null){
                animateView(shadowView, animationConfig);
            }
        }

    }

    protected void animateView(View view, @Nullable AnimationConfig animationConfig){
        try {
            // animate the view in
            ObjectAnimator slideInAnimator = ViewSlideAnimator.createSlideAnimator(view, animationConfig, true);
            // A null animator means no animation; the view simply appears in place.
            if (slideInAnimator != null) {
                slideInAnimator.start();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    private void animateOut(View view, @Nullable AnimationConfig animationConfig){
        try {

            // animate the view out
            ObjectAnimator slideOutAnimator = ViewSlideAnimator.createSlideAnimator(view, animationConfig, false);
            // start animation if available
            if (slideOutAnimator != null) {
                // Removes this overlay, not the animated view passed in.
                slideOutAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeFromParent();
                    }
                });
                slideOutAnimator.start();
            } else {
                // animation is not available, we remove the view immediately
                removeFromParent();
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            // Removes even on failure, so a broken animator does not leave the overlay attached.
            removeFromParent();
        }
    }

    /**
     * Set close listener
     */
    public void setListener(PromotionListener2 closeListener) {
        // Stored for subclasses; this base class never calls it.
        this.closeListener = closeListener;
    }

}
