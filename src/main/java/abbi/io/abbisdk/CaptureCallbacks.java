/*
 * Start, stop, reset and finish hooks for the capture lifecycle.
 */
package abbi.io.abbisdk;

/**
 * Capture lifecycle callbacks
 */
public interface CaptureCallbacks {

    void start();

    void stop();

    void reset();

    void finish();
}
