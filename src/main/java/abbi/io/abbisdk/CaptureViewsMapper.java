/*
 * Singleton that walks the root content view and the front dialog view on a background worker. It
 * puts itself in front of each leaf view's and each WebView's touch listener, and keeps the app's
 * old listener in a view tag. onTouch drops repeated or ignored events through a 20-entry queue of
 * recent keys. On ACTION_DOWN it notifies the registered MappedViewTouchListeners, then chains to
 * the saved listener unless a listener handled the touch. All listener and tag changes are posted
 * to the main thread; ViewPagers also get a page listener that sends a view transition when
 * scrolling settles.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Scans the current view set and attaches a touch listener to the views it finds, and observes
 * page changes of any {@link ViewPager}.
 */
public class CaptureViewsMapper implements ViewPager.OnPageChangeListener, View.OnTouchListener {

    /**
     * Only the last live listener's return value counts, since onTouch overwrites its result for
     * each one. A true result stops the chain to the app's original listener.
     */
    public interface MappedViewTouchListener {
        boolean onMappedViewTouch2(View view, int x, int y, boolean isTouchDown);
    }

    /**
     * View tag key that stores the app's original OnTouchListener for a view this mapper has taken
     * over.
     */
    private final int touchTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch;
    /**
     * View tag key that stores whether the view was mapped while a dialog or covering view was
     * active.
     */
    private final int dialogTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;
    /**
     * Weak references keep registration from holding listeners alive; cleared references are
     * skipped but never pruned.
     */
    private ArrayList<WeakReference<MappedViewTouchListener>> listeners = new ArrayList<>();
    /**
     * Written on the worker thread, reset at the start of each pass and reported to EventTracker
     * when the pass ends.
     */
    private volatile boolean webViewFound = false;
    /**
     * Bounded to 20 keys; when full, offer fails and the oldest key is polled out to make room.
     */
    private Queue<String> recentEvents = new ArrayBlockingQueue<>(20);


    @Nullable
    private static volatile CaptureViewsMapper instance;
    private static final Object instanceLock = new Object();

    @NonNull
    public static CaptureViewsMapper getInstance() {
        // Double-checked locking; the field is volatile, so no thread sees a partly constructed
        // instance.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new CaptureViewsMapper();
                }
            }
        }
        return instance;
    }

    private CaptureViewsMapper() {
    }

    // handlers and runnables

    private WorkerThread2 updateHandler = new WorkerThread2("ViewsMapper");

    /**
     * Duplicates by equals are ignored, so adding the same listener twice still gives it one touch
     * notification.
     */
    public void addListener(MappedViewTouchListener listener) {
        try {
            if (listener != null) {
                for (WeakReference<MappedViewTouchListener> li : listeners) {
                    if (li.get() != null && li.get().equals(listener)) {
                        return;
                    }
                }
                listeners.add(new WeakReference<>(listener));
            }
        } catch (Exception ex) {
            // nop
        }
    }

    public void removeListener(MappedViewTouchListener listener) {
        try {
            if (listener != null) {
                Iterator<WeakReference<MappedViewTouchListener>> it = listeners.iterator();
                while (it.hasNext()) {
                    WeakReference<MappedViewTouchListener> li = it.next();
                    if (li.get() != null && li.get().equals(listener)) {
                        listeners.remove(li);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            // nop
        }
    }

    void refreshMappings() {
        refreshViews();
    }

    void scheduleRefresh() {
        refreshViews();

        // In simulate mode a second pass runs 2000 ms later on the same worker.
        if (SessionInfo.isSimulateMode()) {
            updateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                }
            }, 2000);
        }
    }

    private void refreshViews() {
        // The whole pass runs on the ViewsMapper worker, which is why every view mutation below is
        // re-posted to the main looper.
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webViewFound = false;
                    ViewGroup rootView = (ViewGroup) DisplayUtils.getRootContentView();
                    if (rootView != null) {
                        // The result is stored on every mapped view of the main tree through
                        // dialogTagKey.
                        boolean isDialogActive = DisplayUtils.isCoveringScreen(rootView);
                        mapViewGroup(new WeakReference<ViewGroup>(rootView), isDialogActive);

                        // The front dialog tree is always mapped with the dialog flag true, after
                        // the main tree.
                        View dlgView = DisplayUtils.getFrontDialogView();
                        if (dlgView instanceof ViewGroup) {
                            mapViewGroup(new WeakReference<ViewGroup>((ViewGroup) dlgView), true);
                        }

                        // Runs only when a root view was found, so a pass without a root leaves
                        // the previous override in place.
                        EventTracker.getInstance().setTrackingOverride(webViewFound);
                    }
                } catch (Exception ex) {
                    Logger.logError("error: %s", ex.getMessage());
                }
            }
        });
    }

    /**
     * Depth-first walk. A group tagged "WALKME_VIEW" is skipped with its whole subtree, and a null
     * weak reference ends the walk. Exceptions are logged, leaving the rest of that group
     * unmapped.
     */
    private void mapViewGroup(WeakReference<ViewGroup> viewGroup, final boolean isDialogActive) {
        try {
            if (viewGroup.get() == null ||
                    viewGroup.get().getTag() != null &&
                            viewGroup.get().getTag() instanceof String &&
                            ((String) viewGroup.get().getTag()).equals("WALKME_VIEW")) {
                return;
            }

            // The weak reference is re-checked on every step because the group can be collected
            // while the worker walks it.
            for (int i = 0; viewGroup.get() != null && i < viewGroup.get().getChildCount(); i++) {
                View childView = viewGroup.get().getChildAt(i);
                if (childView instanceof ViewGroup) {
                    // A WebView is a ViewGroup but is not descended into; it gets the touch
                    // listener itself, like a leaf.
                    if (childView instanceof WebView) {
                        if (SessionInfo.isSimulateMode()) {
                            WebViewBridge.getInstance().setWebView((WebView) childView);
                        }
                        webViewFound = true;
                        attachTouchListener(childView, isDialogActive);
                    } else if (childView instanceof ViewPager) {
                        final ViewPager pager = (ViewPager) childView;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Removing before adding keeps repeated mapping passes from
                                // registering this mapper on the same pager more than once.
                                pager.removeOnPageChangeListener(CaptureViewsMapper.this);
                                pager.addOnPageChangeListener(CaptureViewsMapper.this);
                            }
                        });
                        mapViewGroup(new WeakReference<ViewGroup>((ViewGroup) childView), isDialogActive);
                    } else {
                        mapViewGroup(new WeakReference<ViewGroup>((ViewGroup) childView), isDialogActive);
                    }
                } else {
                    attachTouchListener(childView, isDialogActive);
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    private void attachTouchListener(final View view, final boolean isDialogActive) {
        // A leaf tagged "WALKME_VIEW" is never wrapped.
        if (view != null && view.getTag() != null && view.getTag() instanceof String) {
            if (view.getTag() != null && view.getTag() instanceof String && ((String) view.getTag()).equals("WALKME_VIEW")) {
                return;
            }
        }
        // If this mapper is already the listener, only the dialog tag is renewed; otherwise the
        // app's listener is kept in a tag so onTouch can chain to it.
        final View.OnTouchListener existingListener = DisplayUtils.getOnTouchListener2(view);
        if (existingListener != null && existingListener.equals(this)) {
            // A first pass can run before the window is laid out, when its zero-size root reads
            // as a dialog; each later pass sets the tag from the laid-out root.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    view.setTag(dialogTagKey, isDialogActive);
                }
            });
            return;
        }

        // A weak reference so the queued runnable does not keep a view alive after it leaves the
        // screen.
        final WeakReference<View> viewRef = new WeakReference<>(view);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (viewRef != null && viewRef.get() != null) {
                        viewRef.get().setTag(dialogTagKey, isDialogActive);
                        // The tag is written only when the app had a listener, so onTouch finds
                        // nothing to chain to otherwise.
                        if (existingListener != null) {
                            viewRef.get().setTag(touchTagKey, existingListener);
                        }
                        DisplayUtils.setOnTouchListener(viewRef.get(), CaptureViewsMapper.this);
                    }
                } catch (Exception ex) {
                    Logger.logError(ex.getMessage());
                }

            }
        });

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = false;
        try {
            Object listenerTag = view.getTag(touchTagKey);
            // For example, view id 2131 with event time 5000 and ACTION_DOWN (0) gives
            // "2131_5000_0".
            String eventKey = buildEventKey(view, motionEvent);
            String ignoreKey = "IGNORE_" + motionEvent.getEventTime();
            // A repeated key or an event time marked by markIgnoredEvent returns false at once,
            // and the app's saved listener is not called for it.
            if (recentEvents.contains(eventKey) || recentEvents.contains(ignoreKey)) {
                return handled;
            }

            if (!recentEvents.offer(eventKey)) {
                recentEvents.poll(); //remove first event
                recentEvents.offer(eventKey);
            }


            // notify local listeners
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                for (WeakReference<MappedViewTouchListener> li : listeners) {
                    try {
                        if (li.get() != null) {
                            handled = li.get().onMappedViewTouch2(view, (int) motionEvent.getX(), (int) motionEvent.getY(), true);
                        }
                    } catch (Exception ex) {
                        // nop
                    }
                }
            }

            // check touch listeners tag
            try {
                if (!handled && listenerTag instanceof View.OnTouchListener) {
                    View.OnTouchListener existingListener = (View.OnTouchListener) listenerTag;
                    // Guards against the saved tag pointing back at this mapper, which would
                    // recurse forever.
                    if (existingListener != this) {
                        handled = existingListener.onTouch(view, motionEvent);
                    }
                }
            } catch (Exception ex) {
                Logger.logError(ex.getMessage());
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
        return handled;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only the idle state counts; the transition is sent on a parallel executor 100 ms later.
        if (ViewPager.SCROLL_STATE_IDLE == state) {
            AsyncExecutor.executeParallelDelay(new Runnable() {
                @Override
                public void run() {
                    EventTracker.getInstance().sendViewTransition();
                }

            }, 100L);
        }
    }

    /**
     * Marks by event time alone, so every mapped view's touch with that time is dropped in
     * onTouch. The same bounded queue is used, so an ignore key can be evicted after 20 newer
     * entries.
     */
    public void markIgnoredEvent(MotionEvent touchEvent) {
        String ignoreKey = "IGNORE_" + touchEvent.getEventTime();
        if (recentEvents.contains(ignoreKey)) {
            return;
        }

        if (!recentEvents.offer(ignoreKey)) {
            recentEvents.poll(); //remove first event
            recentEvents.offer(ignoreKey);
        }

    }

    /**
     * Creates Event Key string using the view id (or the view's string form), the touch eventTime and the action
     *
     * @param view MotionEvent view
     * @param e    MotionEvent event
     * @return String key to be stored in the recentEvents member variable
     */
    private String buildEventKey(View view, MotionEvent e) {
        // Views with View.NO_ID fall back to their toString form.
        String viewId = view.getId() != View.NO_ID ? String.valueOf(view.getId()) : view.toString();
        return viewId + "_" + e.getEventTime()  + "_" + e.getAction();
    }

}
