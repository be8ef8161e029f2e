/*
 * Gathers static helpers that find the app's window root views, measure screen and view geometry,
 * read labels from view trees, and reach private listener, editor and window fields of Android
 * views by reflection. Root-view lookup is the core: getRootViews reads the window manager's view
 * list by reflection and filters it, and findTopRootView, getFrontRootView, getFrontDialogView,
 * getRootContentView and the popup and full-screen checks all build on that list, treating its
 * last element as the front window. Many helpers also read the current activity from SdkManager,
 * so they return an empty point, null or false when no activity is set. Text helpers walk view
 * trees depth first, reading EditText hints, TextView text or content descriptions and Spinner
 * selections, and cap what they return. Most failures in reflection or view access are caught and
 * logged, and the method then returns a default instead of throwing.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static abbi.io.abbisdk.JsonUtils.hasActionBar;
import static abbi.io.abbisdk.Logger.logError;
import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.os.Build.VERSION_CODES.JELLY_BEAN;
import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
import static android.os.Build.VERSION_CODES.KITKAT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;
import static android.os.Build.VERSION_CODES.M;
import static android.os.Build.VERSION_CODES.O;

/**
 * Display and device resolution utilities
 *
 */

public class DisplayUtils {
    /**
     * Upper bound on the length of the string getAllText returns; it also stops collecting child
     * text once the gathered text reaches this length.
     */
    private static int maxTextLength = 300;

    /**
     * Runs the script in the given WebView and ignores any result, since no callback is passed.
     */
    public static void runJavascript(@NonNull WebView webView, String javascript) {
        // evaluateJavascript exists only from API 19, so older devices get the script as a
        // "javascript:" URL loaded into the page.
        if (Build.VERSION.SDK_INT >= KITKAT) {
            webView.evaluateJavascript(javascript, null);
        } else {
            webView.loadUrl("javascript:" + javascript);
        }
    }

    public static int pxToDp(double px) {
        // Uses system metrics, not the app's. Divides by density and truncates: 55.0 at density
        // 2.75 gives 20.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPx(double dp) {
        // Multiplies by density and truncates: 10.0 at density 2.75 gives 27.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * An int divided by the float density gives a float, and the cast truncates: 55 at density
     * 2.75 gives 20, and 54 gives 19.
     */
    public static int pxToDp(int px) {
        return (int) (double) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Same truncation as the double overload: 10 at density 2.75 is 27.5, which becomes 27.
     */
    public static int dpToPx(int dp) {
        return (int) (double) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Does nothing when either argument is null, so callers can pass an unchecked view or
     * drawable.
     */
    public static void setViewBackground(@Nullable View view, @Nullable Drawable drawable) {
        if (view != null && drawable != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Measures the view and, from API 21, subtracts the heights of the system navigation-bar and
     * status-bar background views found inside it; otherwise it falls back to the display size
     * from getScreenSize.
     */
    @NonNull
    public static Point getViewSizeExcludingNavButtons(@Nullable View v) {
        int x = v!=null ? v.getWidth() : 0;
        int y = v!=null ? v.getHeight() : 0;
        // A null or not yet laid-out view has width or height 0, so it and pre-Lollipop devices
        // use the display size instead, which may itself be (0,0) when there is no current
        // activity.
        if (Build.VERSION.SDK_INT < LOLLIPOP || x == 0 || y == 0) {
            return getScreenSize();
        }

        // Either system bar view can be absent, for example when the window draws no bar, and a
        // missing bar counts as height 0.
        View up = v!=null ? v.findViewById(android.R.id.navigationBarBackground) : null;
        View down = v!=null ? v.findViewById(android.R.id.statusBarBackground) : null;
        int upHeight = up != null ? up.getHeight() : 0;
        int downHeight = down != null ? down.getHeight() : 0;

        // The bars are subtracted only when something positive remains: 1920 tall with bars of 126
        // and 63 gives 1731, but a 150-tall view keeps its full 150.
        if (y - upHeight - downHeight > 0) {
            y -= upHeight + downHeight;
        }

        return new Point(x, y);
    }

    /**
     * Display size as reported by getSize on the current activity's default display; it stays
     * (0,0) when there is no activity or the lookup throws.
     */
    @NonNull
    public static Point getScreenSize() {
        Point deviceResolution = new Point();
        try {
            // Reads the activity from SdkManager on each call, so the result follows whichever
            // activity is current at that moment.
            Activity act = SdkManager.getInstance().getCurrentActivity();
            if (act != null) {
                ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getSize(deviceResolution);
            }
        } catch (Exception e) {
            logError("Can't get screen size: " + e.getLocalizedMessage());
        }
        return deviceResolution;
    }

    /**
     * Like getScreenSize but, above API 16, asks for the real display size, which getSize can
     * report smaller because it leaves out system decoration areas.
     */
    @NonNull
    public static Point getRealScreenSize() {
        Point deviceResolution = new Point();
        try {
            Activity act = SdkManager.getInstance().getCurrentActivity();
            if (act != null) {
                // getRealSize is not available at API 16 or below, so those devices fall back to
                // getSize.
                if (Build.VERSION.SDK_INT > JELLY_BEAN) {
                    ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getRealSize(deviceResolution);
                } else {
                    ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getSize(deviceResolution);
                }
            }
        } catch (Exception e) {
            logError("Can't get screen size: " + e.getLocalizedMessage());
        }
        return deviceResolution;
    }

    /**
     * Converts absolute coordinates into coordinates relative to the current activity's main
     * container, returning (0,0) when there is no activity or no root view.
     */
    @NonNull
    public static Point getPointInActivityView(int x, int y) {
        Point windowPoint = new Point();
        try {
            Activity act = SdkManager.getInstance().getCurrentActivity();
            if (act == null) {
                return windowPoint;
            }

            // When hasActionBar returns true the root view itself is the reference; otherwise its
            // android.R.id.content child is used.
            boolean fullscreen = hasActionBar(act);

            // Prefers the front window root from the window manager's list and falls back to the
            // activity's own decor view only when that list yields nothing.
            View mainScreenRoot = getFrontRootView();
            if (mainScreenRoot == null) {
                View decorView = act.getWindow().peekDecorView();
                if (decorView != null) {
                    mainScreenRoot = decorView;
                }
            }

            if (mainScreenRoot == null) {
                return windowPoint;
            }

            // A root without a content child, such as a popup window root, falls back to the root
            // itself.
            View rootContainer = fullscreen ? mainScreenRoot : mainScreenRoot.findViewById(
                    android.R.id.content);
            if (rootContainer == null) {
                rootContainer = mainScreenRoot;
            }

            // The container's position in its window is subtracted from the given point, so the
            // result is relative to that container's top-left corner.
            windowPoint = toWindowRelativePoint(rootContainer, x, y);
        } catch (Exception e){
            logError(e.getMessage());
        }
        return windowPoint;
    }

    /**
     * Subtracts the view's location in its window from the given point, for example (300, 500)
     * with the view at (0, 210) gives (300, 290); if the location lookup throws, (0,0) is
     * returned.
     */
    @NonNull
    public static Point toWindowRelativePoint(@NonNull View view, int absoluteX, int absoluteY) {
        Point point = new Point();
        try {
            int[] origin = new int[2];
            view.getLocationInWindow(origin);
            point.x = absoluteX - origin[0];
            point.y = absoluteY - origin[1];
        } catch (Exception e){
            logError(e.getMessage());
        }
        return point;
    }

    /**
     * peekDecorView does not create a decor view, so this returns null both for a null activity
     * and for a window whose decor view has not been created yet.
     */
    @Nullable
    public static ViewGroup getDecorView(@Nullable Activity activity) {
        return activity != null && activity.getWindow() != null
                ? (ViewGroup) activity.getWindow().peekDecorView() : null;
    }

    /**
     * Moves the view into the chosen parent, detaching it from any previous parent first, since a
     * view with a parent cannot be added elsewhere.
     */
    public static void addViewToDecor(@NonNull Activity activity, @Nullable View view, boolean anchor) {
        try {
            if (view == null) {
                return;
            }
            ViewGroup parent;
            // Anchored views, and all views when no popup or small front window is shown, go into
            // the activity's top root; otherwise they go into the activity's own decor view.
            if (anchor || !isFullScreenRootShown()) {
                parent = (ViewGroup)getActivityRootView(activity);
            } else {
                parent = (ViewGroup)activity.getWindow().peekDecorView();
            }
            // A view already in the chosen parent is left in place, so calling this repeatedly
            // does not add it twice.
            if (view.getParent() != parent) {
                if (view.getParent() != null) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
                if (parent!=null){
                    parent.addView(view);
                }
            }
        } catch (Exception e){
            logError("failed to add view to decor: %s", e.getMessage());
        }
    }

    /**
     * Detaches the view from whatever parent holds it; a null view or one with no parent is left
     * as is.
     */
    public static void removeViewFromDecor(@Nullable View view) {
        try {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } catch (Exception e) {
            logError("failed to remove view from decor: %s", e.getMessage());
        }
    }

    /**
     * Returns the EditText's hint, or an empty string when the hint is null, because toString on
     * null throws and the catch turns that into "".
     */
    @NonNull
    private static String getHintText(@NonNull EditText view) {
        try {
            return view.getHint().toString();
        } catch (Exception e ) {
            return "";
        }
    }

    /**
     * Builds a name for the view from its id or, failing that, its class.
     */
    public static String getViewName(@NonNull View v) {
        //Only ids above 1000 are resolved to their resource entry name
        if (v.getId() > 1000) {
            //If the name can't be resolved, the id itself is used.
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                logError("exception. message: %s", e.getMessage());
                return v.getId() + "";
            }
        } else {
            // Views without an id (View.NO_ID is -1) and views with small ids are named by their
            // simple class name, for example "Button".
            return v.getClass().getSimpleName();
        }
    }

    /**
     * Label of the spinner's current selection, or an empty string when nothing usable is selected
     * or an exception is thrown.
     */
    @NonNull
    private static String getSpinnerText(@NonNull Spinner v) {
        try {
            Object item = v.getSelectedItem();
            // A non-empty String item is used directly, since it is already the text shown for the
            // selection.
            if (item instanceof String && !TextUtils.isEmpty((String)item)) {
                return  ((String) item);
            }

            // For other item types the label comes from the row view the spinner currently shows,
            // read through getViewLabel, which may fall back to the row's id or class name.
            View selectedView = v.getSelectedView();
            if (selectedView == null) return "";

            return getViewLabel(selectedView);
        } catch (Exception e)
        {
            logError(e.toString());
            return "";
        }
    }

    /**
     * Text of the view; when that text is empty the content description is used instead, and an
     * exception gives "".
     */
    @NonNull
    private static String getTextViewText(@NonNull TextView view) {
        try {
            String text = view.getText().toString();
            if (text.isEmpty()) {
                CharSequence desc = view.getContentDescription();
                if (desc != null) {
                    text = desc.toString();
                }
            }
            return text;
        } catch (Exception e) {
            logError(e.toString());
            return "";
        }
    }

    /**
     * Integer division truncates, so 1999 ms becomes 1 second.
     */
    public static long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Reads the touch listener that was set on the view, by reading the private mOnTouchListener
     * field of the View$ListenerInfo object; returns null when the view has no listener info yet
     * or the field cannot be read.
     */
    public static @Nullable
    View.OnTouchListener getOnTouchListener2(View v) {
        View.OnTouchListener ln = null;
        try {
            Object listener_info = getListenerInfo(v);

            Field f = null;
            // The field handle is looked up even when the view has no listener info, so a missing
            // class or field is still logged.
            f = Class.forName("android.view.View$ListenerInfo").getDeclaredField("mOnTouchListener");
            if (f!=null && listener_info!=null) {
                f.setAccessible(true);
                ln = (View.OnTouchListener) f.get(listener_info);
            }
        } catch (NoSuchFieldException e) {
            logError("getOnTouchListener() No Such Field. " + e.getMessage());
        } catch (IllegalAccessException e) {
            logError("getOnTouchListener() Illegal Access. " + e.getMessage());
        } catch (ClassNotFoundException e) {
            logError("getOnTouchListener() Class Not Found. " + e.getMessage());
        }
        return ln;
    }

    /**
     * Reads the view's private mListenerInfo field, which can be null for a view on which no
     * listener was ever set.
     */
    private static @Nullable
    Object getListenerInfo(View v) {
        final String androidView = "android.view.View";
        final String listenerInfo = "mListenerInfo";

        try {
            Field fictitious = Class.forName(androidView).getDeclaredField(listenerInfo);
            if (fictitious != null) {
                fictitious.setAccessible(true);
                return fictitious.get(v);
            }
        } catch (Exception e) {
            logError(e.getMessage());
        }
        return null;
    }


    /**
     * Installs the touch listener, writing it straight into the ListenerInfo field when that
     * object already exists and otherwise using the public setter.
     */
    public static void setOnTouchListener(View v, View.OnTouchListener listener)  {
        try {
            Object listenerInfo = getListenerInfo(v);
            // When the view has no listener info, the public setter is used, which creates it.
            if (listenerInfo!=null) {
                Field ticketField = Class.forName("android.view.View$ListenerInfo").getDeclaredField("mOnTouchListener");
                if (ticketField != null) {
                    ticketField.setAccessible(true);
                    ticketField.set(listenerInfo, listener);
                }
            } else {
                v.setOnTouchListener(listener);
            }
        } catch (Throwable e) {
            // Any failure on the reflective path, including errors, falls back to the public
            // setter so that the listener is still installed.
            logError(e.getMessage());
            try {
                v.setOnTouchListener(listener);
            } catch (Exception e1) {
                logError(e1.getMessage());
            }
        }
    }

    /**
     * Reads mOnFocusChangeListener from the view's listener info by reflection; null when there is
     * no listener info or the read fails.
     */
    public static @Nullable
    View.OnFocusChangeListener getOnFocusChangeListener(View v) {
        try {
            Object listenerInfo = getListenerInfo(v);
            if (listenerInfo == null) return null;

            // The field is looked up on the runtime class of the listener info object rather than
            // by a fixed class name.
            Field f = listenerInfo.getClass().getDeclaredField("mOnFocusChangeListener");
            f.setAccessible(true);

            return (View.OnFocusChangeListener) f.get(listenerInfo);
        } catch (Exception e) {
            logError(e.getMessage());
        }

        return null;
    }

    /**
     * Reads the editor action listener of the EditText through three private fields in turn:
     * TextView.mEditor, then Editor.mInputContentType, then
     * InputContentType.onEditorActionListener.
     */
    public static @Nullable
    TextView.OnEditorActionListener getOnEditorActionListener2(EditText v) {
        TextView.OnEditorActionListener ln = null;
        final String textView = "android.widget.TextView";
        final String editor = "android.widget.Editor";
        final String inputContentType = "android.widget.Editor$InputContentType";
        try {
            Field f = null;
            Object mEditor = null;
            f = Class.forName(textView).getDeclaredField("mEditor");
            if (f != null) {
                f.setAccessible(true);
                mEditor = f.get(v);
            }
            Object content_type = null;
            // mInputContentType is read from the editor object obtained in the step before, so
            // this step depends on the previous read.
            f = Class.forName(editor).getDeclaredField("mInputContentType");
            if (f != null) {
                f.setAccessible(true);
                content_type = f.get(mEditor);
            }
            // The editor keeps no input content type until one is set, so a null content_type
            // leaves the result null.
            f = Class.forName(inputContentType).getDeclaredField("onEditorActionListener");
            if (f != null && content_type != null) {
                f.setAccessible(true);
                ln = (TextView.OnEditorActionListener) f.get(content_type);
            }
        } catch (NoSuchFieldException e) {
            logError("getOnEditorActionListener() No Such Field. " + e.getMessage());
        } catch (IllegalAccessException e) {
            logError("getOnEditorActionListener() Illegal Access. " + e.getMessage());
        } catch (ClassNotFoundException e) {
            logError("getOnEditorActionListener() Class Not Found. " + e.getMessage());
        } catch (Error er) {
            logError("getOnEditorActionListener error " + er.getMessage() );
        }
        return ln;
    }

    /**
     * Finds the activity behind the view's context, unwrapping ContextWrapper layers such as those
     * a themed context adds; returns null when the chain ends without reaching an activity.
     */
    @Nullable
    public static Activity getActivityFromView(@NonNull View view) {
        Context context = view.getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            // Each getBaseContext call moves one layer inward, and the loop ends at the first
            // context that is not a wrapper.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }

        return null;
    }

    /**
     * A null context is treated as not landscape.
     */
    public static boolean isLandscape(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        return context.getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE;
    }

    //if no status bar, this method will return 0
    public static int getStatusBarHeight(@NonNull Context context) {
        // The status bar height is looked up by name among the platform's "android" dimension
        // resources; getIdentifier returns 0 when no such resource exists.
        int result = 0;
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Maps an adapter position to the child view showing it, or null when that position is not on
     * screen.
     */
    public static @Nullable
    View getAdapterChildAt(int index, @NonNull AdapterView listView) {
        int firstListItemPosition = listView.getFirstVisiblePosition();
        // Visible rows run from the first visible position over childCount rows: first 10 with 5
        // children covers positions 10 to 14.
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (index < firstListItemPosition || index > lastListItemPosition) {
            return null;
        } else {
            // Children are indexed from the first visible row, so in that example position 12 is
            // child 2.
            return listView.getChildAt(index - firstListItemPosition);
        }
    }

    /**
     * Checks only the container's direct children, but each child's whole subtree is searched by
     * containsText, and the first child whose subtree matches is returned.
     */
    @Nullable
    public static View findViewByText(@Nullable String text, @Nullable ViewGroup container) {
        if (text == null || container == null) {
            return null;
        }

        // Children are tested in index order, so the earliest child in the container wins when
        // several match.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (containsText(child, text)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive match of the text against the view's label, searched recursively
     * through view groups.
     */
    public static boolean containsText(@Nullable View view, String text) {
        if (view == null) {
            return false;
        }

        // EditText extends TextView, so it must be checked first; for an EditText only the hint is
        // compared, not the typed text.
        if (view instanceof EditText) {
            return (getHintText((EditText)view).equals(text));
        } else if (view instanceof TextView) {
            // For a plain TextView the shown text is compared, or its content description when the
            // text is empty.
            return (getTextViewText((TextView)view).equals(text));
        } else if (view instanceof ViewGroup) {
            // A group matches if any descendant matches; leaf views that are neither text views
            // nor groups never match.
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (containsText(viewGroup.getChildAt(i), text)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return first text found, an empty string otherwise
     */
    @NonNull
    public static String getFirstText(WeakReference<View> vToExtract) {
        // Returns the first non-empty text found in a depth-first walk, read the same way
        // containsText reads it, cut to at most 128 characters.
        String result = "";

        // The view is held weakly and can be collected between calls, so it is re-read through get
        // on every check.
        if (vToExtract.get() == null) {
            return result;
        }
        try {
            // Order matters: EditText before TextView because it is a subclass, and Spinner before
            // ViewGroup because a Spinner is itself a ViewGroup.
            if (vToExtract.get() instanceof EditText) {
                result = getHintText((EditText)vToExtract.get());
            } else if (vToExtract.get() instanceof TextView) {
                result = getTextViewText((TextView) vToExtract.get());
            } else if (vToExtract.get() instanceof Spinner) {
                result = getSpinnerText((Spinner)vToExtract.get());
            } else if (vToExtract.get() instanceof ViewGroup) {
                // The loop re-checks the reference each turn so that it stops if the view is
                // collected during the walk.
                for(int i = 0; vToExtract.get() != null
                        && i < ((ViewGroup)vToExtract.get()).getChildCount(); i++) {
                    View vTemp = ((ViewGroup)vToExtract.get()).getChildAt(i);
                    String text = getFirstText(new WeakReference<>(vTemp));
                    if (!TextUtils.isEmpty(text)) {
                        result = text;
                        break;
                    }
                }
            }

            // Longer results are cut: a 200-character text returns its first 128 characters.
            if (result.length() > 128) {
                result = result.substring(0, 128);
            }

            return result;
        } catch (Exception e) {
            logError(e.toString());
            return result;
        }
    }

    /**
     * Concatenates the text of the view and all its descendants in depth-first order, without
     * separators, capped at maxTextLength characters.
     */
    @NonNull
    public static String getAllText(WeakReference<View> vToExtract) {
        String result = "";
        if (vToExtract.get() == null) {
            return result;
        }
        try {
            // Leaf views are read as in getFirstText: EditText hint, TextView text or content
            // description, or Spinner selection.
            if (vToExtract.get() instanceof EditText) {
                result = getHintText((EditText)vToExtract.get());
            } else if (vToExtract.get() instanceof TextView) {
                result = getTextViewText((TextView) vToExtract.get());
            } else if (vToExtract.get() instanceof Spinner) {
                result = getSpinnerText((Spinner)vToExtract.get());
            } else if (vToExtract.get() instanceof ViewGroup) {
                // Texts are joined directly, so children "Hello" and "World" give "HelloWorld".
                StringBuilder textBuilder = new StringBuilder();
                for(int i = 0; vToExtract.get() != null
                        && i < ((ViewGroup)vToExtract.get()).getChildCount(); i++) {
                    View vTemp = ((ViewGroup)vToExtract.get()).getChildAt(i);
                    String text = getAllText(new WeakReference<>(vTemp));
                    if (!TextUtils.isEmpty(text)) {
                        textBuilder.append(text);
                    }

                    // Collection stops once 300 characters have been gathered, which bounds the
                    // work on large trees.
                    if (textBuilder.length() >= maxTextLength) {
                        break;
                    }
                }
                result = textBuilder.toString();
            }

            // The last appended text can push past the limit, so the result is cut back: 280 plus
            // 50 characters yields the first 300.
            if (result.length() > maxTextLength) {
                result = result.substring(0, maxTextLength);
            }
            return result;
        } catch (Exception e) {
            logError(e.toString());
            return result;
        }
    }

    /**
     * Statically access the label of the view
     */
    @NonNull
    public static String getViewLabel(@NonNull View target) {
        // Prefers the first visible text of the view or its descendants and falls back to
        // getViewName, which gives the resource entry name, the id or the simple class name.
        String targetLabel = getFirstText(new WeakReference<>(target));

        if (TextUtils.isEmpty(targetLabel)) {
            targetLabel = getViewName(target);
        }

        return (targetLabel != null) ? targetLabel : "";
    }

    /**
     * Top of the visible display frame of the activity's window, usually below the status bar, or
     * 0 when there is no activity or an exception is thrown.
     */
    public static int getContentTop(@Nullable Activity activity) {
        if (activity == null) return 0;
        try {
            Rect rect = new Rect();
            View view = activity.getWindow().peekDecorView();
            if (view!=null){
                view.getWindowVisibleDisplayFrame(rect);
            }
            // If the decor view is not created yet, the frame stays empty and its top is 0.
            int contentTop = rect.top;
            if (contentTop < 0){
                //fall back to the status bar height
                if (activity.getApplicationContext() != null) {
                    contentTop = getStatusBarHeight(activity.getApplicationContext());
                }
            }
            // The status bar fallback is taken only for a negative top, and the final value is
            // clamped so the result is never negative.
            return contentTop < 0 ? 0 : contentTop;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the navigation bar height only while the display is rotated 270 degrees, and 0 for
     * any other rotation, a null context or a failure.
     */
    public static int getNavBarHeightRotation270(@Nullable Context context) {
        if (context == null) {
            return 0;
        }
        try {
            int rotation = ((WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            // The rotation comes from the application context's default display, not from a
            // particular window.
            if (rotation != Surface.ROTATION_270){
                return 0;
            }
            return getNavigationBarHeight(context);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same as the 270 check but for a display rotated 90 degrees.
     */
    public static int getNavBarHeightRotation90(@Nullable Context context) {
        if (context == null) {
            return 0;
        }
        try {
            int rotation = ((WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            if (rotation != Surface.ROTATION_90){
                return 0;
            }
            return getNavigationBarHeight(context);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Platform navigation_bar_height dimension in pixels, or 0 when the resource id cannot be
     * found.
     */
    private static int getNavigationBarHeight(@Nullable Context context) {
        if (context == null) {
            return 0;
        }

        int result = 0;
        Resources resources = context.getApplicationContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * walk up the view tree to find one of the closest ancestors that is of a specific type(s)
     * @return close ancestor of a specific type(s), or null if not found
     */
    @Nullable
    public static View findAncestorOfType(@NonNull View sourceView, @NonNull Class... lookedForTypes) {
        // Walks parents upward and returns the first one that is an instance of any given type, or
        // null when the top of the tree is reached.
        View ancestor = null;
        try {
            ViewParent iterator = sourceView.getParent();
            boolean foundAncestor = false;
            while (iterator != null && !foundAncestor) {
                // Every type is tested for each parent, so the nearest parent matching any of them
                // wins.
                for (Class classType:lookedForTypes){
                    foundAncestor = foundAncestor || classType.isInstance(iterator);
                }
                if (!foundAncestor) {
                    iterator = iterator.getParent();
                }
            }

            // When no parent matched the loop ends at null and null is returned; if a matching
            // parent is not a View, the cast throws and the catch also leaves null.
            ancestor = (View)iterator;
        } catch (Exception ignored) { }

        return ancestor;
    }

    /**
     * Tints the EditText cursor by reading its cursor drawable resource id through reflection,
     * tinting that drawable, and writing it into the editor's private mCursorDrawable array; any
     * failure leaves the cursor unchanged.
     */
    public static void setCursorColor(@NonNull EditText editText, @ColorInt int color) {
        //the cursor drawable is set via reflection:
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            // The resource id is read first so the theme's cursor shape is kept and only its color
            // changes.
            int drawableResId = field.getInt(editText);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);

            // Get the drawable and set a color filter
            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), drawableResId);
            // SRC_IN keeps the drawable's shape and alpha and replaces its color with the given
            // one.
            if (drawable != null) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            // The same tinted drawable fills both slots of the array that is stored in
            // mCursorDrawable.
            Drawable[] drawables = {drawable, drawable};

            // Set the drawables
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rectangle of the view in its window's coordinates, sized by its current width and height.
     */
    @NonNull
    public static Rect getViewRectInWindow(@NonNull View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // A reported location of 0 with a positive getX is treated as not yet positioned, so the
        // view's x inside its parent is used instead; the same applies to y.
        int left = location[0] == 0 && view.getX() > 0 ? (int)view.getX() : location[0];
        int top = location[1] == 0 && view.getY() > 0 ? (int)view.getY() : location[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        return new Rect(left, top, right, bottom);
    }

    /**
     * Like getViewRectInWindow but in screen coordinates, with the same fallback to getX and getY
     * when a screen location is 0.
     */
    @NonNull
    public static RectF getViewRectOnScreen(@NonNull View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float left = location[0] == 0 && view.getX() > 0 ? (int)view.getX() : location[0];
        float top = location[1] == 0 && view.getY() > 0 ? (int)view.getY() : location[1];
        float right = left + view.getWidth();
        float bottom = top + view.getHeight();
        return new RectF(left, top, right, bottom);
    }

    /**
     * Builds a full-size overlay whose background draws a stroked rectangle around the given area;
     * returns null when there is no rectangle.
     */
    @Nullable
    public static RelativeLayout createHighlightLayout(@Nullable final RectF rect, final int color, final int strokeWidth) {
        if (rect == null) {
            return null;
        }

        Activity activity = SdkManager.getInstance().getCurrentActivity();
        // The current activity supplies the layout's context, so this should be called while an
        // activity is current.
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setLayoutParams(
                new ViewGroup.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT)
        );

        // Anonymous drawable that only strokes the rectangle; the rect is captured, not copied, so
        // later changes to it show on the next draw.
        Drawable border = new Drawable() {
            Paint paint = new Paint();
            {
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
            }

            @Override
            public void draw(@NonNull Canvas canvas) {
                // The rect is drawn in the overlay's own coordinates, so it must already be
                // expressed relative to the overlay.
                canvas.drawRect(rect, paint);
            }

            // Alpha and color filter requests are ignored; the paint keeps the color and stroke
            // width set when the drawable is built.
            @Override
            public void setAlpha(@IntRange(from = 0, to = 255) int i) {
            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        };
        DisplayUtils.setViewBackground(layout, border);

        return layout;
    }

    public static boolean isPopupShown() {
        return getFrontDialogView() != null;
    }

    public static boolean isPopupDecorVisible() {
        View frontDialogView = getFrontDialogView();
        // The runtime class string, such as "class android.widget.PopupWindow$PopupDecorView", is
        // matched by name because that class is not public.
        return frontDialogView != null && frontDialogView.getClass().toString()
                .contains("PopupDecorView");
    }


    /**
     * True when a popup or dialog is in front or when the front root is smaller than 70% of the
     * screen area.
     */
    public static boolean isFullScreenRootShown() {
        boolean popupShown = isPopupShown();
        if (!popupShown) {
            //without a popup, the result is whether the front root view
            //covers less than 70% of the screen
            View root = getFrontRootView();
            if (root!=null){
                // The area check runs only when no popup was found, since a popup already makes
                // the result true.
                popupShown |= isCoveringScreen(root);
            }
        }
        return popupShown;
    }

    /**
     * Despite the name, returns true when the root is smaller than 70% of the screen area, and
     * false for a null root.
     */
    public static boolean isCoveringScreen(View root) {
        if (root != null) {
            Point screen = getScreenSize();
            // Areas are compared as floats: 1080 by 1920 is 2073600, whose 70% is 1451520, so a
            // 1080 by 1200 root with 1296000 counts.
            float screenSize = screen.x * screen.y;
            float rootSize = root.getWidth() * root.getHeight();
            // If getScreenSize returns (0,0), the threshold is 0 and no root can be smaller, so
            // the result is false.
            return rootSize < (0.7f * screenSize);
        }
        return false;
    }

    public static boolean isWindowShifted() {
        //Reports whether the top root view is not placed at the screen origin (0,0).

        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity != null) {
            // The top root may be a popup, because findTopRootView is asked to return popups.
            View topView = findTopRootView(activity, true);
            if (topView == null) {
                return false;
            }
            int[] location = ViewLocator.getLocationOnScreen(topView);
            return location[0] != 0 || location[1] != 0;
        }
        return false;
    }

    /**
     * Decides whether the root view belongs to a DialogFragment of the current activity, checking
     * support fragments, then framework back stack entries, then, from API 26, all framework
     * fragments.
     */
    private static boolean isDialogRoot(@NonNull View root) {
        try {
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            if (activity != null) {
                //check dialog fragment support
                if (activity instanceof FragmentActivity) {
                    FragmentActivity fragmentActivity = (FragmentActivity) activity;
                    List<Fragment> list = fragmentActivity.getSupportFragmentManager().getFragments();
                    if (list!=null && !list.isEmpty()){
                        for (Fragment fragment : list) {
                            // A dialog fragment's view lives in the dialog's own window, so
                            // comparing its root view with the candidate root identifies that
                            // window.
                            if (fragment instanceof DialogFragment && fragment.getView()!=null && root.equals(fragment.getView().getRootView())) {
                                return true;
                            }
                        }
                    }
                }

                // check dialog fragment
                FragmentManager fragmentManager = activity.getFragmentManager();
                // Framework fragments are checked after support ones; either kind of dialog
                // fragment can own the root.
                if (fragmentManager == null) return false;

                try {
                    // Back stack entries are resolved to fragments by id; errors here are ignored
                    // so the API 26 check below still runs.
                    for (int entry = 0; entry < fragmentManager.getBackStackEntryCount(); entry++){
                        android.app.Fragment fragment = fragmentManager.findFragmentById(fragmentManager.getBackStackEntryAt(entry)
                                .getId());
                        if (fragment instanceof android.app.DialogFragment && fragment.getView()!=null
                                && root.equals(fragment.getView().getRootView())) {
                            return true;
                        }
                    }
                } catch (Exception ignored) { }

                // getFragments() is only available from api 26
                if (Build.VERSION.SDK_INT >= O) {
                    // Covers dialog fragments that were shown without being added to the back
                    // stack.
                    List<android.app.Fragment> list = fragmentManager.getFragments();
                    if (list!=null && !list.isEmpty()){
                        for (android.app.Fragment fragment : list) {
                            if (fragment instanceof android.app.DialogFragment) {
                                if (fragment.getView()!=null && root.equals(fragment.getView().getRootView())){
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            logError(e.getMessage());
            return false;
        }
    }



    /**
     * Returns the front root view when it looks like a dialog or popup window, otherwise null.
     */
    @Nullable
    public static View getFrontDialogView() {
        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity != null) {
            // Popups are allowed as the top root here, so a visible popup window is returned
            // directly.
            View topView = findTopRootView(activity, true);
            if (topView == null) {
                return null;
            }
            // Popup roots and DialogFragment roots are accepted first without further checks.
            if (topView.getClass().toString().contains("PopupDecorView") || isDialogRoot(topView)) {
                return topView;
            }
            //a dialog layout inside the root also counts
            if (findDialogLayout(new WeakReference<>(topView))!=null) {
                // A root containing a view whose class name includes "DialogLayout" is also
                // treated as a dialog.
                return topView;
            }
            // Otherwise the root's first child decides: content whose context is an activity,
            // directly or one wrapper deep, belongs to an ordinary activity window and yields
            // null.
            View dialogTest = ((ViewGroup)topView).getChildAt(0);
            Context context = null;
            if (dialogTest != null) {
                context = dialogTest.getContext();
                if (context instanceof Activity) {
                    return null;
                } else if (context instanceof ContextWrapper) {
                    // Only one wrapper layer is unwrapped here; a wrapper over a non-activity
                    // context makes the root count as a dialog.
                    if (((ContextWrapper) dialogTest.getContext()).getBaseContext() instanceof Activity){
                        return null;
                    } else {
                        return topView;
                    }
                }
            }
            // A first child with a non-wrapper, non-activity context also makes the root count as
            // a dialog; a root with no children yields null.
            if (context != null) {
                return topView;
            }
        }
        return null;
    }

    /**
     * Top root of the activity without considering popup windows.
     */
    @Nullable
    public static View getActivityRootView(@NonNull Activity activity) {
        return findTopRootView(activity, false);
    }

    /**
     * Scans the window roots from front to back and returns the first popup (when requested),
     * dialog-fragment root, or decor view that suits; otherwise the activity's own decor view.
     */
    @Nullable
    public static View findTopRootView(@NonNull Activity activity, boolean returnPopup) {
        List<View> rootViews = getRootViews();
        // The list is walked from its last element, which the code treats as the front-most
        // window.
        for (int i = rootViews.size() - 1; i >= 0; --i) {
            View root = rootViews.get(i);
            if (returnPopup && root.getClass().toString().contains("PopupDecorView")) {
                return root;
            } else if (isDialogRoot(root)) {
                return root;
            } else if (root.getClass().toString().contains("DecorView") &&
                    !root.getClass().toString().contains("PopupDecorView")) {
                //check associated context of content
                View content = ((ViewGroup)root).getChildAt(0);
                // A decor view is judged by the context of its first child.
                if (content != null && content.getContext() != null) {
                    // An activity's decor view counts only while that activity has window focus
                    // and is not finishing, so windows of activities behind or closing are
                    // skipped.
                    if (content.getContext() instanceof Activity) {
                        //check if decor view has focus
                        if (((Activity)content.getContext()).hasWindowFocus()
                                && !((Activity)content.getContext()).isFinishing()) {
                            return root;
                        }
                    } else if (!(content.getContext() instanceof Activity) && (root.getTag()==null || !root.getTag().equals("WALKME_VIEW"))) {
                        //non-activity content of a root not tagged WALKME_VIEW
                        return root;
                    }
                }
            }
        }

        // Used when no root passed, and may be null when the decor view has not been created.
        return activity.getWindow().peekDecorView();
    }

    /**
     * Reads the Window held in the view's mWindow field and returns its callback; null when the
     * field is absent or the window is null.
     */
    public static @Nullable
    Window.Callback getWindowCallback(@NonNull View v) {
        try {
            // getDeclaredField looks only at the view's own runtime class, so views whose class
            // does not declare mWindow give NoSuchFieldException.
            Field f = v.getClass().getDeclaredField("mWindow");
            f.setAccessible(true);
            Window window = (Window) f.get(v);
            if (window == null) return null;
            return window.getCallback();
        } catch (Exception ex) {
            // A missing field is the expected case for such views and is not logged; other
            // failures are.
            if (!(ex instanceof  NoSuchFieldException)) {
                logError(ex.getMessage());
            }
            return null;
        }
    }

    /**
     * Replaces the callback of the Window found in the view's mWindow field; nothing happens when
     * the window is null, and failures are only logged.
     */
    public static void setWindowCallback(@NonNull View v, Window.Callback callback) {
        try {
            Field f = v.getClass().getDeclaredField("mWindow");
            f.setAccessible(true);
            Window window = (Window) f.get(v);
            if (window == null) return;
            window.setCallback(callback);
        } catch (Exception ex) {
            logError(ex.getMessage());
        }
    }

    @Nullable
    public static View getFrontRootView() {
        try {
            List<View> rootViews = getRootViews();
            // The last entry of the filtered root list is taken as the front window; an empty list
            // gives null.
            return rootViews.isEmpty() ? null : rootViews.get(rootViews.size() - 1);
        } catch (Exception e) {
            logError("failed to getFrontRootView " + e.getMessage());
        }
        return null;
    }

    /**
     * True for an androidx RecyclerView or any subclass, judged by name so the class need not be
     * referenced directly.
     */
    public static boolean isRecyclerView(@NonNull View target) {
        return isInstanceOfClassName((Object)target, "androidx.recyclerview.widget.RecyclerView");
    }

    /**
     * Matches when className ends with the target's canonical name, or when the named class, with
     * any "abbi.io." prefix removed, can be loaded and the target is an instance of it.
     */
    private static boolean isInstanceOfClassName(@NonNull Object target, @NonNull String className) {
        try {
            // An unloadable class, or a target whose canonical name is null, ends in the catch and
            // gives false.
            return (target.getClass() != null && className.endsWith(target.getClass().getCanonicalName()) ||
                    Class.forName(className.replace("abbi.io.","")).isInstance(target));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Lists the app's window root views by reading the private mViews list of the platform's
     * window manager singleton, then keeps only usable roots; if none remain, the current
     * activity's decor view is returned alone.
     */
    @NonNull
    @SuppressLint("PrivateApi")
    public static List<View> getRootViews() {
        List<View> views = null;
        try {
            // Below API 17 the views are held by WindowManagerImpl.getDefault(), and from API 17
            // by WindowManagerGlobal.getInstance().
            views = Build.VERSION.SDK_INT < JELLY_BEAN_MR1
                    ? getViewsFromManager(Class.forName("android.view.WindowManagerImpl"), Class.forName
                    ("android.view.WindowManagerImpl").getMethod("getDefault").invoke(null))
                    : getViewsFromManager(Class.forName("android.view.WindowManagerGlobal"), Class.forName
                    ("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null))
            ;
        } catch (Exception e) {
            logError(e.toString());
        }
        List<View> res = new ArrayList<>();
        if (views != null) {
            // from api 24 only root views that have a window are kept
            boolean isUselessDecorView = Build.VERSION.SDK_INT > M;
            for (View rootView : views) {
                try {
                    //skip root views whose activity is finishing
                    if (rootView instanceof ViewGroup && ((ViewGroup)rootView).getChildCount() > 0) {
                        // The first child's context shows which activity the root belongs to.
                        View rootContent = ((ViewGroup)rootView).getChildAt(0);
                        if (rootContent.getContext() instanceof Activity) {
                            if (((Activity)rootContent.getContext()).isFinishing()) {
                                continue;
                            }
                        }
                    }
                    // Roots of 10 pixels or less in either dimension are dropped, so tiny or
                    // unmeasured windows do not count.
                    if (rootView.getWidth() > 10 && rootView.getHeight() > 10) {
                        if (isUselessDecorView) {
                            // Above API 23 a root is kept only when its class declares mWindow and
                            // that field is non-null; a root class without the field throws and
                            // goes to the catch below.
                            Field windowField = rootView.getClass().getDeclaredField("mWindow");
                            windowField.setAccessible(true);
                            if (windowField.get(rootView)!=null) {
                                res.add(rootView);
                            }
                        } else {
                            res.add(rootView);
                        }
                    }
                } catch (Exception ex) {
                    // When inspecting a root throws, it is still kept if its first child's class
                    // name contains "PopupBackgroundView".
                    try {
                        //Keep the root if it holds a popup background.
                        if (rootView instanceof ViewGroup && ((ViewGroup)rootView).getChildCount()>0 &&
                                ((ViewGroup) rootView).getChildAt(0).getClass().toString().contains("PopupBackgroundView")) {
                            res.add(rootView);
                        }
                    } catch (Exception exc) {
                        logError("Failed to get root " + exc.getMessage());
                    }
                }
            }
        }

        try {
            //If the list of rootViews is empty, fall back to the activity's decorView.
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            // The fallback is skipped while the activity is finishing, so in that case the result
            // can be empty.
            if(res.isEmpty() && activity != null && !activity.isFinishing()) {
                View decorView = activity.getWindow().peekDecorView();
                if(decorView != null) {
                    res.add(decorView);
                }
            }
        } catch (Exception e) {
            logError("failed to add decorView " + e.getMessage());
        }

        return res;
    }

    /**
     * @return the views held in the manager's "mViews" field, or null on failure
     */
    @Nullable
    private static List<View> getViewsFromManager(@NonNull Class manager, Object keyboard) {
        List<View> water;
        try {
            Field list = manager.getDeclaredField("mViews");
            list.setAccessible(true);
            Object temp = list.get(keyboard);
            // Depending on the platform version, mViews is either a List or a View array, and both
            // are turned into a List.
            if (temp instanceof List) {
                water = (List<View>) list.get(keyboard);
            } else if (temp instanceof View[]) {
                // Arrays.asList wraps the array without copying it.
                water = Arrays.asList((View[]) list.get(keyboard));
            } else {
                water = new ArrayList<>();
            }
        } catch (Exception e) {
            // Null, rather than an empty list, signals that the field could not be read at all.
            water = null;
        }
        return water;
    }

    /**
     * Climbs from the view until it reaches a view whose parent is a decor view, a view whose
     * class name contains "DialogLayout", or a view with no parent, and returns that view.
     */
    public static View findRootContainer(View fastWatch) {
        View start = fastWatch;
        // The DialogLayout test is on the current view, so a dialog layout itself is returned
        // rather than climbing past it.
        while (start.getParent() != null
                && !start.getParent().getClass().toString().contains("DecorView")
                && !start.getClass().toString().contains("DialogLayout")
            ) {
            try {
                start = (View) start.getParent();
            } catch (Exception ignored) {
            }
        }
        return start;
    }

    /**
     * Depth-first search of the view and its descendants for the first view whose class name
     * contains "DialogLayout"; null when none is found.
     */
    @Nullable
    public static View findDialogLayout(@NonNull WeakReference<View> vWeak) {
        View result = null;
        try {
            if (vWeak.get() != null && vWeak.get().getClass().toString().contains("DialogLayout")){
                return vWeak.get();
            }
            // Children are searched in index order and the search ends at the first match.
            if (vWeak.get() instanceof ViewGroup) {
                for(int i = 0; vWeak.get() != null && i < ((ViewGroup)vWeak.get()).getChildCount(); i++) {
                    View vTemp = ((ViewGroup)vWeak.get()).getChildAt(i);
                    result = findDialogLayout(new WeakReference<>(vTemp));
                    if (result!=null){
                        return result;
                    }
                }
            }
        } catch (Exception e){
            logError(e.getMessage());
        }

        return result;
    }

    /**
     * Maps the app's screen density to a resource density bucket name, using "xhdpi" when there is
     * no application context, the density is not listed, or an exception is thrown.
     */
    @NonNull
    public static String getDensityBucket() {
        try {
            Application application = ABBI.getApp();
            Context context = application != null ? application.getApplicationContext() : null;
            if (context == null) {
                return "xhdpi";
            }

            // Densities between standard buckets go to a neighbor: 213 (tv) to hdpi, 280 to xhdpi,
            // 360 to 420 to xxhdpi, 560 to xxxhdpi.
            switch (context.getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM: return "mdpi";
                case DisplayMetrics.DENSITY_TV: return "hdpi";
                case DisplayMetrics.DENSITY_HIGH: return "hdpi";
                case DisplayMetrics.DENSITY_280: return "xhdpi";
                case DisplayMetrics.DENSITY_XHIGH: return "xhdpi";
                case DisplayMetrics.DENSITY_360: return "xxhdpi";
                case DisplayMetrics.DENSITY_400: return "xxhdpi";
                case DisplayMetrics.DENSITY_420: return "xxhdpi";
                case DisplayMetrics.DENSITY_XXHIGH: return "xxhdpi";
                case DisplayMetrics.DENSITY_560: return "xxxhdpi";
                case DisplayMetrics.DENSITY_XXXHIGH: return "xxxhdpi";
            }
            return "xhdpi";
        } catch (Exception e) {
            logError(e.toString());
            return "xhdpi";
        }
    }


    /**
     * Multiplies the color's own alpha by the factor and rounds: alpha 128 with factor 0.5 gives
     * 64; RGB is kept.
     */
    @ColorInt
    public static int withAlpha(@ColorInt int color, float alpha) {
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Scales each RGB channel and caps it at 255 while keeping alpha: red 200 with factor 1.5
     * gives 300, capped to 255.
     */
    @ColorInt
    public static int scaleColor(@ColorInt int color, float factor) {
        int alpha = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(alpha, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Parses a color string and applies withAlpha; returns null when the string cannot be parsed.
     */
    @Nullable
    public static Integer parseColorWithAlpha(@Nullable String color, float alpha) {
        Integer result = null;
        if (TextUtils.isEmpty(color)) {
            // An empty string yields 0 (fully transparent) only when the alpha factor is 0, and
            // null otherwise.
            return alpha == 0 ? 0: null;
        }
        try {
            result = withAlpha(Color.parseColor(color), alpha);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return result;
    }

    /**
     * Depth-first search of the container and its descendants for the first instance of the given
     * class; the container itself is tested first.
     */
    @Nullable
    public static View findViewOfType(Class className, @Nullable View container) {
        if (container == null) return null;
        try {
            if (className.isInstance(container)) {
                return container;
            }
            if (container instanceof ViewGroup) {
                ViewGroup layout = (ViewGroup) container;
                for(int i = 0; i < layout.getChildCount(); i++) {
                    View dialog = findViewOfType(className, layout.getChildAt(i));
                    if (dialog!=null) {
                        return dialog;
                    }
                }
            }
        } catch (Exception e){
            logError(e.getMessage());
        }
        return null;
    }

    /**
     * @return true if {@code child} is found among the ancestors of {@code parent}, false otherwise
     */
    public static boolean isDescendant(@NonNull WeakReference<View> child, @NonNull WeakReference<View> parent) {
        try {
            if (child.get() == null || parent.get() == null) {
                return false;
            }

            // Starts from parent and climbs through its ancestors until it reaches child, so this
            // returns true when child is an ancestor of parent.
            WeakReference<View> vWeak = new WeakReference<>(parent.get());
            do {
                if (vWeak.get() != null) {
                    // Reaching a parent that is not a View, the top of the window's tree, ends the
                    // climb with false.
                    if (!(vWeak.get().getParent() instanceof View)) {
                        return false;
                    }
                    vWeak = new WeakReference<>((View)vWeak.get().getParent());
                } else {
                    return false;
                }
            } while (vWeak.get() == null || !vWeak.get().equals(child.get()));
            // The loop ends only when the climbed view equals child; the starting view itself is
            // never compared, so the same view passed twice gives false.
            return true;
        } catch (Exception ex) {
            logError(ex.getMessage());
            return false;
        }
    }

    /**
     * make a string comparator that orders strings by their integer value
     *
     * @return StringComparator
     */
    @NonNull public static Comparator<String> numericComparator() {
        // Orders strings by their integer value, so "9" comes before "10".
        return new Comparator<String>() {
            public int compareNumeric(String a, String b) {
                // Each string is parsed with Integer.parseInt, so a non-numeric or out-of-range
                // string makes compare throw NumberFormatException.
                int m = Integer.parseInt(a), n = Integer.parseInt(b);
                if (m == n)
                    return 0;
                return m > n ? 1 : -1;
            }

            @Override
            public int compare(String left, String right) {
                return compareNumeric(left, right);
            }
        };
    }

    @Nullable
    public static Bitmap drawableToBitmap(@NonNull Drawable drawable) {
        Bitmap bmp = null;
        try {
            // The bitmap takes the drawable's intrinsic size; drawables reporting -1 make
            // createBitmap throw, and the result is then null.
            bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            logError(e.getMessage());
        }
        return bmp;
    }

    /**
     * Returns a container of the front window: its android.R.id.content child when hasActionBar
     * returns false, else the whole root; null when there are no roots or no activity.
     */
    @Nullable
    public static ViewGroup getRootContentView() {
        ViewGroup screenView = null;
        try {
            List<View> rootViews = getRootViews();
            if (!rootViews.isEmpty()) {
                // The front root is the last entry of the list, as in getFrontRootView.
                View mainScreenRoot = rootViews.get(rootViews.size()-1);
                Activity act = SdkManager.getInstance().getCurrentActivity();
                if (act != null) {
                    boolean fullscreen = JsonUtils.hasActionBar(act);
                    // The whole root is used when the content child is missing as well.
                    screenView = !fullscreen ? (ViewGroup) mainScreenRoot.findViewById(android.R.id.content) : null;

                    if (screenView == null) {
                        screenView = (ViewGroup) mainScreenRoot;
                    }
                }
            }
        } catch (Exception e) {
            logError(e.getMessage());
        }
        return screenView;
    }

    /**
     * Anonymous and local classes have no canonical name, so the binary name such as "Outer$1" is
     * used for them.
     */
    public static String getClassName(@NonNull Class classType) {
        String className = classType.getCanonicalName();
        if (className == null) {
            className = classType.getName();
        }
        return className;
    }

    /**
     * Returns four padding values chosen by rotation in 45-degree steps, each value 0, width or
     * height: rotation 90 with width 40 and height 20 gives {0, 0, 0, 20}.
     */
    @NonNull
    public static int[] getRotationPadding(int rotation, int width, int height) {
        int padding[] = new int[4];
        switch (rotation) {
            case 0:
                padding = new int[]{0, 0, width, 0};
                break;
            case 45:
                padding = new int[]{0, 0, width, height};
                break;
            case 90:
                padding = new int[]{0, 0, 0, height};
                break;
            case 135:
                padding = new int[]{width, 0, 0, height};
                break;
            case 180:
                padding = new int[]{width, 0, 0, 0};
                break;
            case 225:
                padding = new int[]{width, height, 0, 0};
                break;
            case 270:
                padding = new int[]{0, height, 0, 0};
                break;
            case 315:
                padding = new int[]{0, height, width, 0};
                break;
            // Any rotation not listed, such as 30, gets the same padding as 270.
            default:
                padding = new int[]{0, height, 0, 0};
                break;
        }
        return padding;
    }

    /**
     * Returns an {x, y} point inside a width by height box for a named corner or the center:
     * "bottom-right" on 200 by 100 gives {200, 100}.
     */
    @NonNull
    public static int[] getAnchorPoint(@NonNull String anchorPosition, int width, int height) {
        int anchorPoint[] = new int[2];
        switch (anchorPosition) {
            case "top-left":
                anchorPoint = new int[]{0, 0};
                break;
            case "top-right":
                anchorPoint = new int[]{width, 0};
                break;
            case "bottom-left":
                anchorPoint = new int[]{0, height};
                break;
            case "bottom-right":
                anchorPoint = new int[]{width, height};
                break;
            case "center":
                anchorPoint = new int[]{width/2, height/2};
                break;
            // Unknown names use the center, {100, 50} for a 200 by 100 box; a null name makes the
            // string switch throw.
            default:
                anchorPoint = new int[]{width/2, height/2};
                break;
        }
        return anchorPoint;
    }

    /**
     * True on a large or extra-large screen, by the platform's screen size bucket.
     */
    public static boolean isTablet(@NonNull Context context) {
        return (context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Height in px of the action bar from the activity theme's actionBarSize; 0 when the theme has
     * none or there is no activity.
     */
    public static int getActionBarHeight(@Nullable Activity activity) {
        android.util.TypedValue value = new android.util.TypedValue();
        // The attribute is resolved through the activity's theme, with references followed, and
        // converted with the activity's display metrics.
        if (activity != null && activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return android.util.TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Precise capture has no controls on a compact screen (short side under 360dp, the test
     * BubbleStates uses to hide them), so there the bubble only leaves the capture.
     */
    public static boolean isCaptureBlocked() {
        Point size = getScreenSize();
        // The short side of the display is converted to dp: 1080 by 1920 at density 3 gives 360,
        // not blocked, while 720 by 1280 at 2.25 gives 320, blocked; with no current activity the
        // size is (0,0) and capture counts as blocked.
        return pxToDp(Math.min(size.x, size.y)) < 360;
    }
}
