/*
 * Always reports failure. With zero attempts, StepRunner schedules no retry and tells the host
 * that the step ended.
 */
package abbi.io.abbisdk;

public class SkipStep implements StepHandler {
    @Override
    public void handle(final PromotionStep step, StepRunner.StepCallback callback) {
        if (callback != null) {
            callback.onFail();
        }
    }

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public int getInterval() {
        return 500;
    }
}
