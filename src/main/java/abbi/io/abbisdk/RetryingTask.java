/*
 * Polls isReady and runs execute once it returns true, rescheduling itself through AsyncExecutor
 * with a delay argument of 1000, up to 120 times.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public abstract class RetryingTask {

    private int maxRetries = 120;  // number of retries
    private int attempts = 0;
    protected FetchCallback callback;
    protected String[] names;

    public RetryingTask(String[] names, FetchCallback callback) {
        this.names = names;
        this.callback = callback;
    }

    /**
     * Readiness is checked at most 121 times: the first call plus 120 rescheduled ones. If the
     * task never becomes ready, neither callback method is called.
     */
    public void retry() {
        if (isReady()) {
            execute();
        } else if (attempts < maxRetries) {
            attempts++;
            AsyncExecutor.executeParallelDelay(new Runnable() {
                @Override
                public void run() {
                    retry();
                }
            }, 1000);
        }
    }

    protected abstract boolean isReady();
    protected abstract void execute();

    protected void notifyFailure() {
        if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * A null result is dropped without calling onFailure.
     */
    protected void notifySuccess(JSONObject jsonObject) {
        if (callback != null && jsonObject != null) {
            callback.onSuccess(jsonObject);
        }
    }
}
