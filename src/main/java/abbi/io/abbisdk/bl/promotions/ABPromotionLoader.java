/*
 * Shows a promotion as a fragment in the current activity's container view, reporting the result
 * through ShowCallback. showPromotionIfPossible takes the activity from ActivityTracker and posts
 * the work to the UI thread. There it checks the container and the activity state, then builds one
 * fragment transaction that may remove a linked promotion and adds the new fragment under one of
 * two tags. A missing container, or a failure before the runnable is scheduled, posts a destroyed
 * event carrying the promotion id on the event bus.
 */
package abbi.io.abbisdk.bl.promotions;

import abbi.io.abbisdk.SdkEventBus;
import abbi.io.abbisdk.ScreenUtils;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.PromotionEventsData;
import abbi.io.abbisdk.PromotionFragment;
import abbi.io.abbisdk.LauncherFragment;
import abbi.io.abbisdk.ContainerViewResolver;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.ActivityTracker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.WorkerThread;

public class ABPromotionLoader {

    /**
     * Tags under which fragments are added and later found again by findFragmentByTag; a fragment
     * with the launcher tag is not added while one is already found.
     */
    public static String WALKME_FRAGMENT_LAUNCHER = "WALKME_FRAGMENT_LAUNCHER";
    public static String WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH = "WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH";

    @WorkerThread
    public static void showPromotionIfPossible(final WMPromotionObject promotion, final ShowCallback callback) {

        // If the tracker returns null, the runOnUiThread call below throws a NullPointerException,
        // which the outer catch turns into a destroyed event.
        final Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        try
        {
            // View lookup and fragment transactions run on the UI thread; exceptions thrown inside
            // run are caught there, so the outer catch covers only getting and scheduling.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean isTabletLayout = ScreenUtils.isTablet(activity);
                        final int rootId = ContainerViewResolver.getContainerViewId(activity, isTabletLayout);
                        final PromotionFragment fragment = PromotionFragment.newInstance(promotion);

                        // Without the container there is nowhere to attach the fragment, so
                        // listeners get a destroyed event for this promotion id and the caller is
                        // told it was skipped.
                        if (activity.findViewById(rootId) == null) {
                            SdkLog.debug("Events.BUS_KEY_PROMOTION_DESTROYED sent from ABPromotionLoader isContainerViewAvailable == null");

                            Bundle b = new Bundle();
                            b.putLong("promotion_id",promotion.getPromotionId());
                            SdkEventBus.getInstance().post("walkme.sdk.PROMOTION_DESTROYED",b);
                            SdkLog.error("showPromotionIfPossible() couldn't find %s.", rootId);
                            if (callback != null) {
                                callback.onPromotionSkipped();
                            }
                            return;
                        }

                        // If the fragment is already shown, do nothing
                        if (fragment.isAdded()) {
                            SdkLog.debug("stopped. fragment is already added.");
                            if (callback != null) {
                                callback.onPromotionSkipped();
                            }
                            return;
                        }

                        // If the activity is finishing, abort.
                        if (activity.isFinishing()) {
                            SdkLog.debug("stopped. activity is being finished.");
                            if (callback != null) {
                                callback.onPromotionSkipped();
                            }
                            return;
                        }

                        // Activity.isDestroyed exists only from API 17, hence the version check
                        // before calling it.
                        if (Build.VERSION.SDK_INT > 16 && activity.isDestroyed()) {
                            SdkLog.debug("stopped. activity is being destroyed.");
                            if (callback != null) {
                                callback.onPromotionSkipped();
                            }
                            return;
                        }

                        FragmentTransaction fragTran = activity.getFragmentManager().beginTransaction();

                        // The removal goes into the same transaction as the add, so one commit
                        // both dismisses the linked fragment and shows the new one.
                        addRemoveOfCurrentlyShownPromotionToFragmentTransaction(activity, fragTran, promotion);

                        // Launchers never fade; custom animations must be set before add to apply
                        // to it.
                        if (!promotion.isLauncher() && promotion.shouldAnimate()) {
                            fragTran.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                        }

                        // The tag follows the fragment's runtime type, not promotion.isLauncher().
                        String fragmentTag = fragment instanceof LauncherFragment ? WALKME_FRAGMENT_LAUNCHER : WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH;
                        // A launcher fragment is only added when none is attached yet
                        Fragment existingFragment = activity.getFragmentManager().findFragmentByTag(fragmentTag);
                        // Example: a second launcher while one is attached is not added, but a
                        // promotion fragment is added even when another with the same tag exists.
                        if (existingFragment == null || !fragmentTag.equals(WALKME_FRAGMENT_LAUNCHER)) {
                            SdkLog.debug("add new fragment with tag  = " + fragmentTag);
                            fragTran.add(rootId, fragment, fragmentTag);
                        }
                        else
                        {
                            SdkLog.debug("dont add new fragment with tag  = " + fragmentTag);
                        }
                        // Allowing state loss lets the commit go through after the activity saved
                        // its state, at the cost of the change being lost if that state is
                        // restored.
                        fragTran.commitAllowingStateLoss();

                        // Also reached when the launcher add was skipped above, so the callback
                        // then gets a fragment that was never attached.
                        if (callback != null) {
                            callback.onFragmentShown(fragment, promotion);
                        }
                    } catch (Exception e) {
                        // Failures here are only logged; neither callback method is called.
                        SdkLog.error("failed to show promotion. error: %s", e.getMessage());
                    }
                }
            });
        }
        catch(Exception e)
        {
            SdkLog.error("Events.BUS_KEY_PROMOTION_DESTROYED sent from ABPromotionLoader Exception");

            Bundle b = new Bundle();
            b.putLong("promotion_id",promotion.getPromotionId());
            SdkEventBus.getInstance().post("walkme.sdk.PROMOTION_DESTROYED",b);
            SdkLog.error("showPromotionIfPossible() error: " + e.getMessage());
        }

    }

    /**
     * Removes the fragment under the promotion tag only when the incoming promotion is a
     * LINKED_PROMOTION; for other display types the old fragment stays.
     */
    private static void addRemoveOfCurrentlyShownPromotionToFragmentTransaction(Activity activity, FragmentTransaction fragTran, WMPromotionObject promotion) {
        final Fragment linkedPromotionOrWalkThroughFragment = activity.getFragmentManager().findFragmentByTag(WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH);
        if (linkedPromotionOrWalkThroughFragment != null && promotion.getPromotionEventsData().getDisplayType() == PromotionEventsData.DisplayType.LINKED_PROMOTION)
        {
            SdkLog.debug("walkthru or promotion on screen dismiss");
            fragTran.remove(linkedPromotionOrWalkThroughFragment);
        }
    }



    /**
     * Called on the UI thread: onFragmentShown after the commit, onPromotionSkipped when a guard
     * stops the show.
     */
    public interface ShowCallback {
        void onFragmentShown(PromotionFragment fragment, WMPromotionObject promotion);
        void onPromotionSkipped();
    }
}
