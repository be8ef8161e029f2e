/*
 * Chooses and places the promotion views for a promotion. It resolves the front root view, or the
 * target's root for a walkthrough step with a target view, and finds that root's content group.
 * Layout params come from the visible size, the action-bar offset, navigation-bar insets and
 * accessibility settings. It then creates the PromotionView2 subclass that fits the campaign type
 * and step. The primary view goes into the content group, and any extra mask view goes into the
 * content of the root just below. PromotionPresenter calls this on the main thread and later
 * dismisses each returned view.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

class PromotionViewFactory {

    /**
     * @return The relevant views of this promotion or null.
     */
    @Nullable
    static List<PromotionView2> createViews(WMPromotionObject promotion, Cta.CtaListener urlNavigator, PromotionListener2 closeListener) {

        // A missing type or no current activity returns null, so the presenter ends up with no
        // views.
        CampaignEnums.CampaignType promotionType = promotion.getCls();
        if (promotionType == null) {
            Logger.logError("Promotion has no type, can't create new instance of promotion view");
            return null;
        }

        // get current activity
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity == null) {
            return null;
        }

        // get root views
        List<View> rootViews = DisplayUtils.getRootViews();

        View rootView = DisplayUtils.getFrontRootView();
        View anchorView = null;
        // get anchor view if needed (WT or SWT)
        if (promotionType == CampaignEnums.CampaignType.WALKTHROUGH || promotionType == CampaignEnums.CampaignType.SWT) {
            PromotionSteps promotionGroup = (PromotionSteps) promotion;
            // check if currentStep step is WT step
            if (promotionGroup.isCurrentStepWT() &&
                    promotionGroup.getTarget() != null &&
                    promotionGroup.getTarget().getView() != null) {
                anchorView = promotionGroup.getTarget().getView();
                rootView = promotionGroup.getTarget().getView().getRootView();
            }
        }

        // get root context
        Context promotionContext = rootView != null ? rootView.getContext() : activity;

        // get current activity actionBar state
        boolean hasActionBar = JsonUtils.hasActionBar(activity);

        // check if accessibility enabled
        AdConfig adConfig = SdkManager.getInstance().getAppData();
        // Accessibility handling needs both the app config flag and a user status of exactly
        // "enabled".
        boolean isAccessibilityEnabled = adConfig != null && adConfig.isAccessibilityEnabled() && UserData.getInstance().getAccessibilityStatus().equals("enabled");

        // get content in current activity, maybe null
        ViewGroup contentGroup = rootView != null ? findContentGroup(rootView, hasActionBar) : null;
        // calculate size of view - depend on screen size
        Point viewSize = DisplayUtils.getViewSizeExcludingNavButtons(contentGroup);

        // init offset for wm views when declared under actionBar or statusBar
        int contentOffset = 0;
        if (hasActionBar) {
            // With an action bar, views are pushed down by the status-bar height.
            contentOffset = DisplayUtils.getStatusBarHeight(activity);
        }

        if (!isAccessibilityEnabled){
            // When more than one root is present and the content is not in an activity,
            // fit the view to the visible rect of the content.
            if (rootViews.size() > 1 && contentGroup != null && !(contentGroup.getContext() instanceof Activity)){
                Rect contentViewRect = ViewLocator.getGlobalVisibleRect(contentGroup);
                viewSize.x = contentViewRect.width();
                viewSize.y = contentViewRect.height();
                contentOffset = contentViewRect.top;
            }
        }

        if (isAccessibilityEnabled){
            // When the content group is the anchor's root, attach to the parent of the anchor's container instead
            if (anchorView != null && contentGroup == anchorView.getRootView()) {
                View contentAnchor = DisplayUtils.findRootContainer(anchorView);
                if (contentAnchor != null && contentAnchor.getParent() instanceof ViewGroup) {
                    contentGroup = (ViewGroup) contentAnchor.getParent();
                }
            }
            // always set the top offset in 0 when accessibility enabled
            contentOffset = 0;
            // Under accessibility, the size is the content group's laid-out width and height,
            // replacing the screen-based size.
            if (contentGroup!=null){
                viewSize.x = contentGroup.getWidth();
                viewSize.y = contentGroup.getHeight();
            }
        }

        RelativeLayout.LayoutParams promotionLayoutParams;
        // On API 23 and below, FrameLayout content gets the full width and the offset added to the
        // height, with no margins. Otherwise navigation-bar insets are cut from the width; for
        // example 1920 wide with 0 left and 126 right gives 1794 wide with a right margin of 126.
        if (contentGroup instanceof FrameLayout && Build.VERSION.SDK_INT<=23) {
            // frame layout content on API 23 and below
            promotionLayoutParams = new RelativeLayout.LayoutParams(viewSize.x, viewSize.y + contentOffset);
        } else {
            int left = DisplayUtils.getNavBarHeightRotation270(activity);
            int right = DisplayUtils.getNavBarHeightRotation90(activity);
            promotionLayoutParams = new RelativeLayout.LayoutParams(viewSize.x - left - right, viewSize.y);
            promotionLayoutParams.topMargin = contentOffset;
            promotionLayoutParams.leftMargin = left;
            promotionLayoutParams.rightMargin = right;
        }

        // Only this primary view is added to contentGroup below; later list entries are attached
        // separately.
        PromotionView2 promotionView = null;
        List<PromotionView2> promotionViews = new ArrayList<>();
        // create the view

        switch (promotionType) {
            case PROMOTION:
                // A plain promotion gets a wait-step view built from the promotion itself.
                promotionView = new WaitStepPromotionView(promotionContext, promotionLayoutParams, promotion, urlNavigator);
                promotionViews.add(promotionView);
                if (contentGroup!=null){
                    scheduleAccessibilityFocus(contentGroup, promotionView, promotion);
                }
                break;
            case WALKTHROUGH:
            case SWT:
                PromotionStep promotionStep = ((PromotionSteps) promotion).getCurrentStep();

                if (promotionStep != null) {
                    // A non-WT step gets a wait-step view built from the step rather than the
                    // group; WT steps get a tooltip view when they have a tooltip component,
                    // otherwise a positioned view.
                    if (!promotion.isCurrentStepWT()) {
                        promotionView = new WaitStepPromotionView(promotionContext, promotionLayoutParams, promotionStep, urlNavigator);
                    } else if (promotionStep.hasTooltipComponent()) {
                        promotionView = new TooltipView2(promotionContext, promotionLayoutParams, promotion, urlNavigator);
                    } else {
                        promotionView = new PositionedPromotionView(promotionContext, promotionLayoutParams, promotion, urlNavigator);
                    }

                    // add close listener
                    promotionView.setListener(closeListener);
                    if (isAccessibilityEnabled){
                        // Fixed elevation under accessibility; it is raised further below only if
                        // the content sits higher still.
                        ViewCompat.setElevation(promotionView, 100);
                    }
                    promotionViews.add(promotionView);
                }
                // Only under accessibility, for a WT step, and with more than one root, is a mask
                // built for the root below the top one.
                if (isAccessibilityEnabled && promotion.isCurrentStepWT() && rootViews.size()>1){
                    // create a mask view for the root below the top one
                    Point screenSize = DisplayUtils.getScreenSize();
                    ViewGroup mask = findContentGroup(rootViews.get(rootViews.size()-2), hasActionBar);
                    // The mask size is clamped to the screen size in each dimension.
                    Point maskSize = new Point(Math.min(mask.getWidth(), screenSize.x), Math.min(mask.getHeight(), screenSize.y));
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(maskSize.x, maskSize.y);
                    // The mask is pushed down by the status-bar height regardless of action bar
                    // state.
                    layoutParams.topMargin = DisplayUtils.getStatusBarHeight(activity);

                    MaskPromotionView maskPromotionView = new MaskPromotionView(promotionContext, promotion, layoutParams);
                    // add the mask view only if the step has a mask component
                    if (maskPromotionView.hasMask()){
                        promotionViews.add(maskPromotionView);
                    }
                }
                break;
            case LAUNCHER:
                // Launchers, surveys and native surveys all get the same layout params and URL
                // navigator.
                promotionView = new LauncherPromotionView(promotionContext, promotionLayoutParams, promotion, urlNavigator);
                promotionViews.add(promotionView);
                break;
            case SURVEY:
                promotionView = new SurveyPromotionView(promotionContext, promotionLayoutParams, promotion, urlNavigator);
                promotionViews.add(promotionView);
                break;
            case NATIVE_SURVEY:
                promotionView = new SurveyView(promotionContext, promotionLayoutParams, promotion, urlNavigator);
                promotionViews.add(promotionView);
                 if (contentGroup!=null){
                     scheduleAccessibilityFocus(contentGroup, promotionView, promotion);
                 }
                break;
            default:
                // Unknown types return null before anything is attached.
                return null;
        }

        if (contentGroup != null && promotionView != null) {
            // keep the view elevated above the content's elevation
            float parentElevation = ViewLocator.getMaxElevation(contentGroup);
            if (parentElevation > ViewCompat.getElevation(promotionView)) {
                // Raises the view one step above the content's highest elevation; for example a
                // content maximum of 8 and a view at 0 gives 9.
                ViewCompat.setElevation(promotionView, Math.min(parentElevation + 1, Float.MAX_VALUE));
            }
            contentGroup.addView(promotionView);
        }

        // Every extra view goes to the content of the same root, the second from the top, falling
        // back to the activity's android.R.id.content. With fewer than two roots the extra views
        // are returned but not attached.
        if (promotionViews.size() > 1) {
            int index = rootViews.size() - 2;
            for (int i = 1; i < promotionViews.size(); i++) {
                PromotionView2 view = promotionViews.get(i);
                if (index >= 0) {
                    ViewGroup contentView = findContentGroup(rootViews.get(index), hasActionBar);
                    if (contentView == null) {
                        View decorView = activity.getWindow().peekDecorView();
                        if (decorView != null) {
                            contentView = (ViewGroup) decorView.findViewById(android.R.id.content);
                        }
                    }
                    if (contentView != null) {
                        contentView.addView(view);
                    }
                }
            }
        }

        return promotionViews;
    }

    /**
     * With an action bar the root itself is used; otherwise android.R.id.content inside it,
     * falling back to the root. A null root without an action bar returns null.
     */
    private static ViewGroup findContentGroup(View promotionRootView, boolean hasActionBar) {
        ViewGroup viewGroup = null;
        if (promotionRootView != null  && !hasActionBar) {
            viewGroup = (ViewGroup) promotionRootView.findViewById(android.R.id.content);
        }
        if (viewGroup == null) {
            viewGroup = (ViewGroup) promotionRootView;
        }
        return viewGroup;
    }

    /**
     * Hides the content's first child from accessibility so focus can move to the promotion. After
     * 300 ms it sends a focus event to the view JsonUtils selects. The delayed run happens after
     * the addView that follows the call.
     */
    private static void scheduleAccessibilityFocus(ViewGroup contentView, final PromotionView2 promotionView, final WMPromotionObject promotion) {
        try {
            AdConfig appDefModel = SdkManager.getInstance().getAppData();
            if (appDefModel!=null && appDefModel.isAccessibilityEnabled() && UserData.getInstance().getAccessibilityStatus().equals("enabled")) {
                if (Build.VERSION.SDK_INT >= 19) {
                    // IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS exists only from API 19,
                    // hence the version check.
                    contentView.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            View focusView = JsonUtils.getAccessibilityFocusView(promotionView, promotion.getPromotionId());
                            if(focusView != null) {
                                focusView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        } catch (Exception e) {
                            Logger.logError("failed to setImportantForAccessibility " + e.getMessage());
                        }
                    }
                }, 300);
            }
        } catch (Exception e) {
            Logger.logError("failed to setImportantForAccessibility " + e.getMessage());
        }
    }

}
