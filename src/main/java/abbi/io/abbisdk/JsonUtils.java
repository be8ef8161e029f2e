/*
 * Static helpers shared across the SDK cover several jobs: Base64 and JSON conversion, permission
 * and numeric-string checks, a reflective lookup of the running activity, themed view builders,
 * view-path resolution, dimension conversion, screenshots, SHA-512 digests and accessibility
 * ordering. Most methods catch their own exceptions, log through Logger, and return null, false,
 * an empty string or the input instead of throwing. A screenshot is built in takeScreenshot, may
 * be layered by drawViewOverlay, and is encoded by bitmapToJpegBytes. Accessibility ordering
 * starts in getAccessibilityFocusView, goes through setAccessibilityOrder and then its recursive
 * helper, which pass the chain's current tail view and id between them.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JsonUtils {


    /**
     * Decodes Base64 with default flags into UTF-8 text and parses it as a JSON object; bad
     * Base64, text that is not a JSON object, or any other failure yields null instead of an
     * exception.
     */
    @Nullable
    public static JSONObject decodeBase64ToJson(@NonNull String base64) {
        JSONObject jObject = null;
        try {
            byte[] data;
            data = Base64.decode(base64.getBytes(), Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            if (null != text) {
                jObject = new JSONObject(text);
            }
            return jObject;
        } catch (Exception e) {
            jObject = null;
            return jObject;
        }
    }

    /**
     * Copies the default display's size from Display.getSize into a new Point, so callers get
     * their own instance to modify.
     */
    @NonNull
    public static Point getScreenSize(@NonNull WindowManager manager) {
        Point screenSize = new Point();
        manager.getDefaultDisplay().getSize(screenSize);
        return new Point(screenSize.x, screenSize.y);
    }

    /**
     * UTF-8 encodes the string and Base64-encodes it with DEFAULT flags, which wrap the output
     * into lines; returns null after logging when encoding fails.
     */
    @Nullable
    public static String encodeBase64(@NonNull String json) {
        String output = null;
        try {
            byte[] data = json.getBytes("UTF-8");
            output = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            Logger.logError("base64encode Exception: " + e);
        }
        return output;
    }

    /**
     * Asks the package manager whether this app's own package holds the named permission; a denial
     * and a thrown exception both give false, and only the exception is logged.
     */
    public static boolean checkPermission2(@NonNull Context context, String permission) {
        boolean hasPermission = false;
        try {
            int res = context.getPackageManager().checkPermission(permission, context.getPackageName());
            hasPermission = res == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Logger.logError("Failed to check permissions [" + permission + "] , " + e.getMessage());
        }
        return hasPermission;
    }

    /**
     * Accepts Java-style number literals: an optional leading minus, a 0x hex form, a decimal with
     * at most one point, an exponent with an optional sign, and an optional d/D/f/F or l/L suffix;
     * the empty string gives false.
     */
    public static boolean isNumeric(@NonNull String s) {

        if (("").equals(s)) {
            return false;
        }
        char[] chars = s.toCharArray();
        int sz = chars.length;
        boolean hasExp = false;
        boolean hasDecPoint = false;
        boolean allowSigns = false;
        boolean foundDigit = false;
        // A leading minus is skipped by starting the scan one character later; a leading plus is
        // rejected, e.g. "+5" fails in the main loop because no exponent allows a sign there.
        final int start = (chars[0] == '-') ? 1 : 0;

        // Hex branch: every character after "0x" must be a hex digit and at least one must exist,
        // so "-0x1F" is true and "0x" is false; only lowercase x is checked, so "0X1F" falls to
        // the decimal scan and fails on 'X'.
        if (sz > start + 1) {
            if (chars[start] == '0' && chars[start + 1] == 'x') {
                int i = start + 2;
                if (i == sz) {
                    return false;
                }
                for (; i < chars.length; i++) {
                    if ((chars[i] >= '0' && chars[i] <= '9')
                            || (chars[i] >= 'a' && chars[i] <= 'f')
                            || (chars[i] >= 'A' && chars[i] <= 'F')) {
                        continue;
                    }
                    return false;
                }
                return true;
            }
        }
        // The last character is held back from the main loop so it can be judged on its own
        // afterwards, either as a digit or as a type suffix.
        sz--;

        int i = start;

        // Main scan: a digit clears a pending exponent sign, a point is allowed once and only
        // before the exponent, an exponent needs an earlier digit, and a sign is allowed only
        // right after the exponent.
        for (; i < sz || (i < sz + 1 && allowSigns && !foundDigit); i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                foundDigit = true;
                allowSigns = false;
            } else if (chars[i] == '.') {
                if (hasDecPoint || hasExp) {
                    return false;
                }
                hasDecPoint = true;
            } else if (chars[i] == 'e' || chars[i] == 'E') {
                if (hasExp) {
                    return false;
                }

                if (!foundDigit) {
                    return false;
                }
                hasExp = true;
                allowSigns = true;
            } else if (chars[i] == '+' || chars[i] == '-') {
                if (!allowSigns) {
                    return false;
                }
                allowSigns = false;
                // Clearing foundDigit makes a digit after the exponent sign mandatory: "1e+5" is
                // true because its held-back '5' is a digit, while "1e+f" ends with foundDigit
                // false and returns false.
                foundDigit = false;
            } else {
                return false;
            }
        }
        // Judges the held-back last character: a digit completes the number, a bare exponent
        // marker never does, d/D/f/F need a digit and no pending sign, and l/L also forbid an
        // exponent, so "12L" is true and "1e5L" is false.
        if (i < chars.length) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                return true;
            }

            if (chars[i] == 'e' || chars[i] == 'E') {
                return false;
            }
            if (!allowSigns
                    && (chars[i] == 'd'
                    || chars[i] == 'D'
                    || chars[i] == 'f'
                    || chars[i] == 'F')) {
                return foundDigit;
            }
            if (chars[i] == 'l'
                    || chars[i] == 'L') {
                return foundDigit && !hasExp;
            }

            return false;
        }
        // Reached for example with "-", where the start index already equals the length; no digit
        // was seen, so the result is false.
        return !allowSigns && foundDigit;
    }


    /**
     * Uses reflection on ActivityThread's current instance and its mActivities map of activity
     * records, returning the activity of the first record whose paused field is false. When
     * several are unpaused, the map's iteration order decides the result. Returns null and logs at
     * debug level when none is found or any reflective step throws.
     */
    @Nullable
    public static Activity getCurrentActivity() {
        Activity activity = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(activityRecord);
                    Logger.logDebug("===getActivity  , activity found :" + activity.toString());

                    return activity; // first activity that is not paused
                }
            }
        } catch (Exception e) {
            Logger.logDebug("===ERR Failed getActivity  , msg : " + e.getLocalizedMessage());
        }
        return activity;
    }


    /**
     * True for a framework action bar without a custom view, or for an AppCompat support action
     * bar; a framework bar that has a custom view gives false without checking the support bar.
     * Other activity classes are probed for a public getSupportActionBar method by reflection, and
     * null input or any reflection failure gives false.
     */
    public static boolean hasActionBar(@Nullable Activity activity) {

        try {
            if (activity == null) {
                return false;
            }

            android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                return actionBar.getCustomView() == null;
            }
            if (activity instanceof AppCompatActivity) {
                return ((AppCompatActivity) activity).getSupportActionBar() != null;
            }
            try {
                Class<? extends Activity> aClass = activity.getClass();
                if (aClass == null) {
                    return false;
                }
                Method getActionBar = aClass.getMethod("getSupportActionBar");
                if (getActionBar == null) {
                    return false;
                }
                return getActionBar.invoke(activity) != null;
            } catch (Throwable e) {
                return false;
            }
        } catch (Exception e) {
            Logger.logError("==ERR isActionBarActivity " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Joins the last count items with toString and the delimiter; a count above the size joins the
     * whole list, e.g. [a, b, c] with count 2 and "," gives "b,c". A negative count makes subList
     * throw, which yields "".
     */
    public static String joinLastItems(@NonNull List list, int count, @NonNull String delimeter) {
        String output;
        try {
            output = TextUtils.join(delimeter, list.subList(Math.max(list.size() - count, 0), list.size()));
        } catch (Exception e) {
            output = "";
        }
        return output;

    }

    /**
     * Wraps one single-line EditText, styled with ThemeConfig paddings and colors and framed by a
     * 1px rounded stroke in the hint color, inside a full-width vertical LinearLayout; both views
     * are returned together in the holder.
     */
    @NonNull
    public static InputFieldHolder createInputField(Context context, String hintText, @Nullable String value) {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(l);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText inputfield = new EditText(context);
        inputfield.setMaxLines(1);
        inputfield.setSingleLine();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(ThemeConfig.largePadding, ThemeConfig.mediumPadding, ThemeConfig.largePadding, 0);
        inputfield.setLayoutParams(layoutParams);
        inputfield.setHint(hintText);
        // A non-empty initial value is filled in with the cursor placed after its last character.
        if (!TextUtils.isEmpty(value)) {
            inputfield.setText(value);
            inputfield.setSelection(value.length());
        }
        // Color.parseColor throws on a malformed string, so the ThemeConfig colors used here must
        // stay in #RRGGBB or #AARRGGBB form.
        inputfield.setTextColor(Color.parseColor(ThemeConfig.colorText));
        int intColor = Color.parseColor(ThemeConfig.colorHint);
        inputfield.setHintTextColor(intColor);
        inputfield.setPadding(ThemeConfig.smallPadding, ThemeConfig.smallPadding, ThemeConfig.smallPadding, ThemeConfig.smallPadding);

        inputfield.setBackgroundColor(Color.WHITE);
        inputfield.requestFocus();

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(1, intColor);
        gradientDrawable.setCornerRadius(2);


        DisplayUtils.setViewBackground(inputfield, gradientDrawable);
        layout.addView(inputfield);

        return new InputFieldHolder(layout, inputfield);
    }


    /**
     * Cuts the string at the first '?' and form-encodes the rest with URLEncoder, so slashes are
     * escaped too, e.g. "a/b?x=1" becomes "a%2Fb". Null gives null; on failure the original string
     * is returned unchanged.
     */
    @Nullable
    public static String encodeUrlPath(@Nullable String url) {

        String output = url;
        try {
            if (url == null) {
                return null;
            }
            String noSearchQueryString = url;
            int indexOfQuestionMark = url.indexOf("?");
            if (indexOfQuestionMark != -1) {
                noSearchQueryString = url.substring(0, indexOfQuestionMark);//remove the query part
            }
            output = URLEncoder.encode(noSearchQueryString, "utf-8");
            return output;
        } catch (Exception e) {
            Logger.logError("getScreenNameFromURL: error parsing webview url" + e.getMessage());
            return output;
        }
    }

    /**
     * Resolves a recorded element path against a view tree; it returns null when there is no
     * description or no path.
     */
    @Nullable
    public static View findViewByPath(@NonNull View rootView, @Nullable ElementDescription elementInfo) {

        if (elementInfo != null && elementInfo.getPath() != null) {
            ViewNode viewNode = (ViewNode) elementInfo.getPath().get(0);
            // Path entry 0 is checked first. If its id matches the root, the root is returned, and
            // if isFound() is true, the result comes from that node's own search of the tree.
            if (viewNode.matchesId(rootView.getId())) {
                Logger.logDebug("Item has no sons.");
                return rootView;
            }
            if (viewNode.isFound()) {
                return viewNode.findViewInTree(rootView);
            }
            View currentView = rootView;

            // Walks down from the root by child index, from the entry just before the list index
            // back to entry 1, so entries are applied in reverse order; each intermediate view
            // must be a ViewGroup, or the cast throws.
            for (int i = elementInfo.getIndexOfListInPath() - 1; i > 0; i--) {
                ViewNode node = (ViewNode) elementInfo.getPath().get(i);
                currentView = ((ViewGroup) currentView).getChildAt(node.getIndexOfChild());
            }
            return currentView;
        }
        return null;

    }

    /**
     * The image is requested from the shared ImageLoader for url; equal padding goes on every
     * side, and layout params are applied only when given.
     */
    @NonNull
    public static ImageView createImageView(int padding, String url, @Nullable ViewGroup.LayoutParams layoutParams, Context context) {
        ImageView iv = new ImageView(context);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.loadImage(url, iv);
        if (layoutParams != null) {
            iv.setLayoutParams(layoutParams);
        }

        iv.setPadding(padding, padding, padding, padding);

        return iv;
    }

    /**
     * Works like createImageView but produces an ImageButton and leaves layout params to the
     * caller.
     */
    @NonNull
    public static ImageButton createImageButton(int padding, String url, Context context) {
        ImageButton ib = new ImageButton(context);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.loadImage(url, ib);
        ib.setPadding(padding, padding, padding, padding);
        return ib;
    }


    /**
     * Collects the argument of each ELEMENT_WAS_INTERACTED(...), ELEMENT_WAS_NOT_INTERACTED(...)
     * and ELEMENT_IS_INTERACTED(...) call, grouped by prefix in that order rather than by
     * position. The lazy group stops at the first ')', e.g. "ELEMENT_IS_INTERACTED(b)
     * ELEMENT_WAS_INTERACTED(a)" gives [a, b]; empty or null text gives an empty list.
     */
    @NonNull
    public static List<String> extractInteractedElements(@NonNull String button) {
        String[] pre = {"ELEMENT_WAS_INTERACTED", "ELEMENT_WAS_NOT_INTERACTED", "ELEMENT_IS_INTERACTED"};
        List<String> elements = new ArrayList<>();
        for (String p : pre) {

            if (!TextUtils.isEmpty(button)) {
                if (button.contains(p)) {
                    Pattern pattern = Pattern.compile(p + "\\((.*?)\\)");
                    Matcher matcher = pattern.matcher(button);
                    while (matcher.find()) {

                        elements.add(matcher.group(1));
                    }
                }
            }

        }


        return elements;
    }

    /**
     * Turns a style value into an int: values ending in "px" are parsed, and for position, size
     * and fontSize keys they go through DisplayUtils.dpToPx; values ending in "%" are scaled by
     * length for x/width and y/height. A bare number or another suffix returns -1, null returns 0,
     * and unparseable digits throw NumberFormatException.
     */
    public static int parseDimension(@NonNull String key, @Nullable String value, int length) {

        if (value == null) return 0;

        double dim = -1;
        String dimText = value;

        if (value.endsWith("px")) {

            dimText = dimText.replace("px", "");
            dim = Double.parseDouble(dimText);
            if (key.equals("x") || key.equals("y") || key.equals("width") || key.equals("height") || key.equals("top") || key.equals("bottom") || key.equals("left") || key.equals("right") || key.equals("fontSize")) {
                Application app = ABBI.getApp();
                Context context = (app != null) ? app.getApplicationContext() : SdkManager.getInstance().getCurrentActivity();
                dim = DisplayUtils.dpToPx(dim);


            }
        }

        // convert % to px
        if (value.endsWith("%")) {
            value = value.replace("%", "");
            dim = Double.parseDouble(value);
            // Percent keys other than x, y, width and height keep the raw number; e.g. "25%" for
            // width with length 800 gives 25 * 800 / 100 = 200.
            if (key.equals("x") || key.equals("width")) {
                dim = dim * length / 100;
            }
            if (key.equals("y") || key.equals("height")) {
                dim = dim * length / 100;
            }

        }


        return (int) dim;
    }


    /**
     * Converts a percentage of screen width (key x) or height (key y) to pixels, truncating toward
     * zero; e.g. 50 for x on a 1080-wide screen gives 540, and any other key returns the
     * percentage truncated.
     */
    public static int percentToPx(float percent, @NonNull String key) {


        if (key.equals("x")) {
            percent = percent * DisplayUtils.getScreenSize().x / 100;
        }
        if (key.equals("y")) {
            percent = percent * DisplayUtils.getScreenSize().y / 100;
        }

        return (int) percent;
    }

    /**
     * The inverse of percentToPx, without truncation: 540 px for x on a 1080-wide screen gives
     * 50.0; other keys, or a logged failure, return px unchanged.
     */
    public static float pxToPercent(float px, @NonNull String key) {

        try {
            if (key.equals("x")) {
                px = px * 100 / DisplayUtils.getScreenSize().x;
            }
            if (key.equals("y")) {
                px = px * 100 / DisplayUtils.getScreenSize().y;
            }

        } catch (Exception e) {
            Logger.logError("Failed to convert px to % " + e.getMessage());
        }


        return px;
    }

    /**
     * Returns the current activity as JPEG bytes with a red 10px stroke around safeRegion. Returns
     * null when app data is missing, screenshot mode is "off", no activity or decor view exists,
     * or drawing throws.
     */
    @Nullable
    public static byte[] takeScreenshot(@NonNull RectF safeRegion) {
        try {
            AdConfig appData = SdkManager.getInstance().getAppData();
            if (appData == null || appData.getScreenshotMode().equals("off")) {
                return null;
            }
            Activity currentActivity = SdkManager.getInstance().getCurrentActivity();

            if (currentActivity == null) {
                return null;
            }
            View v = currentActivity.getWindow().peekDecorView();

            if (v != null) {
                // rootView is the decor's first child and content is the first child of
                // DisplayUtils' activity root; when they are different objects, content is drawn
                // as a second layer.
                View decorView = (ViewGroup) v.getRootView();
                View rootView = ((ViewGroup) decorView).getChildAt(0);
                View content = ((ViewGroup) DisplayUtils.getActivityRootView(currentActivity)).getChildAt(0);

                // viewBitmap supplies only size and config, and drawing goes to its mutable copy
                // bmOverlay; a zero width or height makes createBitmap throw, which ends in the
                // catch and returns null.
                Bitmap viewBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
                Bitmap dialogBitmap = null;
                if (rootView != content) {
                    dialogBitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // getConfig can return null for some bitmap formats, so ARGB_8888 is used as the
                // fallback config for the copy.
                Bitmap.Config c = viewBitmap.getConfig();
                if (c == null) {
                    c = Bitmap.Config.ARGB_8888;
                }
                Bitmap bmOverlay = viewBitmap.copy(c, true);
                Canvas canvas = new Canvas(bmOverlay);
                // A white fill comes first so transparent areas come out white in the JPEG, which
                // has no alpha channel.
                canvas.drawColor(Color.WHITE);
                rootView.draw(canvas);
                if (dialogBitmap != null) {
                    drawViewOverlay(canvas, dialogBitmap, content);
                }

                // =================== safe region =====================

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.RED);
                paint.setStrokeWidth(10);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(safeRegion, paint);
                return bitmapToJpegBytes(bmOverlay);

            }
            return null;
        } catch (Exception e) {
            Logger.logError("failed to take a screenshot " + e.getMessage());
        }
        return null;
    }


    /**
     * Draws content into a copy of dialogBitmap, dims the base canvas, then paints that copy at
     * content's on-screen position; an error is logged and leaves the base canvas as it was drawn
     * up to that point.
     */
    private static void drawViewOverlay(@NonNull Canvas canvas, @NonNull Bitmap dialogBitmap, @NonNull View content) {
        try {
            Canvas c1 = null;
            Bitmap.Config c = dialogBitmap.getConfig();
            if (c == null) {
                c = Bitmap.Config.ARGB_8888;
            }
            Bitmap bmOverlay1 = dialogBitmap.copy(c, true);


            c1 = new Canvas(bmOverlay1);
            c1.drawColor(Color.WHITE, PorterDuff.Mode.DARKEN);
            content.draw(c1);
            // DARKEN with light gray dims everything already drawn, so the content painted next
            // stands out against it.
            canvas.drawColor(Color.LTGRAY, PorterDuff.Mode.DARKEN);
            int[] location = ViewLocator.getLocationOnScreen(content);
            canvas.drawBitmap(bmOverlay1, location[0], location[1], null);
        } catch (Exception e) {
            Logger.logError("failed to add dialog to screen " + e.getMessage());
        }

    }


    /**
     * Compresses at JPEG quality 100 into an in-memory stream and returns its bytes.
     */
    private static byte[] bitmapToJpegBytes(@NonNull Bitmap bitmap) {
        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamOut);
        return streamOut.toByteArray();
    }

    /**
     * Decodes with inSampleSize 2, halving each dimension (a 1000x800 image becomes 500x400) and
     * cutting memory to about a quarter; null input gives null, and undecodable bytes give
     * BitmapFactory's null.
     */
    @Nullable
    public static Bitmap decodeSampledBitmap(@Nullable byte[] streamBytes) {
        if (streamBytes != null) {
            BitmapFactory.Options options = null;

            options = new BitmapFactory.Options();
            options.inSampleSize = 2;

            Bitmap bitmap = BitmapFactory.decodeByteArray(streamBytes, 0, streamBytes.length, options);
            return bitmap;
        }

        return null;
    }

    /**
     * Pairs the wrapper layout built by createInputField with its EditText, so a caller can attach
     * the layout and still read the entered text.
     */
    public static class InputFieldHolder {

        private LinearLayout layout;
        private EditText editText;

        public InputFieldHolder(LinearLayout layout, EditText editText) {
            this.layout = layout;
            this.editText = editText;
        }

        public LinearLayout getLayout() {
            return layout;
        }

        public EditText getEditText() {
            return editText;
        }
    }

    /**
     * Hashes the string's default-charset bytes and returns 128 lowercase hex characters, or null
     * if SHA-512 is unavailable. OR-ing 0x100 keeps a leading zero, e.g. byte 0x0A becomes "10a"
     * and then "0a".
     */
    @Nullable
    public static String sha512(@NonNull String id) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] hash = md.digest(id.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hash.length; ++i) {
                sb.append(Integer.toHexString((hash[i] & 0xFF) | 0x100).substring(1));
            }
            digest = sb.toString();

        } catch (Exception e) {
            Logger.logError("failed to generate sha512 " + e.getMessage());
        }
        return digest;
    }

    /**
     * If v is a group, the last PromotionLayout among its direct children replaces it, and that
     * group's focusables are chained starting at id maxId, cast to int. The returned view is the
     * one that comes first in the resulting traversal, or null if none is focusable; a non-group v
     * is returned as is.
     */
    @Nullable
    public static View getAccessibilityFocusView(View v, long maxId) {
        try {
            long idLong = maxId;

            if( v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View accessibilityViewTag = ((ViewGroup) v).getChildAt(i);
                    if (accessibilityViewTag instanceof PromotionLayout) {
                        v = accessibilityViewTag;
                    }
                }
                v = setAccessibilityOrder(((ViewGroup) v), (int) idLong);
            }
        } catch (Exception e) {
            Logger.logError("failed to get Accessibility View To Focus " + e.getMessage());
            return v;
        }
        return v;
    }

    /**
     * Walks direct children in order and skips CtaView children whose cta id is -1. The first
     * focusable gets idLong, and each later one gets the previous id plus one and traversal-before
     * on it, e.g. A, B, C with 100 get 100, 101, 102 and are read C, B, A. Below API 22, only the
     * first gets an id. Non-focusable groups go to the recursive helper, and the chain's tail is
     * returned.
     */
    @Nullable
    private static View setAccessibilityOrder(@NonNull ViewGroup viewTree, int idLong) {
        View firstFocusable = null;
        try {
            int children = viewTree.getChildCount();
            for (int i = 0; i < children; ++i) {
                View view = viewTree.getChildAt(i);
                if (view instanceof CtaView && ((CtaView) view).getCtaId() == -1) {
                    continue;
                }

                if (view.isFocusable()) {
                    if (firstFocusable == null) {
                        firstFocusable = view;
                        view.setId(idLong);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            view.setId(firstFocusable.getId() + 1);
                            view.setAccessibilityTraversalBefore(firstFocusable.getId());
                            firstFocusable = view;
                        }
                    }
                } else {
                    if (view instanceof ViewGroup) {
                        int prevId = idLong;
                        if (firstFocusable != null) {
                            prevId = firstFocusable.getId();
                        }
                        firstFocusable = setAccessibilityOrderRecursive(((ViewGroup) view), prevId, firstFocusable);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("failed to setAccessibilityOrder " + e.getMessage());
        }
        return firstFocusable;
    }

    /**
     * Uses the same chaining as setAccessibilityOrder but visits children from last to first, so
     * with no earlier chain, children X, Y, Z are chained Z, Y, X and read X, Y, Z; prevId is used
     * only while no focusable exists yet.
     */
    @Nullable
    private static View setAccessibilityOrderRecursive(@NonNull ViewGroup viewTree, int prevId, @Nullable View lastFocusable){

        try {
            // iterates over list from last to first

            for (int i = viewTree.getChildCount() - 1; i >= 0; i--) {
                View child = viewTree.getChildAt(i);
                if (child.isFocusable()) {
                    if (lastFocusable == null) {
                        lastFocusable = child;
                        child.setId(prevId);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            child.setId(lastFocusable.getId() + 1);
                            child.setAccessibilityTraversalBefore(lastFocusable.getId());
                            lastFocusable = child;
                        }
                    }
                } else {
                    if (child instanceof ViewGroup) {
                        int curPrevId = prevId;
                        if (lastFocusable != null) {
                            curPrevId = lastFocusable.getId();
                        }
                        lastFocusable = setAccessibilityOrderRecursive(((ViewGroup) child), curPrevId, lastFocusable);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("failed to set Accessibility Order " + e.getMessage());
        }

        return lastFocusable;

    }
}
