/*
 * Runs one promotion step at a time on a delay. It picks a handler for the step type, schedules it
 * after the handler's interval, and turns the handler's success or failure into StepHost calls.
 * Failures are retried with the same task until the handler's attempt count runs out. clearTask
 * cancels further retries and frees the runner for the next step, and pendingTask is the state
 * shared by runStep, the callbacks and clearTask.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StepRunner {
    public interface StepHost {
        void onStepCompleted(@Nullable StepResult stepResult);
        void onStepEnded(boolean retryScheduled);
        void onStepDismissed(@Nullable StepResult stepResult);
        void onStepNoAction();
        void onStepAdvance();
        void onStepSkipped();
        @Nullable
        PromotionStep getNextStep();
    }

    public interface StepCallback {
        void onResult(@Nullable StepResult stepResult);

        void onFail();

        @Nullable
        PromotionStep getNextStep();

        @Nullable
        String getScreenName();
    }

    @Nullable
    private Runnable pendingTask;
    private StepHost host;
    private int remainingRetries;
    private  int retryDelay;
    @Nullable
    private String currentScreen = null;

    public StepRunner(StepHost host) {
        this.host = host;
    }

    public synchronized void runStep(@NonNull final PromotionStep step) {
        // A step that is still pending or retrying makes this call a no-op. A new step only starts
        // after onResult, a final failure or clearTask.
        if (pendingTask != null) return;

        final StepHandler handler = StepHandlerFactory.create(step.getStepType());
        // Type 6 steps get no retries: onFail drops the count to -1 and ends the step on its first
        // failure.
        remainingRetries = step.isStepType6() ? 0 : handler.getDelay();
        retryDelay = handler.getInterval();

        pendingTask = new Runnable() {
            @Override
            public void run() {
                try {
                    handler.handle(step, new StepCallback() {
                        @Override
                        public void onResult(@Nullable StepResult result) {
                            currentScreen = EventTracker.getInstance().getCurrentView();
                            // The task is cleared before dispatching, so the host can start the
                            // next step from inside these callbacks without runStep rejecting it.
                            clearTask();

                            switch (step.getStepType()) {
                                case 0:
                                case 1:
                                    host.onStepCompleted(result);
                                    break;
                                case 2:
                                    host.onStepNoAction();
                                    break;
                                case 3:
                                case 4:
                                    host.onStepAdvance();
                                    break;
                                case 5:
                                    host.onStepDismissed(result);
                                    break;
                                case 7:
                                    host.onStepSkipped();
                                    break;
                                // Other types, such as 6, end the task without notifying the host.
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void onFail() {
                            // Example with 40 attempts: successive failures bring the count from
                            // 39 down to 0, so the task runs 40 times in all before the host hears
                            // that the step ended without a retry.
                            remainingRetries--;
                            boolean retry = remainingRetries > 0;
                            // A null pendingTask means clearTask ran in the meantime, so the retry
                            // is dropped.
                            if (retry && pendingTask != null) {
                                AsyncExecutor.executeParallelDelay(pendingTask, retryDelay);
                            } else {
                                clearTask();
                            }
                            host.onStepEnded(retry);
                        }

                        @Nullable
                        @Override
                        public PromotionStep getNextStep() {
                            return host.getNextStep();
                        }

                        @Nullable
                        @Override
                        public String getScreenName() {
                            return currentScreen;
                        }
                    });
                } catch (Exception e) {
                    Logger.logError(e.toString());
                    clearTask();
                }
            }
        };
        AsyncExecutor.executeParallelDelay(pendingTask, retryDelay);
    }

    public void clearTask() {
        pendingTask = null;
    }
}
