package abbi.io.abbisdk;

public interface StepHandler {
    /**
     * @param step The step to handle.
     */
    void handle(PromotionStep step, StepRunner.StepCallback callback);

    /**
     * Milliseconds before the first handle call.
     */
    int getDelay();

    /**
     * Milliseconds between repeated handle calls; 0 for handlers that run once.
     */
    int getInterval();
}
