/*
 * Resolves a split step into a yes/no branch. It finds the step's promotion (from SdkDataStore
 * while a session is connected, otherwise from PromotionManager) and looks up the condition stored
 * under the step's filter id. StepConditionEvaluator then prepares that condition asynchronously,
 * and ExpressionEvaluator decides the outcome in the callback. A missing promotion, an empty
 * condition or a thrown exception reports a ConditionResult of false, which follows the "no"
 * branch.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public class SplitStepHandler implements StepHandler {

    /**
     * Holds the evaluator from the latest handle call; each call replaces it.
     */
    @Nullable
    private StepConditionEvaluator splitStep;

    SplitStepHandler() {
    }

    @Override
    public void handle(final PromotionStep step, final StepRunner.StepCallback callback) {
        try {
            WMPromotionObject promo = SessionStateManager.getInstance().isConnected() ? SdkDataStore.getInstance().findPromotion(step.getPromotionId()) :
                    PromotionManager.getInstance().getPromo(step.getPromotionId());

            if (promo instanceof PromotionSteps) {
                String condition = ((PromotionSteps) promo).getStepsFilter().optString(step.getFilterId(), null);
                if (!TextUtils.isEmpty(condition)) {
                    String promotionId = step.getFilterId();

                    Logger.logVerboseWithCategory(Logger.LogTag.SWT, "start to parse split step: " + condition);
                    if (promotionId != null) {
                        splitStep = new StepConditionEvaluator(condition, promotionId, new StepConditionEvaluator.EvaluationCallback() {
                            @Override
                            public void onResult(String expression, String message) {
                                // An empty prepared expression also counts as false, so the caller
                                // still gets a result and takes the "no" branch.
                                if (expression == null || TextUtils.isEmpty(expression)) {
                                    ConditionResult result = new ConditionResult(step, false);
                                    callback.onResult(result);
                                } else {
                                    Logger.logVerboseWithCategory(Logger.LogTag.SWT, "start to eval split step: " + expression);
                                    ConditionResult result = new ConditionResult(step, ExpressionEvaluator.evaluateExpression(expression));
                                    callback.onResult(result);
                                }
                            }
                        });
                        splitStep.evaluate(step.getPromotionId());
                    }
                } else {
                    ConditionResult result = new ConditionResult(step, false);
                    callback.onResult(result);
                }
            } else {
                ConditionResult result = new ConditionResult(step, false);
                callback.onResult(result);
            }
        } catch (Exception e) {
            ConditionResult result = new ConditionResult(step, false);
            callback.onResult(result);
        }

    }

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public int getInterval() {
        return 0;
    }
}
