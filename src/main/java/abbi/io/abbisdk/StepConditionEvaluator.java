package abbi.io.abbisdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a condition expression into a result string for the callback. STEP_ELEMENT_VISIBLE(id) and
 * STEP_ELEMENT_EXISTS(id) calls are resolved by looking up step elements, then replaced by true or
 * false. Any failure reports the string "false".
 */
public class StepConditionEvaluator {

    private String tag;
    private String expression;

    @NonNull
    private static String stepElementVisible = "STEP_ELEMENT_VISIBLE";
    @NonNull
    private static String stepElementExists = "STEP_ELEMENT_EXISTS";
    private HashMap<Integer, Boolean> results;
    /**
     * The callback is held weakly; once it has been collected, evaluation and results are silently
     * dropped.
     */
    private WeakReference<EvaluationCallback> callback;
    /**
     * The callback fires only after every id recorded here has an entry in results.
     */
    private ArrayList<Integer> matchedIds; //remember the ids for when we need to evaluate after

    public StepConditionEvaluator(@NonNull String expression, String tag, EvaluationCallback callback) {
        matchedIds = new ArrayList<>();
        results = new HashMap<>();
        this.callback = new WeakReference<>(callback);
        this.tag = tag;
        this.expression = TextUtils.isEmpty(expression) ? "" : ExpressionParser.expand(expression);
    }

    public void evaluate(long promotionId) {
        if (null == this.callback.get()) {
            return;
        }

        try {
            if (TextUtils.isEmpty(this.expression)) {
                this.callback.get().onResult(String.valueOf(false), tag); // evaluate as false
                return;
            }

            // An expression with no element functions goes to the callback unchanged, without
            // being evaluated here.
            if (!this.expression.contains(stepElementVisible) && !this.expression.contains(stepElementExists)) {
                this.callback.get().onResult(this.expression, tag);
                return;
            }

            resolveFunctions(promotionId);

        } catch (Exception e) {
            this.callback.get().onResult(String.valueOf(false), tag); // evaluate as false

        }
    }

    /**
     * Checks the expression for built in functions and looks for each corresponding element
     */
    private void resolveFunctions(long promotionId) {

        int idIndex;
        int paramIndex = 1; // break out sub string we want, starting after opening paren

        if (this.expression.contains(stepElementVisible)) {
            final String pattern = stepElementVisible + "\\((.*?)\\)";
            Matcher m = Pattern.compile(pattern).matcher(this.expression);
            while (m.find()) {
                final String matchedParam = m.group();
                // Takes the text between the opening parenthesis and the last ')'. For example,
                // STEP_ELEMENT_VISIBLE(12) gives "12". A value that is not an integer throws, and
                // evaluate then reports false.
                final String elementId = matchedParam.substring(stepElementVisible.length() + paramIndex, matchedParam.lastIndexOf(')'));
                idIndex = Integer.valueOf(elementId);
                matchedIds.add(idIndex);
                // Elements are checked only after every id has been recorded, so the callback
                // waits for all of them.
            }
        }
        final int visibleCount = matchedIds.size();
        if (this.expression.contains(stepElementExists)) {
            final String pattern = stepElementExists + "\\((.*?)\\)";
            Matcher m = Pattern.compile(pattern).matcher(this.expression);
            while (m.find()) {
                final String matchedParam = m.group();
                final String elementId = matchedParam.substring(stepElementExists.length() + paramIndex, matchedParam.lastIndexOf(')'));
                idIndex = Integer.valueOf(elementId);
                matchedIds.add(idIndex);
            }
        }
        for (int i = 0; i < matchedIds.size(); i++) {
            evaluateElement(promotionId, matchedIds.get(i), i < visibleCount);
        }
    }

    private void evaluateElement(long promotionId, Integer elementId, boolean isVisible) {
        // In edit mode the promotion comes from the edit session; otherwise it comes from the live
        // promotions. If it is null, the next line throws and evaluate reports false.
        PromotionSteps promotion = (PromotionSteps) (SessionStateManager.getInstance().isConnected() ? SdkDataStore.getInstance().findPromotion(promotionId) : PromotionManager.getInstance().getPromo(promotionId));
        PromotionStep step = promotion.getStepById(elementId);

        // If a step or its element is missing, no result is ever recorded for that id, so the
        // callback is never called.
        if ((step != null) && (null != step.getElement())) {
            final boolean quickCheck = (step.getElement().getData() != null) && step.getElement().getData().hasWebElemDesc();
            if (quickCheck) {
                // web elements are looked up through the asynchronous finder
                checkElementAsync(step, isVisible);
            } else {
                checkElementSync(step, isVisible);
            }
        }
    }

    /**
     * Tries to find the element and checks conditions.
     */
    private void checkElementSync(@NonNull PromotionStep step, boolean isVisible) {

        boolean foundElement = false;
        StepElement element = step.getElement();

        if (element != null) {
            try {
                ViewState vs = ElementFinder.findElement(new WeakReference<Activity>(SdkManager.getInstance().getCurrentActivity()), element, !step.hasScrollComponent(), isVisible);
                if (vs != null) {
                    if (vs.getView() != null) {
                        // For a visibility check this requires vs.isVisible() to be true. For an
                        // existence check, finding a view is enough.
                        if (!isVisible || (isVisible && vs.isVisible())) {
                            foundElement = true;
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex.toString());
            }

            // The result is stored under the step's UUID, while matchedIds holds the ids parsed
            // from the expression; the two must be the same value for the completion check to
            // pass.
            onElementResult(step.getStepUuid(), foundElement);
        }
    }

    /**
     * Tries to find the element asynchronously and checks conditions.
     */
    private void checkElementAsync(@NonNull final PromotionStep step, final boolean isVisible) {

        try {

            StepElement element = step.getElement();
            if (element != null) {

                ElementFinder.findElementAsync(element, !step.hasScrollComponent(), new ElementFinder.ResultCallback() {
                    @Override
                    public void onResult(@Nullable ViewState vs) {
                        boolean isVisibleAsync = false;
                        if (vs != null) {
                            if (!isVisible || (isVisible && vs.isVisible())) {
                                isVisibleAsync = true;
                            }
                        }

                        onElementResult(step.getStepUuid(), isVisibleAsync);
                    }
                });
            }
        } catch (Exception ex) {
            onElementResult(step.getStepUuid(), false);
            Logger.printIfDebug(ex);
        }
    }

    // called after matching on an element, we need to keep track of all the matches
    // to evaluate accurately
    private void onElementResult(Integer stepId, Boolean result) {
        try {
            results.put(stepId, result); // put the true or false result in our matches map

            for (Integer id : matchedIds) { // check each match to make sure we have evaluated them all
                if (!results.containsKey(id)) {
                    // Not every matched element has reported yet, so the final result waits for
                    // the remaining callbacks.
                    return; // don't continue evaluating yet
                }
            }

            // once all matches have been evaluated, replace and evaluate
            if (null != this.callback.get()) {
                this.callback.get().onResult(substituteValues(this.expression), tag);
            }

        } catch (Exception e) {
            if (null != this.callback.get()) { // evaluate as false
                this.callback.get().onResult(String.valueOf(false), tag);
            }
        }
    }

    /**
     * Substitute the function placeholders for actual true or false values after evaluation
     */
    private String substituteValues(String expressionToReplace) {
        String exp = expressionToReplace;
        int paramIndex = 1; // break out sub string we want

        if (exp.contains(stepElementVisible)) {
            final String pattern = stepElementVisible + "\\((.*?)\\)";
            Matcher m = Pattern.compile(pattern).matcher(exp);
            while (m.find()) {
                final String matchedParam = m.group();
                final String elementId = matchedParam.substring(stepElementVisible.length() + paramIndex, matchedParam.lastIndexOf(')'));
                // replaceFirst replaces the leftmost call still in the string, which is the one
                // just matched, because earlier calls have already been replaced with true or
                // false.
                exp = exp.replaceFirst(pattern, String.valueOf(lookupResult(Integer.valueOf(elementId))));
            }
        }

        if (exp.contains(stepElementExists)) {
            final String pattern = stepElementExists + "\\((.*?)\\)";
            Matcher m = Pattern.compile(pattern).matcher(exp);
            while (m.find()) {
                final String matchedParam = m.group();
                final String elementId = matchedParam.substring(stepElementExists.length() + paramIndex, matchedParam.lastIndexOf(')'));
                exp = exp.replaceFirst(pattern, String.valueOf(lookupResult(Integer.valueOf(elementId))));
            }
        }
        return exp;
    }

    // get the result from our matched results
    @NonNull
    private Boolean lookupResult(Integer stepId) {
        // An id with no recorded result counts as false.
        return !results.containsKey(stepId) ? false : results.get(stepId);
    }

    public interface EvaluationCallback {
        void onResult(String result, String tag);
    }
}
