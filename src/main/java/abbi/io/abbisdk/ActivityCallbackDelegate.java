/*
 * Forwards every activity lifecycle callback to a delegate that can be swapped. Callbacks begin as
 * soon as the constructor runs, because it registers the instance with the application. Until a
 * delegate is set, and after it is set to null, each callback does nothing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Registers itself with the application and forwards activity lifecycle callbacks
 * to an optional delegate.
 */
public class ActivityCallbackDelegate implements Application.ActivityLifecycleCallbacks {

    /**
     * Read on every callback without synchronization. A delegate set on another thread may not be
     * seen right away by callbacks on the main thread.
     */
    @Nullable
    private Application.ActivityLifecycleCallbacks delegate;

    /**
     * Registers in the constructor, so building a second instance registers a second listener.
     * Nothing here unregisters either one.
     */
    public ActivityCallbackDelegate(@NonNull Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Takes effect from the next callback. Pass null to stop forwarding.
     */
    public void setDelegate(@Nullable Application.ActivityLifecycleCallbacks delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (delegate != null) {
            delegate.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (delegate != null) {
            delegate.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (delegate != null) {
            delegate.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (delegate != null) {
            delegate.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (delegate != null) {
            delegate.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (delegate != null) {
            delegate.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (delegate != null) {
            delegate.onActivityDestroyed(activity);
        }
    }
}
