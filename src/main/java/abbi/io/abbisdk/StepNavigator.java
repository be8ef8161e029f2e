/*
 * Walks outward from a touched element so the user can pick a larger target. For a native view
 * each step goes one parent up the view tree; for a WebView each step asks WebViewBridge for the
 * parent page element. beginTouch starts a walk at index 0, next and previous move stepIndex, and
 * every move reports the new target through NavigationListener. boundaryIndex records where the
 * top was reached and canContinue compares against it, while steps caches web elements by index so
 * moving back replays them without the bridge.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StepNavigator {
    private NavigationListener listener;
    @Nullable
    private ElementDescription currentStep;
    /**
     * Number of levels above the touched element; 0 is the element itself.
     */
    private int stepIndex;
    @Nullable
    private WeakReference<View> viewRef;
    /**
     * Web elements already visited, in level order; advance reads from here while stepIndex is
     * below its size.
     */
    private List<ElementInfo> steps;
    /**
     * -1 until a top has been found; otherwise the first index that is not allowed.
     */
    private int boundaryIndex = -1;

    public StepNavigator(NavigationListener listener) {
        this.listener = listener;
        this.steps = new ArrayList<>();
    }

    /**
     * For a WebView the screen point is made relative to the view: a touch at (500, 900) on a
     * WebView placed at (0, 200) is looked up at (500, 700). Only viewRef and stepIndex are reset
     * here; boundaryIndex and the cache keep earlier values unless reset() ran. Exceptions are
     * swallowed.
     */
    public void beginTouch(WeakReference<View> v, int x, int y, boolean capture) {
        this.viewRef = v;
        this.stepIndex = 0;

        try {
            if (v.get() instanceof WebView) {
                int[] loc = ViewLocator.getLocationOnScreen(v.get());
                WebViewBridge.getInstance().findElementForTouch(x - loc[0], y - loc[1], new WebViewBridge.ElementCallback() {
                    @Override
                    public void onElementFound(@Nullable CampaignRecord campaignRecord) {
                        try {
                            if (campaignRecord != null && campaignRecord.getData() != null) {
                                recordStep(campaignRecord.getData().getWebElemDesc(), true);
                                // With capture the element becomes cached level 0; without it the
                                // cache is emptied.
                                if (capture) {
                                    steps.add(campaignRecord.getData().getWebElemDesc());
                                } else {
                                    steps.clear();
                                }

                                RectF frame = null;
                                if (campaignRecord.getData().getWebElemDesc() != null) {
                                    frame = campaignRecord.getData().getWebElemDesc().getFrame();
                                }
                                // Web targets are reported with an empty view reference and the
                                // element frame.
                                listener.onNavigate(new WeakReference<>((View) null), frame, capture);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onElementNotFound() {
                        listener.onNavigationEnd();
                    }
                });

            } else {
                // end of chain
                if (v.get() == null || v.get().getParent() == null || !(v.get().getParent() instanceof View)) {
                    // A native view with no View parent sets the boundary to 0, so canContinue is
                    // false at once.
                    this.boundaryIndex = stepIndex;
                }
                this.listener.onNavigate(viewRef, null, capture);

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Store the most recently created step element for the WebView. */
    public void recordStep(@Nullable ElementInfo elementInfo, boolean advancing) {
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        this.currentStep = new ElementDescription();
        this.currentStep.setWebElemDesc(elementInfo);
        if (activity != null) {
            this.currentStep.setActivity(activity.getClass().getCanonicalName());
        }
        this.currentStep.setScreen(EventTracker.getInstance().getCurrentView());

        // With advancing false the current index becomes the boundary, which ends forward
        // navigation there.
        if (!advancing) {
            this.boundaryIndex = stepIndex;
        }
    }

    /**
     * Attempt to generate a step description for the current view, and return
     * flag indicating if successful.
     * For webview, this just checks if step was set by js interface. */
    public boolean captureStep() {
        if (viewRef == null || viewRef.get() == null ||
                (viewRef.get() instanceof WebView && currentStep == null)) {
            return false;
        }

        View view = resolveView(false);
        if (view == null) {
            return false;
        }

        // A web step was already set by recordStep, so only native views are described here; if
        // the describer fails the method returns false and keeps the previous step.
        if (!(view instanceof WebView)) {
            try {
                this.currentStep = ViewDescriber.describeView(view, true);
            } catch (Exception e) {
                Logger.logError(e.toString());
                return false;
            }
        }

        return true;
    }

    @Nullable
    public View getCurrentView() {
        return this.resolveView(false);
    }

    @Nullable
    public ElementDescription getCurrentStep() {
        return this.currentStep;
    }

    // move to next/prev step using identified target
    public void next() {
        // The index is changed before resolving; for native views nothing stops it going below
        // zero in previous().
        stepIndex++;

        // Web navigation is chosen by whether the current step carries a web element description.
        if (currentStep != null && currentStep.hasWebElemDesc()) {
            advance();
        } else {
            resolveView(true);
        }
    }

    public void previous() {
        // At level 0 on web content there is no earlier element, so the index stays put.
        if (stepIndex <= 0 && currentStep != null && currentStep.hasWebElemDesc()) {
            return;
        }
        stepIndex--;

        if (currentStep != null && currentStep.hasWebElemDesc()) {
            advance();
        } else {
            resolveView(true);
        }
    }

    public int getStepIndex() {
        return stepIndex;
    }

    /**
     * Check if at a valid step, i.e. has not looped around past the
     * original parent (or past webview root for web content).
     */
    public boolean canContinue() {
        return boundaryIndex == -1 || stepIndex < boundaryIndex;
    }

    public void reset() {
        this.viewRef = null;
        this.currentStep = null;
        this.stepIndex = 0;
        this.boundaryIndex = -1;
        this.steps.clear();
    }

    /**
     * Moves to the web element at stepIndex: a cached element is replayed, otherwise the bridge is
     * asked for the next parent. A cleared WebView reference stops here without reporting
     * anything.
     */
    private void advance() {

        if (viewRef != null && viewRef.get() == null) {
            return;
        }

        if (stepIndex < steps.size()) {

            ElementInfo c = steps.get(stepIndex);
            // At or past a known boundary, advancing is false, so recordStep resets boundaryIndex
            // to the current index.
            recordStep(c, boundaryIndex == -1 || stepIndex < boundaryIndex);

            RectF frame = c.getFrame();
            listener.onNavigate(new WeakReference<>((View) null), frame, true);

        } else {

            // The bridge answers through the callback; isDestination becomes the advancing flag,
            // and a null step reports nothing.
            WebViewBridge.getInstance().findParentElement(new StepSource() {
                @Override
                public void onStep(@Nullable ElementInfo step, boolean isDestination) {
                    if (step != null) {
                        recordStep(step, isDestination);
                        // Appended after the cached levels so a later previous() can replay it
                        // from steps.
                        steps.add(step);

                        RectF frame = step.getFrame();

                        listener.onNavigate(new WeakReference<View>(null), frame, true);
                    }
                }

                @Override
                public void onStepsExhausted() {
                    listener.onNavigationEnd();
                }
            });


        }
    }

    /**
     * Resolve a view by walking up stepIndex parents from the touched view. */
    @Nullable
    private View resolveView(boolean forwarding) {
        // For native views this walks up stepIndex parents, so index 2 gives the grandparent; a
        // chain that ends early returns null without notifying. A WebView is returned as is. With
        // forwarding the result is reported to the listener.
        View view = this.viewRef != null ? this.viewRef.get() : null;

        if (view != null && !(view instanceof WebView)) {


            try {
                for (int i = 0; i < this.stepIndex; ++i) {
                    if (view == null || view.getParent() == null) {
                        return null;
                    }

                    view = (View) view.getParent();
                }

            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }

            // check if boundary
            if (view.getParent() == null || !(view.getParent() instanceof View)) {
                // Reaching a view whose parent is not a View, such as the window root, fixes the
                // boundary at this index, so canContinue turns false.
                this.boundaryIndex = this.stepIndex;
            }
        }

        if (forwarding) {
            this.listener.onNavigate(new WeakReference<>(view), null, true);
        }

        return view;
    }

    /**
     * Receives each new target, either a native view or an empty reference plus the web element
     * frame; onNavigationEnd reports that no further element was found.
     */
    public interface NavigationListener {
        void onNavigate(@NonNull WeakReference<View> viewRef, @Nullable RectF frame, boolean restorePointer);

        void onNavigationEnd();
    }

    /**
     * Callback for the bridge's parent lookup: onStep delivers the next element with the flag
     * recordStep uses as advancing, and onStepsExhausted ends navigation.
     */
    public interface StepSource {
        void onStep(ElementInfo step, boolean isDestination);

        void onStepsExhausted();
    }
}
