/*
 * Records how to recognise a view so it can be saved as JSON and found again in a later hierarchy:
 * numeric id, resource entry name, class name, index in its parent, a list type and a suspect
 * type. A node is built either from a live view or from saved JSON, and toJson writes the keys
 * that the JSON constructor reads. Lookups resolve one candidate by id and one by resource name
 * under a chosen root, then pick between them by class and child index.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.IdRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ViewNode {
    /**
     * 0 when the view had a usable unique id and was given a resource name, 1 otherwise; isFound
     * reports 0.
     */
    private int suspectType;
    private int listType;
    /**
     * -1 means the index is unknown and works as a wildcard in findViewInTree and equals.
     */
    @IntRange(from = -1) private int indexOfChild;
    private int id;
    @Nullable private String idName;
    private String viewClassName;

    /**
     * When true, findViewInActivityOrFragment searches only the front popup root and never falls
     * back to the activity.
     */
    private boolean useDecorView = false;

    public ViewNode(@NonNull View view) {
        this(view, -1);
    }


    /**
     * Gets a MappedView before the event suspect flow begins. Finds the right view using as much data as possible.
     */
    public ViewNode(@NonNull View view, int indexOfChild) {
        this.id = view.getId();
        // Suspect when the view has no id, when a search by this id from its root returns a
        // different view, or when the id is 1000 or less. idName and viewClassName are still null
        // here, so findViewInTree takes only the numeric-id path, decor-view fallback included.
        if (this.id == View.NO_ID || (findViewInTree(view.getRootView()) != view) || id <= 1000) {
            this.suspectType = 1;
        } else {
            this.suspectType = 0;
            // A failed name lookup leaves idName as "" rather than null.
            this.idName = getResourceNameById(view.getContext(), this.id);
        }
        // listType is not set here and stays 0, while a JSON node without the key gets -1. equals
        // requires listType to match, so such nodes differ until setListType is called.
        this.indexOfChild = indexOfChild;
        viewClassName = view.getClass().getCanonicalName();
    }

    /**
     * Create a recorded view from existing JSON object. Get the right values in the right fields
     */
    public ViewNode(@NonNull JSONObject viewJson) {
        // Defaults differ from the view constructor: a missing index becomes 0 rather than the -1
        // wildcard, and a missing idName becomes "" rather than null.
        listType = viewJson.optInt("listType", -1);
        indexOfChild = viewJson.optInt("indexOfChild", 0);
        idName = viewJson.optString("idName", "");
        id = viewJson.optInt("id", View.NO_ID);
        // Without a saved suspectType, a node with no id is treated as suspect.
        suspectType = viewJson.optInt("suspectType", id == View.NO_ID ? 1 : 0);
        // A missing class name stays null, and equals() will then return false for this node.
        viewClassName = viewJson.optString("viewClassCanonicalName", null);

        Logger.logDebug("findViewById() initialized MappedView with data: %s", toString());
    }

    /**
     * @return recorded view as json object
     */
    @NonNull
    public JSONObject toJson() {
        // org.json drops a key whose value is null. A null idName or class name is therefore
        // absent here and reads back as "" and null.
        JSONObject json = new JSONObject();
        try {
            json.put("suspectType", suspectType);
            json.put("listType", listType);
            json.put("indexOfChild", indexOfChild);
            json.put("idName", idName);
            json.put("id", id);
            json.put("viewClassCanonicalName", viewClassName);
        } catch (Exception e) {
            Logger.logError("failed to create json object " + e.getMessage());
        }

        return json;
    }

    @NonNull
    public static List<ViewNode> parseList(@NonNull JSONArray jsonArray) {
        List<ViewNode> views = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject viewJson = jsonArray.getJSONObject(i);
                views.add(new ViewNode(viewJson));
            }
        } catch (Exception e) {
            Logger.logError("failed " + e.getMessage());
        }

        return views;

    }

    @NonNull
    public static JSONArray toJsonArray(@NonNull List<ViewNode> views) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (ViewNode view : views) {
                jsonArray.put(view.toJson());
            }
        } catch (Exception e) {
            Logger.logError("failed " + e.getMessage());
        }

        return jsonArray;
    }

    @Override
    @NonNull
    public String toString() {
        return "MappedView{" +
                "type=" + suspectType +
                ", listType=" + listType +
                ", indexOfChild=" + indexOfChild +
                ", id=" + id +
                ", idName='" + idName + '\'' +
                ", className='" + viewClassName + '\'' +
                '}';
    }

    /**
     * Searches the activity's view tree. used without fragment.
     *
     * @return view or null
     */
    @Nullable
    public View findViewInActivity(@NonNull Activity activity) {
        View view = DisplayUtils.getActivityRootView(activity);
        if (view != null) {
            return findViewInTree(view);
        } else {
            return null;
        }
    }


    /**
     * Searching view in larger scope. using decor view / some given activity / some given fragment
     *
     * @return view or null
     */
    @Nullable
    public View findViewInActivityOrFragment(@Nullable Activity activity, @Nullable Fragment fragment) {
        // A null activity returns null even when a fragment is given. Otherwise the popup root is
        // used when useDecorView is set. Failing that, the fragment's view is searched, falling
        // back to the activity, and without a fragment view only the activity is searched.
        if (activity == null) {
            return null;
        }

        View view = null;
        if (useDecorView) {
            view = findInDecorView();
        } else if (fragment != null && fragment.getView() != null) {
            view = findViewInTree(fragment.getView());
            if (view == null) {
                view = findViewInActivity(activity);
            }
        } else {
            view = findViewInActivity(activity);
        }

        return view;
    }

    /**
     * Ignores any activity or fragment and searches only the front root given by DisplayUtils.
     */
    @Nullable
    public View findInDecorView() {
        View container = DisplayUtils.getFrontRootView();
        // search the front root only while a dialog or popup is in front
        if (DisplayUtils.isPopupShown() && container != null) {
            return findViewInTree(container);
        } else {
            return null;
        }
    }


    /**
     * Finds one candidate by numeric id and one by the id looked up from idName. A single result
     * wins, and identical results win. Differing results are split by recorded class, then by
     * child index. Null comes back when neither path finds a view or an outer exception occurs.
     */
    @Nullable
    public View findViewInTree(@NonNull View rootView) {

        try {
            // find view by id
            View viewFromInt = rootView.findViewById(this.id);
            View viewFromString = null;
            // find view id by id name or resources


            if (this.idName != null) {
                try {
                    viewFromString = rootView.findViewById(
                            getResourceIdByName(rootView.getContext(), this.idName));
                } catch (Exception e) {
                    Logger.logDebug("ERR findViewById(getResourceInt " + e.getLocalizedMessage());
                }
            }

            //If the view was not found by id we will try the decor view of the current activity
            if (viewFromInt == null) {
                Logger.logDebug("findViewById()  viewFromInt is null try getDecorView");
                // This fallback searches the current activity's decor view whatever rootView was
                // passed, so the result may lie outside rootView.
                Activity currentActivity = SdkManager.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    View decorView = currentActivity.getWindow().peekDecorView();
                    if (decorView != null) {
                        viewFromInt = decorView.findViewById(this.id);
                    }
                }
            }

            if (viewFromInt == null) {
                Logger.logDebug("findViewById() viewFromInt is null.");
                return viewFromString;
            }

            if (viewFromString == null) {
                Logger.logDebug("findViewById() viewFromInt and viewFromString are null.");
                return viewFromInt;
            }


            if (viewFromInt == viewFromString) {
                Logger.logDebug("findViewById() both view options are the same. found view: %s", viewFromString.toString());
                return viewFromInt;
            }

            //decide which one to display
            try {

                // If the class cannot be loaded from this name, including a null name, the catch
                // below returns the name-based view. isAssignableFrom below also accepts
                // subclasses.
                Class clazz = Class.forName(this.viewClassName);
                if (clazz == null) {
                    return null;
                }

                boolean viewStringSameClass = clazz.isAssignableFrom(viewFromString.getClass());
                boolean viewIntSameClass = clazz.isAssignableFrom(viewFromInt.getClass());

                Logger.logDebug("findViewById() both types of views were found with different view pointers. string-view class: %s, int-view class: %s. recorded view class: %s",
                        viewFromString.getClass().getCanonicalName(), viewFromInt.getClass().getCanonicalName(), this.viewClassName);

                if (viewStringSameClass) {
                    if (!viewIntSameClass) {
                        Logger.logDebug("findViewById() view-string has the same class, view-int doesn't.");
                        return viewFromString;
                    }

                    //both have the same class.. we have to check the index
                    Logger.logDebug("findViewById() both views had the same classes. searching via index");
                    // Example: recorded index 2, with the name-based view at index 0 and the
                    // id-based view at index 2. The name check fails, the id check matches, and
                    // the id-based view is returned. With index -1 the name-based view wins
                    // outright.
                    if (this.indexOfChild == -1) {
                        return viewFromString;
                    }

                    if (viewFromString.getParent() instanceof ViewGroup && ((ViewGroup) viewFromString.getParent()).indexOfChild(viewFromString) == this.indexOfChild) {
                        Logger.logDebug("findViewById() view-string has the right index of %s", this.indexOfChild);
                        return viewFromString;
                    }

                    if (viewFromInt.getParent() instanceof ViewGroup && ((ViewGroup) viewFromInt.getParent()).indexOfChild(viewFromInt) == this.indexOfChild) {
                        Logger.logDebug("findViewById() view-int has the right index of %s", this.indexOfChild);
                        return viewFromInt;
                    }

                    Logger.logDebug("findViewById() no view had the right index. returning default view-string.");
                    return viewFromString;
                } else if (viewIntSameClass) {
                    Logger.logDebug("findViewById() view-int has the right class.");
                    return viewFromInt;
                } else {
                    Logger.logDebug("findViewById() both views have the wrong type of class. returning view-string");
                    return viewFromString;
                }


            } catch (Exception e) {
                Logger.logError("Failed to get proper view in findViewById#1. error: %s", e.getMessage());
                return viewFromString;
            }
        } catch (Exception e) {
            Logger.logError("Failed to get proper view in findViewById#2. error: %s", e.getMessage());
            return null;
        }
    }

    public boolean matchesId(int id) {
        return id == this.id;
    }

    public final boolean isFound() {
        return suspectType == 0;
    }

    public final boolean isListItem() {
        return listType == 20 || listType == 10;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public int getListType() {
        return this.listType;
    }

    public int getIndexOfChild() {
        return indexOfChild;
    }

    public String getClassName() {
        return viewClassName;
    }


    /**
     * Tries the app's resources first and, when they give 0, the system resources with the same
     * package name. Returns 0 if neither knows the name, and -1 for a null name; findViewInTree
     * passes either value to findViewById.
     */
    static private int getResourceIdByName(@NonNull Context context, @Nullable String resourceName) {
        int id;
        try {
            if (resourceName == null) {
                Logger.logDebug("resource name returned null. stopping.");
                throw new NullPointerException("ID name is null.");
            }

            id = context.getResources().getIdentifier(resourceName, "id", context.getPackageName());
            if (id == 0) {
                id = Resources.getSystem().getIdentifier(resourceName, "id", context.getPackageName());
            }

        } catch (Exception e) {
            id = -1;
            Logger.logError("ERR  getResourceInt , Couldn't find id of resource name");
        }

        return id;
    }


    /**
     * Returns "" instead of null when the id has no entry name.
     */
    private static String getResourceNameById(@NonNull Context context, @IdRes int id) {
        String idName = "";
        try {
            idName = context.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            Logger.logError("ERR getResourceName ,Couldn't find id of resource name" + e.getLocalizedMessage());
        }
        return idName;
    }

    public void setUseDecorView(boolean useDecorView) {
        this.useDecorView = useDecorView;
    }

    @Override
    public int hashCode() {
        // Based on the id, which equals() always requires to match, so equal nodes share a hash
        // bucket.
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ViewNode)) {
            return false;
        }

        // The id, both types, the name and the class must all match. The child index is waived
        // when this node is a list item (list type 10 or 20) or either index is -1. Example: ids
        // 5, same types, name and class, indexes 3 and -1 gives equal. A null idName makes the
        // result false.
        return this.id == ((ViewNode) o).id
                && this.suspectType == ((ViewNode) o).suspectType
                && this.listType == ((ViewNode) o).listType
                && (isListItem() || this.indexOfChild == ((ViewNode) o).indexOfChild || ((ViewNode) o).indexOfChild == -1 || this.indexOfChild == -1)
                && this.idName != null && this.idName.equals(((ViewNode) o).idName)
                && this.viewClassName != null && this.viewClassName.equals(((ViewNode) o).viewClassName);
    }

}
