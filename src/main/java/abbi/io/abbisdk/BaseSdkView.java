/*
 * Base for the power-mode screens that sit over the host app. Each subclass shares one
 * ComponentHolder and passes control to the next screen through setActiveView, which hands the new
 * view to the holder's manager. The constructor subscribes to a fixed set of BroadcastBus keys.
 * register adds the touch listener, and unregister removes both listeners and clears the cache
 * listeners; subclasses extend these and call super. Dialogs go through showStyledDialog and
 * styleDialog, which track the visible AlertDialog in currentDialog so a configuration-change
 * broadcast can dismiss and re-show it. Helpers cover a highlight overlay, a loading fragment, and
 * starting, resetting and leaving power mode.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class BaseSdkView implements BroadcastBus.BroadcastListener, TouchListenerRegistry.TouchEventListener, BubbleController {

    /**
     * Set to true just before the configuration-change dismiss. The dismiss listener installed in
     * styleDialog then keeps currentDialog instead of clearing it, and resets this flag to false
     * on that one dismiss.
     */
    private boolean dismissingForConfigChange = false;

    @NonNull
    protected ComponentHolder sdkContext;

    @Nullable
    private AlertDialog currentDialog;
    @Nullable
    private View overlayView;

    @NonNull
    private static String LOADER_TAG = "WALKME_FRAGMENT_LOADER";

    public BaseSdkView(@NonNull ComponentHolder sdkContext) {
        this.sdkContext = sdkContext;
        // Registration happens in the constructor, not in register(), so the view gets bus events
        // from the moment it is built until unregister() removes it. Subclasses act on keys this
        // class ignores by overriding onBroadcast.
        BroadcastBus.getInstance().register(this,
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN",
                "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE",
                "walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE",
                "walkme.sdk.KEY_SHOUTOUT_STARTED",
                "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN",
                "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN",
                "BUS_KEY_TOKEN_EXPIRED",
                "walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE",
                "walkme.sdk.KEY_SEND_LOGS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.KEY_SYNC_APP",
                "walkme.sdk.IS_APP_FOREGROUND",
            "BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN");
    }

    /**
     * Only the touch listener is added here. Subclasses call super and then install their own
     * cache listeners.
     */
    public void register() {
        TouchListenerRegistry.getInstance().addListener(this);
    }

    public void unregister() {
        TouchListenerRegistry.getInstance().removeListener(this);
        BroadcastBus.getInstance().unregister(this);
        // The bubble and precise-capture listeners are reset only when the holder has a cache;
        // without a cache there is nothing to clear.
        if (sdkContext != null && isSdkReady()) {
            sdkContext.getCache().setBubbleClickListener(null);
            sdkContext.getCache().setPreciseCaptureListener(null);
        }
    }

    protected boolean isSdkReady() {
        // True only when the holder has a cache. Methods that call getCache() test this first.
        return sdkContext != null && sdkContext.hasCache();
    }

    @Nullable
    protected OverlayController getSessionController() {
        // Returns the cache, or null when there is no holder. Subclasses treat a non-null result
        // as a readiness check.
        return sdkContext != null ? sdkContext.getCache() : null;
    }

    // BubbleController methods
    // ------------------------
    @Override
    public void open() {
    }

    /**
     * Empty bubble hooks. Subclasses that react to expanding or closing the bubble override them
     * and call super first.
     */
    @Override
    public void setExpanded(boolean expanded) {

    }

    @Override
    public void close() {
    }
    // ------------------------

    // TouchEventListener methods
    // ------------------------
    @Override
    public void onTouchEvent(MotionEvent event) {
    }
    // ------------------------

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Layers are refreshed only with a cache and an active session; otherwise the visibility
        // change is ignored.
        if (sdkContext != null && isSdkReady() && SessionStateManager.getInstance().isActive()) {
            sdkContext.getCache().refreshLayers();
        }
    }


    /**
     * Walks the view tree depth-first. Each TextView with pure white text is switched to black,
     * and on API 17 and up it is forced left-to-right. ViewGroups are descended child by child,
     * and other views are left alone. A failure on one TextView is logged and does not stop its
     * siblings.
     */
    private void applyTextStyle(View v) {
        if(v instanceof TextView) {
            try {
                TextView tv = (TextView) v;
                if (tv.getCurrentTextColor() == Color.WHITE)
                    tv.setTextColor(Color.BLACK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    tv.setTextDirection(View.TEXT_DIRECTION_LTR);
                    tv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            }
            catch (Throwable e) {
                Logger.logError(""+e.getMessage());
            }
        }
        else if (v instanceof ViewGroup) {
            for (int i=0; i<((ViewGroup)v).getChildCount(); i++) {
                applyTextStyle(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * Plain dialog with no custom title, through the same styling path as titled dialogs.
     */
    protected void showDialog(@NonNull AlertDialog.Builder dialogBuilder) {
        showTitledDialog(dialogBuilder, null, null);
    }

    protected void showTitledDialog(@NonNull AlertDialog.Builder dialogBuilder, @Nullable String title, @Nullable String description) {
        showStyledDialog(dialogBuilder, title, description, Color.BLACK);
    }

    /**
     * Builds the dialog, replaces any tracked one, and makes it non-cancelable. A custom title
     * block is added only when a title is given, and the dialog is then shown and styled. Any
     * exception is logged and aborts the rest, so the dialog may not appear.
     */
    protected void showStyledDialog(@NonNull AlertDialog.Builder dialogBuilder, @Nullable String title, @Nullable String description, int titleColor) {
        try {
            // This dismiss fires the old dialog's dismiss listener, which clears currentDialog
            // unless a configuration-change dismiss is in progress.
            if (currentDialog != null && currentDialog.isShowing())
                currentDialog.dismiss();

            final AlertDialog dialog = dialogBuilder.create();
            // Builders with items, such as the simulate menu, give a list here after create(). A
            // message-only dialog yields null and skips the divider styling.
            final ListView listView = dialog.getListView();

            if(listView != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        listView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        listView.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                }
                catch (Throwable e) {
                    Logger.logError(""+e.getMessage());
                }
                listView.setDivider(new ColorDrawable(Color.parseColor(ThemeConfig.colorLightGray)));
                // Divider height is in pixels.
                listView.setDividerHeight(2);
            }
            // With both set, back presses and outside taps do nothing. The dialog closes only
            // through its buttons or an explicit dismiss.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Buttons exist only once the dialog is shown, so recoloring has to wait for
                    // this callback. getButton returns null for a button the builder never
                    // defined.
                    currentDialog = dialog;
                    Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if(negativeBtn != null) negativeBtn.setTextColor(Color.parseColor(ThemeConfig.colorGray));
                    Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if(positiveBtn != null) positiveBtn.setTextColor(Color.parseColor(ThemeConfig.colorPrimary));
                }
            });

            if (!TextUtils.isEmpty(title)) {
                // The title views use the current activity as their context.
                LinearLayout dialogTitle = new LinearLayout(SdkManager.getInstance().getCurrentActivity());
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        dialogTitle.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        dialogTitle.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                }
                catch (Throwable e) {
                    Logger.logError(""+e.getMessage());
                }
                int padding = DisplayUtils.dpToPx(5);
                dialogTitle.setPadding(padding, padding, padding, padding);
                dialogTitle.setOrientation(LinearLayout.VERTICAL);

                LinearLayout titleLayout = new LinearLayout(SdkManager.getInstance().getCurrentActivity());
                LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // dpToPx converts to pixels. As passed, the left margin is 10 dp and the top,
                // right and bottom margins are 5 dp.
                int marginLR = DisplayUtils.dpToPx(10);
                int marginTB = DisplayUtils.dpToPx(5);
                titleLayoutParams.setMargins(marginLR, marginTB, marginTB, marginTB);
                titleLayout.setLayoutParams(titleLayoutParams);
                titleLayout.setOrientation(LinearLayout.VERTICAL);

                final TextView alertTitle = new TextView(SdkManager.getInstance().getCurrentActivity());
                alertTitle.setTextSize(20f);
                alertTitle.setLineSpacing(1f,1f);
                alertTitle.setText(title);
                alertTitle.setTypeface(null, Typeface.BOLD);
                alertTitle.setTextColor(titleColor);
                titleLayout.addView(alertTitle);

                // The description is added only inside the title block, so a description without a
                // title is not shown.
                if (!TextUtils.isEmpty(description))
                {
                    final TextView alertDescription = new TextView(SdkManager.getInstance().getCurrentActivity());
                    alertDescription.setTextSize(18f);
                    alertDescription.setLineSpacing(1f,1f);
                    alertDescription.setText(description);
                    titleLayout.addView(alertDescription);
                }

                dialogTitle.addView(titleLayout);

                dialog.setCustomTitle(dialogTitle);
            }
            // show() comes before styleDialog because the dialog's window content is laid out only
            // after showing.
            dialog.show();
            styleDialog(dialog);
        }
        catch (Exception e) {
            Logger.logError("setDialogStyle "+e.getMessage());
        }
    }

    /**
     * Tags the decor view and schedules text restyling 50 ms later on the main thread. It also
     * records the dialog as current and installs the dismiss and cancel listeners that forget it.
     * Subclasses may call this directly for dialogs they show themselves.
     */
    protected void styleDialog(@NonNull final AlertDialog dialog) {
        try {
            View decorView = dialog.getWindow().peekDecorView();
            if (decorView != null) {
                decorView.setTag("WALKME_VIEW");
            }
            // The 50 ms delay gives the dialog time to lay out before findDialogLayout searches
            // the decor view and applyTextStyle walks it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        View decorView = dialog.getWindow().peekDecorView();
                        if (decorView != null) {
                            View fullView = DisplayUtils.findDialogLayout(new WeakReference<View>(decorView));
                            if (fullView != null) {
                                applyTextStyle(fullView);
                            }
                        }

                    }
                    catch (Exception e) {
                        Logger.logError(""+e.getMessage());
                    }
                }
            }, 50);
            currentDialog = dialog;
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // A configuration-change dismiss is followed straight away by show(), so the
                    // dialog stays tracked and only the flag is reset. Any other dismiss forgets
                    // it.
                    if (dismissingForConfigChange) {
                        dismissingForConfigChange = false;
                        return;
                    }
                    currentDialog = null;
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    currentDialog = null;
                }
            });

        }
        catch (Exception e) {
        }
    }

    /**
     * Handles configuration changes, fetched data and the two token-expiry keys. The other
     * registered keys do nothing here and are left to subclasses, which call super first.
     */
    @Override
    public void onBroadcast(String key, Bundle data) {

        if ("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED".equals(key)) {
            try {
                // Posted to the main looper so the dismiss and re-show happen on the UI thread,
                // whichever thread delivered the broadcast.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (currentDialog != null) {
                                try {
                                    // The flag must be set before dismiss() so the dismiss
                                    // listener keeps currentDialog. The finally block shows the
                                    // dialog again even if dismiss() threw.
                                    dismissingForConfigChange = true;
                                    currentDialog.dismiss();
                                } catch (Exception e) {
                                    Logger.logError("focus change on presented alert:  " + e);
                                } finally {
                                    currentDialog.show();
                                }
                            }
                        }
                        catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                Logger.logError("something went wrong with configuration change " + e.getMessage());
            }
        }

        if("walkme.sdk.DATA_FETCHED".equals(key)) {
            // Promotions are cleared and campaigns dismissed only in an active session that is not
            // in recovery state.
            if (SessionStateManager.getInstance().isActive() && !SessionStateManager.getInstance().isRecoveryState()) {
                PromotionLoader promoSnapshot = PromotionManager.getInstance().getPromoSnapshot();
                if (promoSnapshot != null)
                {
                    promoSnapshot.clearPromotions();
                }
                dismissAllCampaigns();
            }
        }

        // Plain expiry ends power mode quietly. The re-login variant below does the same and then
        // also offers a login dialog.
        if ("BUS_KEY_TOKEN_EXPIRED".equals(key)) {
            if(SessionStateManager.getInstance().isActive()) {
                dismissAllCampaigns();
                exitPowerMode();
            }
        }

        else if ("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN".equals(key)) {
            if(SessionStateManager.getInstance().isActive()) {
                dismissAllCampaigns();
                exitPowerMode();
                // Ask the user to log in again
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showLoginDialog("Token Expired", "Your login has expired. Please re-login in order to continue using Power Mode");
                    }
                });
            }
        }
    }

    /**
     * Cancel only closes the dialog; Login switches the active view to a LoginStep on the same
     * holder. The dialog goes through showDialog, so it is tracked and styled like the others.
     */
    private void showLoginDialog(String title,String message) {
        try {
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeConfig.alertDialogTheme);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setActiveView(new LoginStep(sdkContext));
                }
            });
            showDialog(builder);

        }catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * On the main thread, replaces any existing overlay with a new highlight built around drawRect
     * in the alert color and adds it to the activity's decor. With no activity or no decor view,
     * nothing happens.
     */
    protected void showOverlay(@Nullable final RectF drawRect) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = SdkManager.getInstance().getCurrentActivity();

                    if (activity == null) return;

                    View view = activity.getWindow().peekDecorView();
                    if (view == null) return;
                    ViewGroup decorView = (ViewGroup)view;

                    // Removing the old overlay first keeps a single highlight on screen across
                    // repeated calls.
                    if(overlayView != null && overlayView.getParent() != null) {
                        ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                        overlayView = null;
                    }

                    overlayView = DisplayUtils.createHighlightLayout(drawRect, Color.parseColor(ThemeConfig.colorRedAlert), 10);
                    decorView.addView(overlayView);
                }
                catch (Exception e) {
                    Logger.logError(e.toString());
                }
            }
        });
    }

    /**
     * overlayView is read when the runnable runs, not when it is posted. If showOverlay ran in
     * between, the newer overlay is the one removed. For example, removeOverlayDelayed(2000)
     * followed by showOverlay after 500 ms removes the second highlight at 2000 ms.
     */
    protected void removeOverlayDelayed(int timeMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(overlayView != null && overlayView.getParent() != null) {
                        ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                        overlayView = null;
                    }
                }
                catch (Exception e) {
                    Logger.logError(e.toString());
                }
            }
        }, timeMillis);
    }

    public boolean isCampaignActive() {
        // Returns the cache's hideFullScreenLayer result, or false when there is no cache.
        return isSdkReady() && sdkContext != null && sdkContext.getCache().hideFullScreenLayer();
    }

    /**
     * Lets a view handle the back key; the base view does not.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Falls back to a phone layout when no Application is available; otherwise it is phone only if
     * DisplayUtils does not report a tablet.
     */
    protected boolean isPhoneLayout() {
        Application application = SdkCore.getApplication();
        return application == null || !DisplayUtils.isTablet(application);
    }

    /**
     * Installs the bubble state as the cache's capture listener. Without a cache the action is
     * dropped, not queued.
     */
    protected void runAction(BubbleStateApplier action) {
        if(sdkContext != null && isSdkReady()){
            sdkContext.getCache().setCaptureListener(action);
        }
    }

    /**
     * The manager performs the actual switch. An exception is logged and leaves the current view
     * unchanged.
     */
    protected void setActiveView(BaseSdkView view) {
        try{
            if(sdkContext != null) sdkContext.getManager().setCurrentView(view);
        }
        catch(Exception e){
            Logger.logError(""+e.getMessage());
        }
    }


    /**
     * Posts the work to the main looper. It adds a LoadingFragment over android.R.id.content with
     * a fade, tagged LOADER_TAG. commitAllowingStateLoss lets the add go through even after the
     * activity has saved its state.
     */
    protected void addLoaderFragment() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    Activity activity = SdkManager.getInstance().getCurrentActivity();
                    if (activity == null) return;
                    final int fragment_holder = android.R.id.content;
                    LoadingFragment loader = new LoadingFragment();
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                    transaction.add(fragment_holder, loader, LOADER_TAG);
                    transaction.commitAllowingStateLoss();

                } catch (Exception e) {
                    Logger.logError(" addLoaderFragment failed :  " + e.getMessage());
                }
            }
        });
    }
    /**
     * Posted to the same main looper as the add. When both are called from one thread, the add
     * runnable therefore runs first.
     */
    void removeLoaderFragment() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    Activity activity = SdkManager.getInstance().getCurrentActivity();

                    if (activity == null)
                        return;

                    FragmentManager fragmentManager = activity.getFragmentManager();
                    // The add is committed asynchronously; a quick answer would otherwise find no
                    // loader yet and leave it covering the screen.
                    fragmentManager.executePendingTransactions();
                    Fragment fragment = fragmentManager.findFragmentByTag(LOADER_TAG);


                    if (fragment != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                        Logger.logDebug("remove fragment with tag  = ");

                        // Like the add, this uses commitAllowingStateLoss(), so a removal after
                        // the activity state is saved still goes through.
                        transaction.remove(fragment).commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    Logger.logError(" removeLoaderFragment failed :  " + e.getMessage());
                }
            }
        });


    }

    /**
     * Clears the interstitial and launcher promotions and the pending campaign, then destroys
     * every running one. An exception at any step is logged and skips the remaining steps.
     */
    protected void dismissAllCampaigns(){
        try {
            PromotionManager.getInstance().clearInterstitialPromo();
            PromotionManager.getInstance().clearLauncherPromo();
            PromotionRunner.getInstance().clearPendingCampaign();
            PromotionRunner.getInstance().destroyAll();
        }
        catch (Exception e) {
            Logger.logError("dismissAllActiveCampaigns "+e.getMessage());
        }
    }

    /**
     * Runs after login data arrives. The tracker parses the login and pm_start is sent only when
     * both the holder and the object are present. With a null object, the reset steps below still
     * run: simulate preferences and cached promotions are wiped, the loader is removed, campaigns
     * are dismissed, and the menu view is shown.
     */
    protected void handleLinkedPromotions(@Nullable JSONObject object){
        try {

            if(sdkContext != null && object != null) {
                sdkContext.getTracker().parseLogin(object);
                PowerModeEvents.getInstance().sendEvent("pm_start", sdkContext, null);
            }
            ABBI.setFlag(1739);

            // clear cached promotions
            PromotionLoader promotionLoader = PromotionManager.getInstance().getPromoSnapshot();
            if (promotionLoader != null) {
                promotionLoader.clearPromotions();
            }

            // Removes the same three simulate keys from the "WalkMeUser" table, and the goal
            // names, as the simulate view's clearSimulateState does.
            SdkPreferences storageManager = SdkPreferences.getInstance();
            storageManager.removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
            storageManager.removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
            storageManager.removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
            storageManager.clearGoalNames();

            removeLoaderFragment();
            dismissAllCampaigns();
            if(sdkContext != null) {
                setActiveView(new PowerModeMenuAction(sdkContext));
            }
        }
        catch (Exception e){
            // 6 is the error log level
            Logger.logDebug("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(), PromotionManager.class.getName(), 6);
        }
    }

    /**
     * Order: pm_exit is sent first, then the cache is released and the tracker storage cleared,
     * and finally PowerModeAction becomes the active view. Without a holder nothing happens.
     */
    protected void exitPowerMode() {
        if (sdkContext != null) {
            PowerModeEvents.getInstance().sendEvent("pm_exit", sdkContext, null);
            sdkContext.releaseCache();
            sdkContext.getTracker().clearStorage();
            setActiveView(new PowerModeAction(sdkContext));
        }
    }

}
