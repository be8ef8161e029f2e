/*
 * Describes one UI element so that it can be recognised again later. It can hold the activity,
 * fragment, text, numeric id and its resource name, accessibility id, class name, index on parent
 * and dialog flag. It can also hold a ViewNode path, an xpath, a nested description of the list
 * that contains the element, and web element info. Instances come from four constructors: a
 * version-1 path form built from a live Activity, a version-2 form built from view attributes, a
 * JSON form, and a copy. toJson writes the keys the JSON constructor reads, plus sdk_ver. equals
 * is a lenient match in which absent fields are skipped, but indexOnParent and isOnDialog must
 * always agree.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementDescription {

    //region Declarations
    private final String screenKey = "screen";
    private final String activityKey = "activity";
    private final String isInputKey = "isInput";
    private final String fragmentKey = "fragment";
    private final String pathKey = "path";
    private final String indexOfListInPathKey = "indexOfListInPath";
    private final String viewPositionInListKey = "viewPositionInList";
    private final String textKey = "text";
    private final String webElemDescKey = "webElemDesc";
    private final String isOnDialogKey = "isOnDialog";
    private final String versionKey = "version";
    private final String idKey = "id";
    private final String accessibilityIdKey = "accessibilityId";
    private final String idNameKey = "id_name";
    private final String classNameKey = "class_name";
    private final String indexOnParentKey = "index_on_parent";
    private final String xpathKey = "xpath";
    private final String listDescKey = "list_desc";
    @Nullable private String screen;
    @Nullable private String activity;
    private boolean isInput = false;
    @Nullable private String fragment;
    @Nullable private List<ViewNode> path; //views along the path that are relevant to be matched
    /**
     * Stays -1 when no list lies on the path, as hasIndexInPath checks; the JSON constructor gives
     * 0 when the key is absent, and the no-argument constructor leaves it 0.
     */
    private int indexOfListInPath;
    private int viewPositionInList;
    @Nullable private String text;
    private boolean isOnDialog;
    private int version;
    /**
     * The JSON constructor defaults it to -1 when the key is missing; ViewDescriber passes
     * View.NO_ID for ids below 100.
     */
    private int id;
    @Nullable private String accessibilityId;
    @Nullable private String idName;
    @Nullable private String className;
    private int indexOnParent;
    @Nullable private ElementPath xpath;
    @Nullable private ElementDescription listDesc;
    @Nullable private ElementInfo webElemDesc;
    //endregion

    //region Constructors, Getters & Setters
    public ElementDescription() {
        // Only the version is set; captureWebView builds web descriptions from here and then fills
        // in the web info, activity and screen.
        this.version = 1;
    }

    /**
     * Creates a version 2 description.
     */
    public ElementDescription(@Nullable String activity, @Nullable String fragment, @Nullable String text, int id, @Nullable String accessibilityId,
                              @Nullable String idName, @Nullable String className, int indexOnParent, boolean isOnDialog, @Nullable ElementPath xpath,
                              @Nullable ElementDescription listDesc, int viewPositionInList) {
        this.id = id;
        this.accessibilityId = accessibilityId;
        this.idName = idName;
        this.className = className;
        this.activity = activity;
        this.fragment = fragment;
        this.text = text;
        this.isOnDialog = isOnDialog;
        this.indexOnParent = indexOnParent;
        // The version-2 marker separates attribute-based descriptions from the version-1
        // path-based ones.
        this.version = 2;
        this.xpath = xpath;
        this.listDesc = listDesc;
        this.viewPositionInList = viewPositionInList;
    }

    /**
     * A null copy leaves every field at its Java default, so version is 0, not 1.
     */
    public ElementDescription(@Nullable ElementDescription copy) {
        if (copy != null) {
            this.screen = copy.getScreen();
            this.activity = copy.getActivity();
            // Reads through isInput(), so when the source has web info the web element's flag is
            // copied in place of the source's own field.
            this.isInput = copy.isInput();
            this.fragment = copy.getFragment();
            // The path list is shared with the source, not copied.
            this.path = copy.getPath();
            this.indexOfListInPath = copy.getIndexOfListInPath();
            this.viewPositionInList = copy.getViewPositionInList();
            if (copy.getListDesc() != null) {
                // The list description is deep-copied recursively, while path, webElemDesc and
                // xpath keep the source's references.
                this.listDesc = new ElementDescription(copy.getListDesc());
            }
            this.text = copy.getText();
            this.webElemDesc = copy.getWebElemDesc();
            this.isOnDialog = copy.isOnDialog();
            this.version = copy.getVersion();
            this.idName = copy.getIdName();
            this.id = copy.getId();
            this.accessibilityId = copy.getAccessibilityId();
            this.className = copy.getClassName();
            this.indexOnParent = copy.getIndexOnParent();
            if (copy.getXpath() != null) {
                this.xpath = copy.getXpath();
            }
        }
    }

    /**
     * A missing string key gives "" from optString, not null, except accessibilityId, which falls
     * back to null. Any exception is logged and leaves the fields set so far in place.
     */
    public ElementDescription(@NonNull JSONObject json) {
        try {
            this.screen = json.optString(screenKey);
            this.activity = json.optString(activityKey);
            this.isInput = json.optBoolean(isInputKey);
            this.fragment = json.optString(fragmentKey);
            JSONArray pathJson = json.optJSONArray(pathKey);
            if (pathJson != null) {
                this.path = ViewNode.parseList(pathJson);
            }
            this.indexOfListInPath = json.optInt(indexOfListInPathKey);
            this.viewPositionInList = json.optInt(viewPositionInListKey);
            this.text = json.optString(textKey);
            this.isOnDialog = json.optBoolean(isOnDialogKey);
            // An absent version reads as 1 and an absent id as -1, matching the defaults of the
            // other constructors.
            this.version = json.optInt(versionKey, 1);
            this.id = json.optInt(idKey, -1);
            this.accessibilityId = json.optString(accessibilityIdKey, null);
            this.idName = json.optString(idNameKey);
            this.className = json.optString(classNameKey);
            this.indexOnParent = json.optInt(indexOnParentKey);
            // toJson stores the web description as a string, so it is read back as a string; an
            // empty or missing value leaves webElemDesc null.
            String webDescription = json.optString(webElemDescKey);
            if (!TextUtils.isEmpty(webDescription)) {
                this.webElemDesc = new ElementInfo(webDescription, null);
            }
            JSONObject xpathJson = json.optJSONObject(xpathKey);
            this.xpath = xpathJson != null ? new ElementPath(xpathJson) : null;
            JSONObject listDescJson = json.optJSONObject(listDescKey);
            // A nested list description is parsed recursively through this same constructor.
            this.listDesc =  listDescJson != null ? new ElementDescription(listDescJson) : null;
        } catch ( Exception e) {
           Logger.logError(e.toString());
        }
    }

    /**
     * The activity and fragment are stored by canonical class name; a null fragment leaves the
     * field null.
     */
    public ElementDescription(@NonNull Activity activity, @Nullable Fragment fragment, List<ViewNode> path, int indexOfListInPath,
                              int viewPositionInList, @Nullable String text, boolean isOnDialog) {
        this.activity = activity.getClass().getCanonicalName();
        this.fragment = fragment != null ? fragment.getClass().getCanonicalName() : null;
        this.path = path;
        this.indexOfListInPath = indexOfListInPath;
        this.viewPositionInList = viewPositionInList;
        this.text = text;
        this.isOnDialog = isOnDialog;
        this.version = 1;
    }

    @Nullable
    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    @Nullable
    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public boolean isInput() {
        // When web info is present it decides the result, and the stored isInput field is ignored.
        return webElemDesc != null ? webElemDesc.isInput() : isInput;
    }

    public boolean hasWebElemDesc() {
        return webElemDesc != null;
    }

    @Nullable
    public ElementInfo getWebElemDesc() {
        return webElemDesc;
    }

    public void setWebElemDesc(@Nullable ElementInfo webElemDesc) {
        this.webElemDesc = webElemDesc;
    }

    @Nullable
    public ElementPath getXpath() {
        return xpath;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public List<ViewNode> getPath() {
        return path;
    }

    public int getIndexOfListInPath() {
        return indexOfListInPath;
    }

    @Nullable
    public String getFragment() {
        return fragment;
    }

    public int getViewPositionInList() {
        return viewPositionInList;
    }

    public boolean hasIndexInPath() {
        return indexOfListInPath != -1;
    }

    public boolean isOnDialog() {
        return isOnDialog;
    }

    public int getVersion() {
        return version;
    }

    @Nullable
    public String getClassName() {
        return className;
    }

    public int getId() {
        return id;
    }

    @Nullable
    public String getAccessibilityId() {
        return accessibilityId;
    }

    @Nullable
    public String getIdName() {
        return idName;
    }

    public int getIndexOnParent() {
        return indexOnParent;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(screenKey, screen);
            json.put(activityKey, activity);
            json.put(isInputKey, isInput);
            if (!TextUtils.isEmpty(fragment)) {
                json.put(fragmentKey, fragment);
            }
            if (path != null) {
                json.put(pathKey, ViewNode.toJsonArray(path));
            }
            json.put(indexOfListInPathKey, indexOfListInPath);
            json.put(viewPositionInListKey, viewPositionInList);
            json.put(textKey, text);
            if (webElemDesc != null) {
                json.put(webElemDescKey, webElemDesc.toKeyJson().toString());
            }
            json.put(isOnDialogKey, isOnDialog);
            // sdk_ver is written for the receiver only; the JSON constructor does not read it
            // back.
            json.put("sdk_ver", UserData.getInstance().getSdkVersion());
            json.put(versionKey, version);
            json.put(idKey, id);
            if (!TextUtils.isEmpty(idName)) {
                json.put(idNameKey, idName);
            }
            json.put(accessibilityIdKey, accessibilityId);
            json.put(classNameKey, className);
            json.put(indexOnParentKey, indexOnParent);
            if (xpath != null) {
                json.put(xpathKey, xpath.toJson());
            }
            if (listDesc != null) {
                // The nested list description is serialised recursively.
                json.put(listDescKey, listDesc.toJson());
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
        return json;
    }
    //endregion

    public boolean matchesPath(@Nullable ElementDescription other) {
        // Order is ignored and matching relies on ViewNode equality; for example, a path [A, B]
        // matches another path [B, C, A], while either path being null gives false.
        return other != null && other.path != null && path != null && other.path.containsAll(path);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ElementDescription)) {
            return false;
        }

        ElementDescription other = (ElementDescription) obj;

        // Each string field is compared only when both sides are non-empty, so for example a class
        // name "Button" against "" does not make the two unequal.
        if (!TextUtils.isEmpty(className) && !TextUtils.isEmpty(other.getClassName()) &&
                !className.equals(other.getClassName())) {
            // Class names are different
            return false;
        } else if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(other.getText()) &&
                !text.equals(other.getText())) {
            // Texts are different
            return false;
        } else if (!TextUtils.isEmpty(idName) && !TextUtils.isEmpty(other.getIdName()) &&
                !idName.equals(other.getIdName())) {
            // IDs are different
            return false;
        }

        // xpath and list descriptions are compared only when both are non-null; the list
        // comparison recurses into this equals.
        if (xpath != null && other.getXpath() != null && !xpath.equals(other.getXpath())) {
            return false; //different xpath
        } else if (listDesc != null && other.getListDesc() != null &&
                !listDesc.equals(other.getListDesc())) {
            return false; //different list description
        }
        //region if a field is null it will be ignored
        else if (!TextUtils.isEmpty(activity) && !TextUtils.isEmpty(other.getActivity()) &&
                !activity.equals(other.getActivity())) {
            return false; //different activity
        } else if (!TextUtils.isEmpty(fragment) && !TextUtils.isEmpty(other.getFragment()) &&
                !fragment.equals(other.getFragment())) {
            return false; //different fragment
        } else if (indexOnParent != other.getIndexOnParent()) {
            return false;
        } else if (isOnDialog != other.isOnDialog()) {
            return false;
        } else {
            return true;
        }
        //endregion
    }

    /**
     * Based on indexOnParent and isOnDialog, which equals() always requires to match, so equal
     * descriptions share a hash bucket.
     */
    @Override
    public int hashCode() {
        return 31 * indexOnParent + (isOnDialog ? 1 : 0);
    }

    @NonNull
    @Override
    public String toString() {
        return "WMElementDescription {" +
                "mScreen=" + screen +
                ", mActivityCanonicalName=" + activity +
                '\'' +
                ", mIsInput=" + '\'' +
                isInput +
                '\'' +
                ", mFragmentCanonicalName='" + fragment + '\'' +
                ", mIndexOfListInPath=" + '\'' +
                indexOfListInPath +
                '\'' +
                ", mViewPositionInList=" + '\'' +
                viewPositionInList +
                '\'' +
                ", mText='" + text + '\'' +
                ", mId='" + id + '\'' +
                ", mAccessibilityId='" + accessibilityId + '\'' +
                ", mIdName='" + idName + '\'' +
                ", mClassName='" + className + '\'' +
                ", mVersion='" + version + '\'' +
                ", mViewIndexOnParent='" + indexOnParent + '\'' +
                '}';
    }

    public void applyWebRules(@NonNull ElementFilter.WebMatchRules webRules) {
        // Only web descriptions are affected; for native-only descriptions this does nothing.
        if (this.webElemDesc != null) {
            this.webElemDesc.applyIgnoreOptions(webRules);
        }

    }

    @Nullable
    public ElementDescription getListDesc() {
        return listDesc;
    }
}
