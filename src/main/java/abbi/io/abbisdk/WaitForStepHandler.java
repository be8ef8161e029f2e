/*
 * Decides whether a "wait for" step's condition currently holds. handle looks up the condition
 * under the step's filter id. resolveExpression rewrites each built-in call (SLEEP,
 * NEXT_STEP_VISIBLE, STEP_ELEMENT_VISIBLE, STEP_ELEMENT_EXISTS, SCREEN_WAS_CHANGED,
 * SCREEN_WAS_INTERACTED) into true or false. ExpressionEvaluator then judges the result, with
 * onResult(null) when true and onFail otherwise. The stepStates map persists across calls on one
 * instance, and asynchronous searches and touch or background events write into it from their
 * callbacks. Countdowns, screen baselines and those late results therefore carry over into later
 * evaluations.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WaitForStepHandler implements StepHandler, TouchListenerRegistry.TouchEventListener, PromotionCloser.CloseListener {

    /**
     * Also the amount SLEEP subtracts per evaluation, so SLEEP follows wall time only when
     * evaluations arrive at this interval.
     */
    private static int POLL_INTERVAL_MS = 500;
    private @NonNull
    static String SLEEP_KEY = "SLEEP";
    private @NonNull
    static String NEXT_STEP_VISIBLE_KEY = "NEXT_STEP_VISIBLE";
    private @NonNull
    static String STEP_ELEMENT_VISIBLE_KEY = "STEP_ELEMENT_VISIBLE";
    private @NonNull
    static String STEP_ELEMENT_EXISTS_KEY = "STEP_ELEMENT_EXISTS";
    private @NonNull
    static String SCREEN_WAS_CHANGED_KEY = "SCREEN_WAS_CHANGED";
    private @NonNull
    static String SCREEN_WAS_INTERACTED_KEY = "SCREEN_WAS_INTERACTED";
    private @Nullable
    String lastScreenId = null;
    /**
     * Remaining SLEEP time in milliseconds, shared by every SLEEP call in the expression.
     */
    private double sleepRemainingMs = 0;
    /**
     * Weak so the handler does not keep the runner's callback alive; once cleared,
     * NEXT_STEP_VISIBLE keeps its last value and the screen baseline falls back to the current
     * view.
     */
    private @NonNull
    WeakReference<StepRunner.StepCallback> callbackRef = new WeakReference<>(null);
    /**
     * Remembered results keyed by function name, or by the full call text for element checks; an
     * absent key means that check has not been set up yet.
     */
    private HashMap<String, Boolean> stepStates;
    /**
     * Stored so element checks can reload the same promotion on later evaluations.
     */
    private Long promotionId = (long) 0;

    WaitForStepHandler() {
        stepStates = new HashMap<>();
    }

    @Override
    public void handle(@NonNull PromotionStep step, @NonNull final StepRunner.StepCallback callback) {
        try {
            callbackRef = new WeakReference<>(callback);
            promotionId = step.getPromotionId();
            WMPromotionObject promo = SessionStateManager.getInstance().isConnected() ? SdkDataStore.getInstance().findPromotion(promotionId) :
                    PromotionManager.getInstance().getPromo(promotionId);
            if (promo == null) {
                Logger.logErrorWithCategory(Logger.LogTag.SWT, "failed to eval promotion: promoId is empty");
                callback.onFail();
                return;
            }

            // The cast assumes a step-based promotion; any exception in this method is only
            // logged, so neither onResult nor onFail is called on that evaluation.
            JSONObject conditionMap = ((PromotionSteps) promo).getStepsFilter();
            boolean dialogAvailable = false;

            if (conditionMap != null) {
                String condition = conditionMap.optString(step.getFilterId(), "");
                // An empty condition reports onFail once and stops here.
                if (TextUtils.isEmpty(condition)){
                    callback.onFail();
                    return;
                }
                String parsedExpr = resolveExpression(PromotionFilterEvaluator.getInstance().parseStepExpression(condition));

                Logger.logVerboseWithCategory(Logger.LogTag.SWT, "start to eval wait for step: " + parsedExpr);
                // Exactly one outcome per call once past the checks: a true condition reports a
                // result, and anything else, including a null steps filter, reports failure.
                if (ExpressionEvaluator.evaluateExpression(parsedExpr)) {
                    dialogAvailable = true;
                    callback.onResult(null);
                }
            }

            if (!dialogAvailable) {
                callback.onFail();
            }
        } catch (Exception e) {
            Logger.logError("failed to handle with wait for step " + e.getMessage());
        }
    }

    /**
     * Replaces the built-in functions used in a wait for step expression
     * with their current boolean values.
     *
     * @param expression the expression to resolve.
     */
    private @NonNull
    String resolveExpression(@NonNull String expression) {
        String parsedExp = expression;

        // Sleep
        if (parsedExp.contains(SLEEP_KEY)) {
            // The lazy group stops at the first closing parenthesis. The matcher scans the
            // original text while replaceFirst rewrites the leftmost remaining call, so calls are
            // replaced in order.
            String regex = SLEEP_KEY + "\\((.*?)\\)";
            Matcher matcher = Pattern.compile(regex).matcher(parsedExp);

            while (matcher.find()) {
                // The countdown starts from the first call's argument, and every further SLEEP
                // occurrence in the same expression subtracts another interval.
                if (getState(SLEEP_KEY) == null) {
                    String matchExp = matcher.group();
                    sleepRemainingMs = Double.parseDouble(extractArgument(SLEEP_KEY, matchExp)) * 1000;
                    stepStates.put(SLEEP_KEY, false);
                }

                // Example: SLEEP(2) starts at 2000 ms and drops by 500 per evaluation to 1500,
                // 1000, 500 and 0, so it reads false three times and true on the fourth; it then
                // stays true because the key is never cleared.
                sleepRemainingMs -= POLL_INTERVAL_MS;
                if (sleepRemainingMs <= 0) {
                    stepStates.put(SLEEP_KEY, true);
                }

                parsedExp = parsedExp.replaceFirst(regex, String.valueOf(getState(SLEEP_KEY)));
            }
        }

        // Next Step Visible
        if (parsedExp.contains(NEXT_STEP_VISIBLE_KEY)) {
            Boolean state = false;

            if (callbackRef.get() != null) {
                PromotionStep step = callbackRef.get().getNextStep();
                if (step != null) {
                    state = evaluateStep(step, true, NEXT_STEP_VISIBLE_KEY);
                }
            }

            // Null means an asynchronous search is pending; the last stored value is kept, or
            // false on the first check, until the search callback writes the real one.
            if (state == null) {
                if (stepStates.get(NEXT_STEP_VISIBLE_KEY) == null)
                    stepStates.put(NEXT_STEP_VISIBLE_KEY, false);
            } else {
                stepStates.put(NEXT_STEP_VISIBLE_KEY, state);
            }

            String regex = NEXT_STEP_VISIBLE_KEY + "\\(\\)";
            Matcher matcher = Pattern.compile(regex).matcher(parsedExp);

            while (matcher.find()) {
                parsedExp = parsedExp.replaceFirst(regex, String.valueOf(getState(NEXT_STEP_VISIBLE_KEY)));
            }
        }

        // Step Element Visible
        if (parsedExp.contains(STEP_ELEMENT_VISIBLE_KEY)) {
            String regex = STEP_ELEMENT_VISIBLE_KEY + "\\((.*?)\\)";
            Matcher matcher = Pattern.compile(regex).matcher(parsedExp);

            while (matcher.find()) {
                String matchExp = matcher.group();
                // The key is the whole call text, e.g. "STEP_ELEMENT_VISIBLE(12)", so each step id
                // keeps its own state. The id is parsed from between the parentheses, and a
                // non-number throws into handle's catch.
                int stepId = Integer.valueOf(matchExp.substring(STEP_ELEMENT_VISIBLE_KEY.length() + 1, matchExp.lastIndexOf(')')));
                Boolean state = evaluateStepElement(stepId, true, matchExp);
                if (state == null) {
                    if (stepStates.get(matchExp) == null)
                        stepStates.put(matchExp, false);
                } else {
                    stepStates.put(matchExp, state);
                }

                parsedExp = parsedExp.replaceFirst(regex, String.valueOf(getState(matchExp)));
            }
        }

        // Step Element Exists
        if (parsedExp.contains(STEP_ELEMENT_EXISTS_KEY)) {
            String regex = STEP_ELEMENT_EXISTS_KEY + "\\((.*?)\\)";
            Matcher matcher = Pattern.compile(regex).matcher(parsedExp);

            while (matcher.find()) {
                String matchExp = matcher.group();
                int stepId = Integer.valueOf(matchExp.substring(STEP_ELEMENT_EXISTS_KEY.length() + 1, matchExp.lastIndexOf(')')));
                // Same as the visibility check but with visible false, so a found view counts even
                // when hidden.
                Boolean state = evaluateStepElement(stepId, false, matchExp);
                if (state == null) {
                    if (stepStates.get(matchExp) == null)
                        stepStates.put(matchExp, false);
                } else {
                    stepStates.put(matchExp, state);
                }

                parsedExp = parsedExp.replaceFirst(regex, String.valueOf(getState(matchExp)));
            }
        }

        // Screen Was Changed
        if (parsedExp.contains(SCREEN_WAS_CHANGED_KEY)) {
            String regex = SCREEN_WAS_CHANGED_KEY + "\\(\\)";
            Matcher matcher = Pattern.compile(regex).matcher(parsedExp);

            while (matcher.find()) {
                // The first run of isScreenChanged only records the baseline screen, so this reads
                // false at least once.
                parsedExp = parsedExp.replaceFirst(regex, String.valueOf(isScreenChanged()));
            }
        }

        // Screen Was Interacted
        if (parsedExp.contains(SCREEN_WAS_INTERACTED_KEY)) {
            String regex = SCREEN_WAS_INTERACTED_KEY + "\\(\\)";
            Matcher matcher = Pattern.compile(regex).matcher(parsedExp);

            while (matcher.find()) {
                parsedExp = parsedExp.replaceFirst(regex, String.valueOf(isScreenInteracted()));
            }
        }

        return parsedExp;
    }

    /**
     * @param stepId  the id of the step.
     * @param visible if checking visibility. if false it will check for existence.
     */
    private @Nullable
    Boolean evaluateStepElement(@NonNull Integer stepId, boolean visible, String stateKey) {
        Boolean state = false;
        // Reloads the promotion by the stored id; a missing promotion or step yields false, which
        // overwrites any earlier stored state.
        PromotionSteps promo = (PromotionSteps) (SessionStateManager.getInstance().isConnected() ? SdkDataStore.getInstance().findPromotion(promotionId) :
                PromotionManager.getInstance().getPromo(promotionId));
        if (promo != null && promo.getStepById(stepId) != null) {
            PromotionStep step = promo.getStepById(stepId);
            if (step != null) {
                state = evaluateStep(step, visible, stateKey);
            }
        }

        return state;
    }

    /**
     * @param visible if checking visibility. if false it will check for existence.
     * @return null when the result is delivered asynchronously into the state map.
     */
    private @Nullable
    Boolean evaluateStep(@NonNull PromotionStep s, final boolean visible, final String stateKey) {
        boolean state = false;
        try {
            if (s.getElement() != null) {
                ElementDescription eInfo = s.getElement().getData();
                if (eInfo != null && eInfo.hasWebElemDesc()) {
                    // Elements with a web description are searched asynchronously, and the
                    // callback writes under the caller's key. It writes false when nothing is
                    // found, true for an existence check, and the element's visibility otherwise.
                    ElementFinder.findElementAsync(s.getElement(), false, new ElementFinder.ResultCallback() {
                        @Override
                        public void onResult(@Nullable ViewState result) {
                            stepStates.put(stateKey, result == null ? false : !visible || result.isVisible());
                        }
                    });
                    return null;
                } else {
                    // Native elements are searched synchronously in the current activity;
                    // existence needs only a non-null view, and visibility also needs isVisible. A
                    // step without an element, or an exception, yields false.
                    ViewState vs = ElementFinder.findElement(new WeakReference<Activity>(SdkManager.getInstance().getCurrentActivity()), s.getElement(), false, visible);
                    state = vs != null && vs.getView() != null && (!visible || vs.isVisible());
                }
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }

        return state;
    }

    @Override
    public int getDelay() {
        return 600;
    }

    @Override
    public int getInterval() {
        return POLL_INTERVAL_MS;
    }

    /**
     * Extract the argument from an expression.
     *
     * @param methodName the function name (e.g. SLEEP)
     * @param expression the function call (e.g. SLEEP(4.50))
     * @return the argument. (e.g. 4.50)
     */
    private @NonNull
    String extractArgument(@NonNull String methodName, @NonNull String expression) {
        return expression.substring(methodName.length() + 1, expression.lastIndexOf(')'));
    }

    /**
     * Check if the current screen was interacted.
     *
     * @return True if interacted before, false otherwise.
     */
    private boolean isScreenInteracted() {
        // The first call stores false and registers this object for touches and with
        // PromotionCloser. Later calls stay false until markInteracted sets true, after which the
        // answer never changes.
        if (getState(SCREEN_WAS_INTERACTED_KEY) == Boolean.TRUE) {
            return true;
        } else if (getState(SCREEN_WAS_INTERACTED_KEY) == null) {
            stepStates.put(SCREEN_WAS_INTERACTED_KEY, false);
            TouchListenerRegistry.getInstance().addListener(this);
            PromotionCloser.register(new WeakReference<>(SdkManager.getInstance().getCurrentActivity()), this);
        }

        return false;
    }

    /**
     * Check if the screen changed since the first check.
     */
    private boolean isScreenChanged() {
        // Once a change is seen it stays true, even if the user returns to the baseline screen.
        if (getState(SCREEN_WAS_CHANGED_KEY) == Boolean.TRUE) {
            return true;
        }

        String currentScreenName = EventTracker.getInstance().getCurrentView();
        if (lastScreenId != null) {
            boolean changed = !EventTracker.getInstance().isCurrentView(lastScreenId);
            stepStates.put(SCREEN_WAS_CHANGED_KEY, changed);

            return changed;
        }

        // The baseline is the screen name from the callback when available, else the current view;
        // the call that sets it always returns false.
        if (callbackRef.get() != null) {
            lastScreenId = callbackRef.get().getScreenName();
        }

        if (lastScreenId == null) {
            lastScreenId = currentScreenName;
        }

        return false;
    }

    private @Nullable
    Boolean getState(String key) {
        // Separates an unset key (null) from a stored false, which SLEEP and the interaction check
        // use to run their one-time setup.
        if (!stepStates.containsKey(key)) {
            return null;
        }

        return stepStates.get(key);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // not used
    }

    @Override
    public void onAppStateChanged(boolean isForeground) {
        // Moving to the background counts as an interaction.
        if (!isForeground) {
            markInteracted();
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // Only the start of a touch counts.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            markInteracted();
        }
    }

    /**
     * Marks the screen as interacted and stops listening for interactions.
     */
    private void markInteracted() {
        // Both listeners are removed after the first interaction, and nothing in this class resets
        // the stored true afterwards.
        stepStates.put(SCREEN_WAS_INTERACTED_KEY, true);
        PromotionCloser.unregister(this);
        TouchListenerRegistry.getInstance().removeListener(this);
    }
}
