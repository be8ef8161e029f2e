/*
 * Static helpers shared by the SDK. They cover Base64 encoding and decoding of strings and JSON,
 * screen-size and percent/pixel conversions, permission and action-bar checks, and a reflective
 * lookup of the activity currently in front. They also build input and image views, walk a
 * recorded view path, and parse numbers, URLs, dimension strings and interaction rules. The class
 * holds no state of its own; several methods read the UserData, ImageLoader and ABBI singletons or
 * DisplayUtils for screen data. Many of them catch every exception and return null, false, an
 * empty string or their input instead of throwing.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SdkUtils {

    /**
     * Decodes JSONObject object from base 64 string
     * returns NULL if failed
     */
    public static JSONObject decodeBase64Json(String b64String) {
        JSONObject json = null;
        try {
            // A null argument or text that is not valid Base64 throws here; the catch below turns
            // either into a null result.
            byte[] data = Base64.decode(b64String.getBytes(), Base64.DEFAULT);
            String jsonString = new String(data, "UTF-8");
            if (null != jsonString) {
                // Decoded text that is not a JSON object makes the constructor throw, which also
                // yields null.
                json = new JSONObject(jsonString);
            }
        } catch (Exception ex) {
            json = null;
        }
        return json;
    }

    /**
     * Returns screen size
     */
    public static Point getScreenSize(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A new Point is returned, so callers may change it without touching the one filled by the
        // display.
        return new Point(size.x, size.y);
    }

    /**
     * Encodes string to base 64 string
     */
    public static String encodeBase64(String str){
        String encoded = null;
        try {
            byte[] data = str.getBytes("UTF-8");
            // Base64.DEFAULT inserts line breaks and a trailing newline into the output, unlike
            // the NO_WRAP form used by encodeSessionInfo.
            encoded =  Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception ex) {
            // A null input fails on getBytes, and the method then returns null after logging.
            Logger.error("base64encode Exception: "+ex);
        }
        return encoded;
    }

    /**
     * Returns true if the specified permission is granted
     * @param permission
     * @return true is granted, otherwise false
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean rv;
        try {
            // The check is made for this app's own package, and any failure of the package manager
            // is reported as not granted.
            rv = context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch(Exception ex) {
            rv = false;
            Logger.error("Failed to check permissions [" + permission +  "] , " + ex.getMessage());
        }
        return rv;

    }

    /**
     * Accepts Java-style numeric literals: an optional leading minus, decimals, exponents, hex
     * with a lowercase 0x, and a trailing d, f or L qualifier. Callers must pass a non-null
     * string; only the empty string is rejected up front.
     */
    public static boolean isNumeric(String str) {
        if("".equals(str)) {
            return false;
        }
        char[] chars = str.toCharArray();
        int sz = chars.length;
        boolean hasExp = false;
        boolean hasDecPoint = false;
        boolean allowSigns = false;
        boolean foundDigit = false;
        // deal with any possible sign up front
        int start = (chars[0] == '-') ? 1 : 0;
        if(sz > start + 1)
        {
            // Once a 0x prefix is seen, every remaining character must be a hex digit: "0x1F" and
            // "-0xab" pass, "0xg" fails. An uppercase X is not treated as hex and later fails as
            // an illegal character.
            if(chars[start] == '0' && chars[start + 1] == 'x')
            {
                int i = start + 2;
                if(i == sz)
                {
                    return false; // str == "0x"
                }

                // checking hex (it can't be anything else)
                for(; i < chars.length; i++)
                {
                    if((chars[i] < '0' || chars[i] > '9') && (chars[i] < 'a' || chars[i] > 'f') && (chars[i] < 'A' || chars[i] > 'F'))
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        sz--; // don't want to loop to the last char, check it afterwords
        // for type qualifiers
        int i = start;
        // loop to the next to last char or to the last char if we need another digit to
        // make a valid number (e.g. chars[0..5] = "1234E")
        while(i < sz || (i < sz + 1 && allowSigns && !foundDigit))
        {
            if(chars[i] >= '0' && chars[i] <= '9')
            {
                foundDigit = true;
                allowSigns = false;

            }
            else if(chars[i] == '.')
            {
                if(hasDecPoint || hasExp)
                {
                    // two decimal points or dec in exponent
                    return false;
                }
                hasDecPoint = true;
            }
            else if(chars[i] == 'e' || chars[i] == 'E')
            {
                // we've already taken care of hex.
                if(hasExp)
                {
                    // two E's
                    return false;
                }
                if(!foundDigit)
                {
                    return false;
                }
                hasExp = true;
                allowSigns = true;
            }
            else if(chars[i] == '+' || chars[i] == '-')
            {
                if(!allowSigns)
                {
                    return false;
                }
                allowSigns = false;
                foundDigit = false; // we need a digit after the E
            }
            else
            {
                return false;
            }
            i++;
        }
        // Here i points at the last character, which may be a digit or a type qualifier. "1.5f"
        // returns true, "10L" returns true, "1E5L" returns false because L is refused after an
        // exponent, and "5." returns false because a trailing dot is not accepted.
        if(i < chars.length)
        {
            if(chars[i] >= '0' && chars[i] <= '9')
            {
                // no type qualifier, OK
                return true;
            }
            if(chars[i] == 'e' || chars[i] == 'E')
            {
                // can't have an E at the last byte
                return false;
            }
            if(!allowSigns
                    && (chars[i] == 'd'
                    || chars[i] == 'D'
                    || chars[i] == 'f'
                    || chars[i] == 'F'))
            {
                return foundDigit;
            }
            if(chars[i] == 'l'
                    || chars[i] == 'L')
            {
                // not allowing L with an exponent
                return foundDigit && !hasExp;
            }
            // last character is illegal
            return false;
        }
        // allowSigns is true iff the val ends in 'E'
        // found digit it to make sure weird stuff like '.' and '1E-' doesn't pass
        return !allowSigns && foundDigit;
    }

    /**
     * Reads the platform's internal ActivityThread through reflection and returns the first
     * activity record whose paused flag is false. If several are unpaused, the map's iteration
     * order decides which one is returned. When no record matches, or any reflective step fails
     * (for instance a field that does not exist on the running platform), the result is null.
     */
    public static Activity getCurrentActivity(){
        Activity act = null;
        try
        {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values())
            {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord))
                {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    act = (Activity) activityField.get(activityRecord);
                    Logger.debug( "===getActivity  , activity found :" + act.toString());
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            Logger.debug( "===ERR Failed getActivity  , msg : " + ex.getLocalizedMessage());
        }
        return act;
    }


    public static String encodeSessionInfo() throws UnsupportedEncodingException{
        String pageName = UserData.getInstance().getPageName();
        String pageId = UserData.getInstance().getPageId();

        // Example: page name "Home" and id "42" encode "Home;42". A null name or id becomes the
        // text "null" through string concatenation. NO_WRAP keeps the result on one line with no
        // newline.
        byte[] data = (pageName+';'+pageId).getBytes("UTF-8");
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * A framework action bar counts only when it shows no custom view. Otherwise an
     * AppCompatActivity counts when it has a support action bar. A null activity throws inside the
     * try and gives false.
     */
    public static boolean isActionBarActivity(Activity act) {
        try {
            if( act.getActionBar() != null ) {
                return act.getActionBar().getCustomView() == null;
            } else if(act instanceof AppCompatActivity) {
                return ((AppCompatActivity)act).getSupportActionBar() != null;
            } else {
                return false;
            }
        }
        catch(Exception ex){
            Logger.error("==ERR isActionBarActivity " + ex.getLocalizedMessage());
            return false;
        }
    }

    public static String joinLastItems(List stepsList, int itemsCount, String separator) {
        String result = "";
        try {
            // Math.max keeps the start index at 0 or above. A list [a,b,c,d] with count 2 and
            // separator ">" gives "c>d", and a count larger than the list joins every item. A
            // negative count or a null list throws inside the try, and the result stays the empty
            // string.
            result = android.text.TextUtils.join(separator, stepsList.subList(Math.max(stepsList.size() - itemsCount, 0),  stepsList.size()));
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Pairs the wrapping layout, which callers add to a dialog or container, with the EditText
     * they later read the typed text from.
     */
    public static class InputHolder {
        private LinearLayout layout;
        private EditText editText;

        public InputHolder(LinearLayout layout, EditText editText) {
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
     * Builds a vertical LinearLayout holding one single-line EditText with side and top margins,
     * the given hint, and optional pre-filled text.
     */
    public static InputHolder createInputView(Context activity, String placeholder, String preFillText) {

        LinearLayout ll = new LinearLayout(activity);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);

        EditText editText = new EditText(activity);
        editText.setMaxLines(1);
        editText.setSingleLine();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(UiConstants.MARGIN_SIDE, UiConstants.MARGIN_TOP, UiConstants.MARGIN_SIDE, 0);
        editText.setLayoutParams(params);

        editText.setHint(placeholder);

        if (!TextUtils.isEmpty(preFillText)){
            editText.setText(preFillText);
            // Places the cursor after the pre-filled text, so typing continues at its end instead
            // of the start.
            editText.setSelection(preFillText.length());
        }

        editText.setTextColor(Color.parseColor(UiConstants.TEXT_COLOR));
        int textColor = Color.parseColor(UiConstants.HINT_COLOR);
        editText.setHintTextColor(textColor);
        editText.setPadding(UiConstants.PADDING,UiConstants.PADDING,UiConstants.PADDING,UiConstants.PADDING);
        editText.setBackgroundColor(Color.WHITE);
        editText.requestFocus();

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // The hint colour is reused for a 1-pixel border with a 2-pixel corner radius, which is
        // then applied through DisplayUtils.setBackground.
        shape.setStroke(1, textColor);
        shape.setCornerRadius(2);

        DisplayUtils.setBackground(editText, shape);

        ll.addView(editText);

        return new InputHolder(ll, editText);
    }

    /**
     * Drops the query string and URL-encodes what remains. For example "/shop/item?id=7" becomes
     * "%2Fshop%2Fitem". A null URL gives null, and an encoding failure returns the URL unchanged.
     */
    public static String getScreenNameFromUrl(String url){
        try {
            String str = url;
            if(str == null){return null;}
            int index = str.indexOf("?");
            if (index != -1) {
                str = str.substring(0, index);
            }
            str = URLEncoder.encode(str, "utf-8");
            return str;
        }catch(Exception e){
            Logger.error("getScreenNameFromURL: error parsing webview url"+e.getMessage());
            return url;
        }
    }

    /**
     * The first path node decides how the view is found: a leaf matching the root's id returns the
     * root, and a direct-lookup node searches the root itself. Otherwise the code walks down from
     * the root through child indexes.
     */
    public static View findViewByPath(View rootView, CaptureResult screenInfo) {
        View foundView;
        PathNode node = (PathNode) screenInfo.getPathNodes().get(0);
        if (node.isLeaf(rootView.getId())) {
            Logger.debug("Item has no sons.");
            foundView = rootView;
        } else {
            if(node.usesDirectLookup()) {
                foundView = node.findIn(rootView);
            } else {
                View curView = rootView;
                // The walk reads nodes from index depth-1 down to 1, so the highest index is the
                // child nearest the root. With depth 3, node 2 picks a child of the root and node
                // 1 picks that view's child; node 0 only steers the branch above. Depth 1 returns
                // the root.
                for (int i = screenInfo.getDepth() - 1; i > 0; i--) {
                    node = (PathNode) screenInfo.getPathNodes().get(i);
                    curView = ((ViewGroup)curView).getChildAt(node.getChildIndex());
                }
                foundView = curView;
            }
        }

        return foundView;
    }

    public static ImageView createImageView(int padding, String imgUrlStr, ViewGroup.LayoutParams cardParamsmall ,Context ctx){
        ImageView imageView = new ImageView(ctx);
        // Loading the image from the URL is handed to the ImageLoader singleton. Layout params are
        // set only when supplied, and padding is applied equally on all four sides.
        ImageLoader.getInstance().load(imgUrlStr, imageView);
        if(cardParamsmall !=null){
            imageView.setLayoutParams(cardParamsmall);
        }
        imageView.setPadding(padding,padding,padding,padding);
        return imageView;
    }

    public static ImageButton createImageButton(int padding, String askImageIconBlack, Context activity) {
        ImageButton returnButton = new ImageButton(activity);
        ImageLoader.getInstance().load(askImageIconBlack, returnButton);
        returnButton.setPadding(padding,padding,padding,padding);
        return returnButton;
    }


    /**
     * Collects the text inside the parentheses after each of the three rule markers, up to the
     * first closing parenthesis. Results are grouped by marker, not by position in the string. For
     * example "ELEMENT_IS_INTERACTED(b2) ELEMENT_WAS_INTERACTED(b1)" gives [b1, b2]. A null or
     * empty action gives an empty list, and duplicates are kept.
     */
    public static List<String> extractInteractionElements(String action) {
        List<String> elements = new ArrayList<>();
        String[] matchValues = {"ELEMENT_WAS_INTERACTED","ELEMENT_WAS_NOT_INTERACTED", "ELEMENT_IS_INTERACTED"};
        for (String matchValue : matchValues) {
            if(!TextUtils.isEmpty(action) && action.contains(matchValue)){
                Pattern p = Pattern.compile(matchValue+"\\((.*?)\\)");
                Matcher m = p.matcher(action);
                while (m.find()) {
                    elements.add(m.group(1));
                }
            }
        }
        return elements;
    }

    /**
     * A null value returns 0, and a value with neither suffix returns -1. A "px" value for a
     * position, size or fontSize attribute goes through DisplayUtils.dpToPx; for any other
     * attribute the bare number is returned. For example "50%" with "width" and compare 1080 gives
     * 540. A "%" value for an attribute other than x, y, width or height stays as the raw percent.
     * Text that is not a number throws NumberFormatException, and fractions are truncated by the
     * int cast.
     */
    public static int parseDimension(String attr, String value, int compare) {
        double result = -1.0;
        if (value == null) return 0;
        if (value.endsWith("px")) {
            value = value.replace("px", "");
            result = Double.parseDouble(value);
            if (attr.equals("x") || attr.equals("y") || attr.equals("width") || attr.equals("height") ||
                    attr.equals("top") || attr.equals("bottom") || attr.equals("left") || attr.equals("right")
                    || attr.equals("fontSize")) {
                result = DisplayUtils.dpToPx(ABBI.getApp().getApplicationContext(), result);
            }
        }
        if (value.endsWith("%")) {
            value = value.replace("%", "");
            result = Double.parseDouble(value);
            if (attr.equals("x") || attr.equals("width"))
                result = result * compare / 100.0;
            if (attr.equals("y") || attr.equals("height"))
                result = result * compare / 100.0;
        }
        return (int) result;
    }
    /**
     * For "x" and "y" the percent is scaled by the screen width or height: 25 with "x" on a
     * 1080-wide screen gives 270. Any other attribute returns the percent truncated to an int.
     */
    public static int percentToPixels(float percent, String attr) {
        if (attr.equals("x"))
            return (int) (percent * DisplayUtils.getScreenSize().x / 100);
        if (attr.equals("y"))
            return (int) (percent * DisplayUtils.getScreenSize().y / 100);
        return (int) percent;
    }

    /**
     * This is the inverse of percentToPixels: 270 with "x" on a 1080-wide screen gives 25. Any
     * other attribute, or a failure while reading the screen size, returns the pixel value
     * unchanged.
     */
    public static float pixelsToPercent(float pixels, String attr) {
        float percent = pixels;
        try {
            if (attr.equals("x")) {
                percent = (pixels * 100) / DisplayUtils.getScreenSize().x;
            }
            if (attr.equals("y")) {
                percent = (pixels * 100) / DisplayUtils.getScreenSize().y;
            }
        }
        catch (Exception ex){
            Logger.error("Failed to convert px to % " + ex.getMessage());
        }
        return percent;
    }
}
