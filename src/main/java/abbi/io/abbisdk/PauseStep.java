/*
 * Succeeds with no result, but StepRunner still waits its 500 ms interval before running it.
 */
package abbi.io.abbisdk;

public class PauseStep implements StepHandler {

    @Override
    public void handle(final PromotionStep step, final StepRunner.StepCallback callback) {
        callback.onResult(null);
    }

    @Override
    public int getDelay() {
        return 40;
    }

    @Override
    public int getInterval() {
        return 500;
    }
}
