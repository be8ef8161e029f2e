/*
 * Keeps a textual screen path. setTabbedViewPath, setListViewPath and refreshCurrentPath each
 * rebuild a base path from the activity's simple class name and its visible fragment's name.
 * getFullPath lets a non-empty override replace everything, or else appends the sub path when it
 * is set and enabled. Setters only store values, so the last successful build decides the base
 * path.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.util.List;

public final class ScreenPathTracker {
    /**
     * Base path used when no override is set. It stays "AB_START" until a path builder succeeds,
     * and a failed build keeps the previous value.
     */
    @Nullable private String currentPath = "AB_START";
    @Nullable private String subPath;
    @Nullable private String overridePath;
    private boolean useSubPath = false;

    /**
     * Builds "<Activity>/TabLayout#<itemId>" and appends "/<Fragment>" only when a visible
     * fragment was found. For MainActivity, item 3 and HomeFragment the path becomes
     * "MainActivity/TabLayout#3/HomeFragment". A null activity leaves the path unchanged.
     */
    public void setTabbedViewPath(int itemId, @Nullable Activity curActivity) {
        try {
            if (curActivity != null) {
                String activity = curActivity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(curActivity);
                StringBuilder sb = new StringBuilder();
                sb.append(activity);
                sb.append("/TabLayout");
                sb.append("#").append(itemId);
                if (!fragmentName.contentEquals("")) {
                    sb.append("/").append(fragmentName);
                }
                this.currentPath = sb.toString();
            }
        } catch (Exception ex) {
            Logger.logError("===ERR setCurrViewPathTabbedActivity " + ex.getLocalizedMessage());
        }
    }

    /**
     * Same shape as the tab path, with "/ListLayout" in place of "/TabLayout", e.g.
     * "MainActivity/ListLayout#5" when no fragment is visible.
     */
    public void setListViewPath(int itemId, @Nullable Activity curActivity) {
        try {
            if (curActivity != null) {
                String activity = curActivity.getClass().getSimpleName();
                String fragmentName = getVisibleFragmentName(curActivity);
                StringBuilder sb = new StringBuilder();
                sb.append(activity);
                sb.append("/ListLayout");
                sb.append("#").append(itemId);
                if (!fragmentName.contentEquals("")) {
                    sb.append("/").append(fragmentName);
                }
                this.currentPath = sb.toString();
            }
        } catch (Exception ex) {
            Logger.logError("===ERR setCurrViewPathListRecyclerActivity " + ex.getLocalizedMessage());
        }
    }
    
    public void setOverridePath(@Nullable String overridePath) {
        this.overridePath = overridePath;
    }    
    
    @Nullable
    public String getOverridePath() {
        return overridePath;     
    }

    /**
     * Overwrites the base path only on success, so the last known path is kept when there is no
     * current activity or computing fails.
     */
    public void refreshCurrentPath() {
        final String currPath = computeScreenPath();
        if (currPath != null) {
            this.currentPath = currPath;
        }
    }

    /**
     * Sets the sub path that can be appended to the full path.
     */
    public void setSubPath(@Nullable String subPath) {
        this.subPath = subPath;
    }

    /*
    *   Method to set the boolean flag. If it's set to true the sub path will be added into full path.
    */
    public void setUseSubPath(Boolean useSubPath) {
        this.useSubPath = useSubPath;
    }
    
    @NonNull
    public String getFullPath() {
        if (TextUtils.isEmpty(overridePath)) {
            // The sub path is added only when useSubPath is true and subPath is non-empty. For
            // example, base "MainActivity#HomeFragment" with sub path "checkout" gives
            // "MainActivity#HomeFragment|www|checkout". An override of null or "" falls back to
            // this branch.
            return currentPath + (TextUtils.isEmpty(subPath) || !useSubPath ? "" : "|www|" + subPath);
        }
        else {
            return overridePath;
        }
    }

    @Override
    @Nullable
    public String toString() {
        return getFullPath();
    }
    
    /**
     * Takes the current activity from SdkManager and joins its name and visible fragment name with
     * "#", unlike the "/" used by the tab and list builders. Returns null when there is no
     * activity or an exception is caught.
     */
    @Nullable
    private String computeScreenPath() {
        try {
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            if (activity == null) {
                return null;
            }
            String actName = activity.getClass().getSimpleName();
            String frgmntName = getVisibleFragmentName(activity);

            StringBuilder path = new StringBuilder();
            path.append(actName);
            if (!frgmntName.contentEquals("")) {
                path.append("#").append(frgmntName);
            }
            return path.toString();
        } catch (Exception ex) {
            Logger.logError("===ERR getCurrentScreenFullPath " + ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Returns "" when no fragment qualifies or anything throws, and callers use that to leave out
     * the fragment segment.
     */
    @SuppressLint("RestrictedApi")
    private String getVisibleFragmentName(Activity activity) {
        String vFrgmntName = "";
        try {
            if (activity instanceof FragmentActivity) {
                List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                if (fragments != null && fragments.size() > 0) {
                    // Every fragment is checked and each match overwrites the name, so when
                    // several are visible with the user-visible hint set, the last one in the list
                    // wins.
                    for (Fragment fragment : fragments) {
                        if (fragment != null && fragment.getUserVisibleHint()) {
                            if(fragment.isVisible()){
                                vFrgmntName = fragment.getClass().getSimpleName();
                            }
                        }
                    }
                }
            } else {
                FragmentManager fragmentManager = activity.getFragmentManager();
                // Without support fragments, only the bottom back stack entry (index 0) is
                // considered. Entries named ABCaptureViewFragment or ABPromotionFragment are
                // skipped.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry entry =
                            fragmentManager.getBackStackEntryAt(0);
                    if (!entry.getName().contentEquals("ABCaptureViewFragment")
                            && !entry.getName().contentEquals("ABPromotionFragment")) {
                        vFrgmntName = fragmentManager.getBackStackEntryAt(0)
                                .getClass().getSimpleName();
                    }
                }
            }
        } catch (Throwable ex) {
            Logger.logError("===ERR getVisibleFragmentName " + ex.getLocalizedMessage());
        }

        return vFrgmntName;
    }
}
