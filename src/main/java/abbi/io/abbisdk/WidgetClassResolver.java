/*
 * Loads two support-library widget classes by name on first use and caches them, so subclasses can
 * test a view group's type without a compile-time dependency; when loading fails, TextView is
 * cached instead.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;
import android.widget.TextView;

public abstract class WidgetClassResolver {

    @Nullable
    private Class recyclerViewClass;
    @Nullable
    private Class bottomNavigationViewClass;

    protected Class getRecyclerViewClass() {
        if (null == recyclerViewClass) {
            try {
                recyclerViewClass = Class.forName("android.support.v7.widget.RecyclerView");
            } catch (Exception e) {
                Logger.logError("Couldn't find RecyclerView class. error: %s", e.getMessage());
                // TextView is not a ViewGroup, so isAssignableFrom against any view group's class
                // returns false, and the non-null field stops retries.
                recyclerViewClass = TextView.class;
            }
        }
        return recyclerViewClass;
    }

    protected Class getBottomNavigationViewClass() {
        if (null == bottomNavigationViewClass) {
            try {
                bottomNavigationViewClass = Class.forName("android.support.design.widget.BottomNavigationView");
            } catch (Exception e) {
                Logger.logError("Couldn't find BottomNavigationView class. error: %s", e.getMessage());
                // Same fallback, so view groups are never treated as bottom navigation.
                bottomNavigationViewClass = TextView.class;
            }
        }
        return bottomNavigationViewClass;
    }
}
