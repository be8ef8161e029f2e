package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public class PromotionPresenter implements BroadcastBus.BroadcastListener, Cta.CtaListener, PromotionListener2 {
    /**
     * A callback for the presenter to notify UI status
     */
    @Nullable
    private PromotionCallback callback;

    /**
     * The promotion to show
     */
    private WMPromotionObject promotion;

    /**
     * The promotion views shown on screen
     */
    @Nullable
    private List<PromotionView2> promotionViews;

    /**
     * Constructor for presenter
     *
     * @param promotion A promotion to show
     * @param callback  A callback to notify when the promotion is hidden or shown on screen
     */
    public PromotionPresenter(WMPromotionObject promotion, PromotionCallback callback) {
        this.promotion = promotion;
        this.callback = callback;
    }

    /**
     * Show a promotion view to the end user
     */
    public void show() {

        // start listening to broadcast messages for dismissing view on some cases
        BroadcastBus.getInstance().register(this,
                "walkme.sdk.BACK_BUTTON_PRESSED",
                "walkme.sdk.BUS_KEY_STOP_CAMPAIGN");

        // The views are built on the main thread after this method returns, so promotionViews is
        // still null at the time onShown fires below.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // create promotion views and add them to root view to be visible on screen
                    promotionViews = PromotionViewFactory.createViews(promotion, PromotionPresenter.this, PromotionPresenter.this);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        });

        // Called right after posting, so onShown runs before the views exist, and it runs even
        // when createViews later fails or returns null.
        if (callback != null) {
            // notify caller that promotion is shown
            callback.onShown();
        }
    }

    /**
     * Hide promotion view, if presented on screen
     */
    public void hide() {

        // View removal is posted to the main thread, while the callback, the unregister and the
        // destroyed event below run at once on the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (promotionViews != null) {
                    for (PromotionView2 promotionView : promotionViews) {
                        try {
                            AdConfig appDefModel = SdkManager.getInstance().getAppData();
                            // Only when both the app definition and the user's status turn
                            // accessibility on, the content under the promotion is made focusable
                            // again and gets focus 300 ms later.
                            if (appDefModel!=null && appDefModel.isAccessibilityEnabled() && UserData.getInstance().getAccessibilityStatus().equals("enabled")){
                                // Assumes the promotion view's parent is a ViewGroup whose first
                                // child is the content that scheduleAccessibilityFocus hid. A
                                // failure is logged and the dismiss below still runs.
                                final View child = ((ViewGroup) promotionView.getParent()).getChildAt(0);
                                child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            child.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                        } catch (Exception e) {
                                            Logger.logError("failed to sendAccessibilityEvent " + e.getMessage());
                                        }
                                    }
                                }, 300);
                            }
                        } catch (Exception e) {
                            Logger.logError("failed to setImportantForAccessibility " + e.getMessage());
                        }
                        // Runs even when the accessibility restore above threw, so the view is
                        // always dismissed.
                        promotionView.dismiss();
                    }
                    promotionViews.clear();
                    // Set to null after clearing so that a second hide or a pauseViews call finds
                    // nothing to act on.
                    promotionViews = null;
                }
            }
        });

        // discard callback
        callback = null;
        // stop listening to broadcast messages
        BroadcastBus.getInstance().unregister(this);

        // notify broadcast receiver that promotion destroyed
        Bundle eventData = new Bundle();
        // Assumes promotion is non-null. The constructor does not check it.
        eventData.putLong("promotion_id", promotion.getPromotionId());
        BroadcastBus.getInstance().dispatch("walkme.sdk.PROMOTION_DESTROYED", eventData);
    }

    /**
     * Notify caller that onCtaTriggered
     */
    private void notifyCta(long ctaId, @Nullable String cta) {
        // Exceptions thrown by the callback are swallowed so that a failing listener cannot break
        // the CTA or broadcast path.
        try {
            if (this.callback != null && cta != null) {
                this.callback.onCtaTriggered(promotion, cta, ctaId);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * {@link Cta.CtaListener#onCtaClicked(Cta)}
     */
    @Override
    public void onCtaClicked(@NonNull Cta cta) {
        notifyCta(cta.getCtaId(), cta.getCta());
    }

    /**
     * {@link Cta.CtaListener#onCtaTracked(long, String, long)}
     */
    @Override
    public void onCtaTracked(long ctaId, @Nullable String cta, long promotionId) {
        notifyCta(ctaId, cta);
    }

    /**
     * {@link Cta.CtaListener#onCtaStyleChanged(int, Integer, int)}
     */
    @Override
    public void onCtaStyleChanged(int componentPathHash, Integer ctaIndices, int promotionId) {
        try {
            PromotionRunner.getInstance().trackStepEnd(promotion, componentPathHash, ctaIndices, promotionId);
        } catch (Exception e) {
            Logger.logError("failed to send slide clicked " + e);
        }
    }

    /**
     * {@link Cta.CtaListener#onCtaLayoutChanged(int, Integer, int)}
     */
    @Override
    public void onCtaLayoutChanged(int componentPathHash, Integer designIndices, int promotionId) {
        try {
            PromotionRunner.getInstance().trackStepShown(promotion, componentPathHash, designIndices, promotionId);
        } catch (Exception e) {
            Logger.logError("failed to send transfer slide" + e);
        }
    }

    /**
     * A method call on broadcast message - sends a cancel cta for non launcher promotions
     * when the message is in the subscribed event keys
     */
    @Override
    public void onBroadcast(@NonNull String key, Bundle extras) {
        try {
            Logger.logDebug("onBroadcastEvent() called with key: %s", key);
            switch (key) {
                case "walkme.sdk.BUS_KEY_STOP_CAMPAIGN":
                case "walkme.sdk.BACK_BUTTON_PRESSED":
                    // Launcher promotions are left open on back press or campaign stop. Other
                    // promotions report a cancel CTA with id -1.
                    if (!promotion.isLauncher()) {
                        notifyCta(-1, "abbi://cancel");
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Has an effect only before hide(), because hide() sets the callback to null.
     */
    @Override
    public void onClosed() {
        if (callback != null) {
            // notify caller that view closed
            callback.onHidden();
        }
    }

    /**
     * Forwards the pause to each view. If one view throws, the views after it are skipped.
     */
    public void pauseViews() {
        try {
            if (promotionViews != null) {
                for (PromotionView2 promotionView : promotionViews) {
                    promotionView.onPause();
                }
            }
        } catch (Exception e) {
            Logger.logError("" + e.getMessage());
        }
    }

    /**
     * An interface defines callback to notify
     *  1. on view visibility changed
     *  2. on a triggered cta, with the promotion, the cta and its id.
     */
    public interface PromotionCallback {
        void onShown();

        void onHidden();

        void onCtaTriggered(WMPromotionObject promotion, String cta, long ctaId);
    }
}
