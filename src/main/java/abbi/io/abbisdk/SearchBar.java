/*
 * Only one listener of each kind is held, and either may be null or be replaced at any time. Each
 * callback runs after SearchView has done its own collapse or expand work, so the listener sees
 * the field already in its new state.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;

/**
 * Search field used as the collapsible action view of the power-mode toolbar's search item. It
 * tells its listeners when the menu item expands or collapses it.
 */
public class SearchBar extends SearchView {

    @Nullable
    private SearchCollapsedListener collapsedListener;
    @Nullable
    private SearchExpandedListener expandedListener;

    public SearchBar(Context context) {
        super(context);
    }

    /**
     * A new listener replaces the old one; null stops these callbacks.
     */
    public void setOnSearchViewCollapsedEventListener(@Nullable SearchCollapsedListener listener) {
        this.collapsedListener = listener;
    }

    public void setOnSearchViewExpandedEventListener(@Nullable SearchExpandedListener listener) {
        this.expandedListener = listener;
    }

    @Override
    public void onActionViewCollapsed() {
        super.onActionViewCollapsed();
        if (collapsedListener != null) {
            collapsedListener.onSearchCollapsed();
        }
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        if (expandedListener != null) {
            expandedListener.onSearchExpanded();
        }
    }

    public interface SearchCollapsedListener {
        void onSearchCollapsed();
    }

    public interface SearchExpandedListener {
        void onSearchExpanded();
    }
}
