/*
 * Resolves a promotion step's element on the current screen and reports through the StepRunner
 * callback whether it was found visible. Native elements are looked up at once on the current
 * activity. Elements carrying a web description are first located asynchronously, have their web
 * description refreshed from the match, and are then looked up again. The callback is held weakly,
 * and StepRunner retries failures using the counts from getDelay and getInterval.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * looks for the step's element on screen and reports the result
 */
public class DialogStep implements StepHandler {
    @Nullable
    private WeakReference<StepRunner.StepCallback> callbackRef;

    @Override
    public void handle(@NonNull final PromotionStep step, StepRunner.StepCallback callback) {
        // Replaced on each call, so only the latest runner callback receives results. If that
        // callback has been collected, results are dropped silently.
        callbackRef = new WeakReference<>(callback);
        StepElement stepElement = step.getElement();
        if (stepElement != null) {
            ElementDescription elementDescription = stepElement.getData();

            if (elementDescription != null && elementDescription.hasWebElemDesc()) {
                validateAndShowDialog(step);
            } else {
                showDialog(step);
            }
        }
    }

    private void showDialog(@NonNull final PromotionStep step) {
        try {
            final StepElement element = step.getElement();
            if (element != null) {
                final WeakReference<Activity> currentScreen = new WeakReference<>(SdkManager.getInstance().getCurrentActivity());

                ViewState viewState = ElementFinder.findElement(currentScreen, element, !step.hasScrollComponent(), true);
                // Reports success only when the found element is visible; a missing or not visible
                // element counts as a failure and leads to a retry.
                if (viewState != null && viewState.isVisible()) {
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onResult(viewState);
                    }
                } else {
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onFail();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
    }

    private void validateAndShowDialog(@NonNull final PromotionStep step) {
        final StepElement element = step.getElement();
        if (element == null) return;

        // The async lookup runs first so the stored web description can be updated from what is on
        // screen before the synchronous lookup that produces the reported state.
        ElementFinder.findElementAsync(element, !step.hasScrollComponent(), new ElementFinder.ResultCallback() {
            @Override
            public void onResult(@Nullable ViewState state) {
                try {
                    if (state != null) {
                        if (state.isVisible()) {
                            ElementDescription stepData = ((StepElement) element).getData();
                            ElementDescription respData = state.getState().getData();
                            if (stepData != null && respData != null) {
                                // Changes the step's own element data, so later retries and later
                                // plays of this step use the updated web description.
                                stepData.setWebElemDesc(respData.getWebElemDesc());
                            }
                        } else {
                            if (callbackRef != null && callbackRef.get() != null) {
                                callbackRef.get().onFail();
                            }
                            return;
                        }

                        final StepElement stepElement = step.getElement();
                        if (stepElement != null) {
                            WeakReference<Activity> currentScreen = new WeakReference<>(SdkManager.getInstance().getCurrentActivity());
                            ViewState viewState = ElementFinder.findElement(currentScreen, stepElement, !step.hasScrollComponent(), true);
                            if (callbackRef != null && callbackRef.get() != null) {
                                // This second lookup's state is reported as a success even when it
                                // is null or not visible.
                                callbackRef.get().onResult(viewState);
                            }
                        }
                    } else {
                        if (callbackRef != null && callbackRef.get() != null) {
                            callbackRef.get().onFail();
                        }
                    }
                } catch (Exception e) {
                    if (callbackRef != null && callbackRef.get() != null) {
                        callbackRef.get().onFail();
                    }
                }
            }
        });
    }

    @Override
    public int getDelay() {
        // StepRunner reads this as the attempt count: 40 attempts, the first after 500 ms and each
        // retry 500 ms later, so a missing element is given about 20 seconds to appear.
        return 40;
    }

    @Override
    public int getInterval() {
        // StepRunner uses this both as the initial delay and as the spacing between retries.
        return 500;
    }
}
