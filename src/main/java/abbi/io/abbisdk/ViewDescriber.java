/*
 * Builds ElementDescriptions for views the user touches. describeView picks a strategy from the
 * feMethod of the app's native rules, starting from ElementFilter.defaultMethod. Method 1 passes
 * ViewPathBuilder's element info through JSON; method 2 reads view attributes directly and
 * recurses for the nearest list ancestor. Either result then gets the current activity's class
 * name and the tracker's current screen. captureView sends WebViews to an asynchronous bridge
 * lookup and everything else to describeView, and reports through CaptureCallback.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class ViewDescriber {

    @Nullable
    public static ElementDescription describeView(@NonNull View view, boolean isOnDialog) {
        try {
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            // Without a current activity no description is built and the method returns null.
            if (activity == null) {
                return null;
            }
            int feMethod = ElementFilter.defaultMethod;
            // Any failure while reading the app's settings keeps the default method.
            try {
                AdConfig appDef = SdkManager.getInstance().getAppData();
                ElementFilter flags = appDef != null ? appDef.getFeFlags() : null;
                if (flags != null) {
                    ElementFilter.NativeMatchRules nativeRules = flags.getNativeRules();
                    if (nativeRules != null) {
                        feMethod = nativeRules.getFeMethod();
                    }
                }
            } catch (Exception e) {
                //keep the default FE method
            }

            ElementDescription result = null;
            // A feMethod other than 1 or 2 leaves result null, so the method returns null.
            if (feMethod == 1) {
                ViewPathBuilder vpb = new ViewPathBuilder(view, activity, isOnDialog);
                JSONObject elementInfoJson = vpb.getElementInfo().toJson();
                // The path builder's info is turned into JSON and parsed by ElementDescription's
                // JSON constructor.
                result = new ElementDescription(elementInfoJson);
            } else if (feMethod == 2) {
                // Collect data
                int viewId = view.getId();
                String accessibilityId = null;
                CharSequence contentDescription = view.getContentDescription();
                if (!TextUtils.isEmpty(contentDescription)) {
                    accessibilityId = contentDescription.toString();
                }
                String activityCanonicalName = DisplayUtils.getClassName(activity.getClass());
                String text = DisplayUtils.getFirstText(new WeakReference<>(view));
                String className = DisplayUtils.getClassName(view.getClass());

                String idName = null;
                // The resource name is looked up only for views that have an id; a failed lookup
                // leaves idName null.
                if (viewId != View.NO_ID) {
                    try {
                        idName = view.getContext().getResources().getResourceEntryName(viewId);
                    } catch (Exception ignored) {
                    }
                }

                // This runs after the idName lookup, so a view whose id is below 100 still keeps
                // its resource name even though its id becomes NO_ID.
                if (viewId < 100) {
                    viewId = View.NO_ID;
                }

                int viewIndexOnParent = -1;
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof ViewGroup) {
                    viewIndexOnParent = ((ViewGroup) viewParent).indexOfChild(view);
                }
                // The containing list is described by a recursive call with isOnDialog false, and
                // the view's item position within that list is recorded. Without a list, both stay
                // at null and -1.
                View containingList = findListAncestor(view);
                ElementDescription listDesc = null;
                int viewPositionInList = -1;
                if (containingList != null) {
                    listDesc = ViewDescriber.describeView(containingList, false);
                    viewPositionInList = getPositionInParent(containingList, view);
                }
                boolean viewIsOnDialog = false;
                // The dialog flag comes from a tag on the view and defaults to false when the tag
                // is absent.
                if (view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) != null) {
                    viewIsOnDialog = (Boolean) view.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog);
                }
                // Create Element Description
                result = new ElementDescription(
                        activityCanonicalName,
                        null,
                        text,
                        viewId,
                        accessibilityId,
                        idName,
                        className,
                        viewIndexOnParent,
                        viewIsOnDialog,
                        ViewPathUtils.buildViewPath(view),
                        listDesc,
                        viewPositionInList
                );
            }
            if (result != null) {
                // Both branches end here, so the activity name from this helper replaces whatever
                // the method-1 JSON supplied.
                result.setActivity(DisplayUtils.getClassName(activity.getClass()));
                result.setScreen(EventTracker.getInstance().getCurrentView());
            }
            return result;
        } catch (Exception e) {
            Logger.logError(e.toString());
            return null;
        }
    }

    /**
     * Finds the position of the view's item within the given list view.
     *
     * @param parent the list view containing the view
     * @param view the view inside the list
     * @return the item position, or 0 if it can't be determined
     */
    private static int getPositionInParent(View parent, @NonNull View view) {
        // Starts at 0, which is also the result for lists of other types and after any exception.
        // An example is a cast failure when climbing past the top of the hierarchy.
        int result = 0;
        try {
            ViewGroup vg = (ViewGroup) view.getParent();
            View currentAncestor = view;
            // Climbs until it finds the child that sits directly inside parent; that item view,
            // not the touched view, is the one whose position is asked for.
            while (vg != null && parent != vg) {
                currentAncestor = vg;
                vg = (ViewGroup) currentAncestor.getParent();
            }
            if (parent instanceof AdapterView) {
                AdapterView adapterView = (AdapterView) parent;
                result = adapterView.getPositionForView(currentAncestor);
            } else if (parent instanceof RecyclerView || DisplayUtils.isRecyclerView(parent)) {
                // The method is called by reflection so it also works on list classes that
                // DisplayUtils.isRecyclerView recognises but that are not RecyclerView subclasses.
                Method method = parent.getClass().getMethod("getChildLayoutPosition", View.class);
                Object invokeResult = method.invoke(parent, currentAncestor);
                if (invokeResult instanceof Integer) {
                    result = (int) invokeResult;
                } else {
                    result = (int) invokeResult;
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return result;
    }

    @Nullable
    private static View findListAncestor(@NonNull View view) {
        View ancestor = null;
        if (view.getParent() == null) {
            return null;
        }
        ViewGroup currentAncestor = (ViewGroup) view.getParent();
        while (currentAncestor != null) {
            if (currentAncestor instanceof AdapterView
                    || currentAncestor instanceof RecyclerView
                    || DisplayUtils.isRecyclerView(currentAncestor)) {
                ancestor = currentAncestor;
                break;
            } else {
                if (currentAncestor.getParent() != null
                        && currentAncestor.getParent() instanceof View) {
                    currentAncestor = (ViewGroup) currentAncestor.getParent();
                } else {
                    currentAncestor = null;
                }
            }
        }
        return ancestor;
    }

    /**
     * Interface for element capture callback.
     */
    public interface CaptureCallback {
        void onCaptured(@Nullable ElementDescription element);
        void onFailed();
    }

    /**
     * Captures a view and returns its ElementDescription via callback.
     * For native views: uses synchronous describeView.
     * For WebViews: looks up the element asynchronously.
     *
     * @param x Touch X coordinate for WebView element detection
     * @param y Touch Y coordinate for WebView element detection
     * @param view The root view to capture
     * @param isOnDialog Whether the view is on a dialog
     * @param callback Callback to receive the result
     */
    public static void captureView(int x, int y, View view, boolean isOnDialog, @Nullable CaptureCallback callback) {
        if (view instanceof WebView) {
            captureWebView(x, y, (WebView) view, callback);
        } else {
            // Native capture is synchronous, so the callback runs before captureView returns and
            // may receive null when describing fails.
            ElementDescription elementDescription = describeView(view, isOnDialog);
            if (callback != null) {
                callback.onCaptured(elementDescription);
            }
        }
    }

    /**
     * Captures a WebView element at the touch coordinates.
     *
     * @param x Touch X coordinate
     * @param y Touch Y coordinate
     * @param webView The WebView element
     * @param callback Callback to receive the result
     */
    public static void captureWebView(int x, int y, WebView webView, @Nullable CaptureCallback callback) {
        // The activity is read before the asynchronous lookup, so the result names the activity
        // that was current at touch time.
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        WebViewBridge.getInstance().findElementForTouch(x, y, new WebViewBridge.ElementCallback() {
            @Override
            public void onElementFound(@Nullable CampaignRecord record) {
                // If the record lacks element info, onFailed is called.
                if (record != null && record.getData() != null && record.getData().getWebElemDesc() != null) {
                    // Web captures use the no-argument, version-1 form and carry only the web
                    // info, activity and screen; the screen is read when the callback runs.
                    ElementDescription elementDescription = new ElementDescription();
                    elementDescription.setWebElemDesc(record.getData().getWebElemDesc());
                    if (activity != null) {
                        elementDescription.setActivity(DisplayUtils.getClassName(activity.getClass()));
                    }
                    elementDescription.setScreen(EventTracker.getInstance().getCurrentView());
                    if (callback != null) {
                        callback.onCaptured(elementDescription);
                    }
                } else if (callback != null) {
                    // A record without data or without web element info is reported as a failure,
                    // not passed on as an empty capture.
                    callback.onFailed();
                }
            }

            @Override
            public void onElementNotFound() {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });
    }
}
