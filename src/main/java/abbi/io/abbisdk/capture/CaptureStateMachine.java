/*
 * Holds the current capture state and the view mapper that serves it, and passes events between
 * that mapper and a CaptureStateMachineListener. switchState runs on the main thread: it stops the
 * current mapper, then builds and starts a new one for the foreground activity, an idle mapper for
 * state 0 or a region mapper for state 2. Mapper callbacks for a finished element or element list
 * stop the mapper before telling the listener, and failures and region steps go straight to the
 * listener. Most other public methods forward to the current mapper.
 */
package abbi.io.abbisdk.capture;

import abbi.io.abbisdk.CaptureElement;
import abbi.io.abbisdk.CaptureIdleViewMapper;
import abbi.io.abbisdk.CaptureRegionViewMapper;
import abbi.io.abbisdk.CaptureSessionHost;
import abbi.io.abbisdk.CaptureViewMapper;
import abbi.io.abbisdk.ForegroundTracker;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

public class CaptureStateMachine implements
        CaptureViewMapper.CaptureViewMapperListener, CaptureSessionHost.CaptureEventListener {

    private final CaptureStateMachineListener mCaptureStateMachineListener;

    public CaptureStateMachine(CaptureStateMachineListener captureStateMachineListener) {
        this.mCaptureStateMachineListener = captureStateMachineListener;
    }

    public void switchState(final int state) {
        // A call from another thread posts itself to the main looper and returns, so the state and
        // mapper change only on the main thread, after this call has returned.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    switchState(state);
                }
            });
            return;
        }

        // The state is stored before the mapper is swapped, so getState returns the new value even
        // when no mapper matches it.
        this.mState = state;
        //close current view mapper:
        if (mViewMapperForState != null) {
            mViewMapperForState.stop();
        }

        //set new view mapper:
        Activity fgActivity = ForegroundTracker.getInstance().getForegroundActivity();
        // For any value other than 0 or 2, the previous mapper stays in place and, having just
        // been stopped, is started again below.
        switch (state) {
            case 0:
                mViewMapperForState = new CaptureIdleViewMapper(this, fgActivity);
                break;
            case 2:
                mViewMapperForState = new CaptureRegionViewMapper(this, fgActivity);
                break;
        }

        if (mViewMapperForState != null) {
            mViewMapperForState.start();
        }
    }

    /**
     * Restarts the current mapper without building a new one. forceToDefault also sets the status
     * bar text to step 2, which needs a mapper to exist.
     */
    public void restartState(boolean forceToDefault) {
        if (mViewMapperForState != null) {
            mViewMapperForState.start();
        }

        if (forceToDefault) {
            mViewMapperForState.updateStatusBarText(2);
        }
    }

    /**
     * Expects an earlier switchState to 0 or 2, since the mapper is used directly.
     */
    public void finishCaptureMode() {
        mViewMapperForState.finishCaptureMode();
    }

    @Override
    public void onCaptureRegionViewTouch(View touchView, int x, int y, boolean enabled) {
        mViewMapperForState.onRegionViewTouch(touchView, x, y, enabled);
    }

    @Override
    public void setStatusBarCapturingRegionText(int step) {
        mViewMapperForState.updateStatusBarText(step);
    }

    @Override
    public void onCaptureElementFinished(CaptureElement element, View view) {
        // The mapper is stopped before the listener is told, so it is no longer running when the
        // listener reacts.
        mViewMapperForState.stop();
        mCaptureStateMachineListener.onElementCaptured(element, view);
    }

    @Override
    public void onCaptureWTFinished(ArrayList element) {
        mViewMapperForState.stop();
        // A null list still stops the mapper but is not reported.
        if (element != null) {
            mCaptureStateMachineListener.onWtCaptured(element);
        }


    }

    @Override
    public void onCaptureFailed() {
        mCaptureStateMachineListener.onCaptureFailed2();
    }

    @Override
    public void onCaptureRegionStepFinished() {
        mCaptureStateMachineListener.onRegionStepCaptured();
    }

    /**
     * Null until the first switch to state 0 or 2, then replaced on each such switch.
     */
    private CaptureViewMapper mViewMapperForState;

    public void removeCaptureBorderView() {
        if (mViewMapperForState != null) {
            mViewMapperForState.removeCaptureBorderView(100);
        }
    }

    public int getState() {
        return mState;
    }

    /**
     * Last value applied by switchState; 0 before any switch.
     */
    private int mState;

    public void onForegroundChanged(boolean isForeground) {
        if (mViewMapperForState != null) {
            mViewMapperForState.onForegroundChanged(isForeground);
        }
    }

    public void stopCaptureState() {
        if (mViewMapperForState != null) {
            mViewMapperForState.stop();
        }
    }

    /**
     * Receives the results that the callbacks above forward.
     */
    public interface CaptureStateMachineListener {
        void onElementCaptured(CaptureElement element, View keyView);

        void onWtCaptured(ArrayList keyView);

        void onCaptureFailed2();

        void onRegionStepCaptured();
    }
}
