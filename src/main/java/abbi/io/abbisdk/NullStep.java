/*
 * Completes at once with no result. Zero delay and zero attempts make StepRunner run it
 * immediately without retries.
 */
package abbi.io.abbisdk;

public class NullStep implements StepHandler {
    @Override
    public void handle(final PromotionStep step, StepRunner.StepCallback callback) {
        callback.onResult(null);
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
