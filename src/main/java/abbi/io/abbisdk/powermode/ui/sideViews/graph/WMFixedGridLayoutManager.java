/*
 * onLayoutChildren measures every adapter item, sizes all cells to the largest one, and places
 * each child at its cell shifted by the current scroll. Scroll state lives in scrollX and scrollY.
 * The scroll methods clamp these to the content size minus the visible area and apply them by
 * offsetting the attached children. The compute methods report the same values to RecyclerView.
 * Every item stays attached after layout and nothing is recycled while scrolling.
 */
package abbi.io.abbisdk.powermode.ui.sideViews.graph;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the adapter positions out row by row in a grid with a fixed number of columns, so position
 * p goes to column p % columns and row p / columns. Every cell takes the size of the largest
 * decorated child, and the grid scrolls in whichever direction it is larger than the view.
 */
public class WMFixedGridLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Must be at least 1, because it divides in the row count and in each child's column and row.
     */
    private int columnCount = 1;
    private int cellWidth;
    private int cellHeight;
    /**
     * Grid size without padding, set in onLayoutChildren: the cell size times the columns used and
     * times the rows.
     */
    private int contentWidth;
    private int contentHeight;
    private int scrollX;
    private int scrollY;

    /**
     * Asks for a new layout so the cells are placed again with the new column count.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Sends all current views to scrap first, so the loop below adds every position again from
        // the start.
        detachAndScrapAttachedViews(recycler);
        int itemCount = getItemCount();
        cellWidth = 0;
        cellHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            cellWidth = Math.max(cellWidth, getDecoratedMeasuredWidth(child));
            cellHeight = Math.max(cellHeight, getDecoratedMeasuredHeight(child));
        }
        // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows; no items give 0 rows.
        int rows = itemCount > 0 ? (itemCount + columnCount - 1) / columnCount : 0;
        // Fewer items than columns narrow the grid: 2 items in 3 columns of 100 px make it 200 px
        // wide.
        contentWidth = cellWidth * Math.min(columnCount, itemCount);
        contentHeight = cellHeight * rows;
        // Keeps a stored offset inside the new content. With content 500 wide and a visible width
        // of 300, scrollX stays within 0..200. When the content is narrower than the view, the
        // upper bound is negative and max pins the offset to 0.
        scrollX = Math.max(0, Math.min(scrollX, contentWidth - getVisibleWidth()));
        scrollY = Math.max(0, Math.min(scrollY, contentHeight - getVisibleHeight()));
        // Child i is position i here, since the children were added in adapter order.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (i % columnCount) * cellWidth - scrollX;
            int top = getPaddingTop() + (i / columnCount) * cellHeight - scrollY;
            layoutDecoratedWithMargins(child, left, top, left + getDecoratedMeasuredWidth(child), top + getDecoratedMeasuredHeight(child));
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return contentWidth > getVisibleWidth();
    }

    @Override
    public boolean canScrollVertically() {
        return contentHeight > getVisibleHeight();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Clamps the move to the room left in each direction: with scrollX 150, content 500 and
        // visible 300, dx 100 gives 50 and dx -200 gives -150. The consumed amount is returned to
        // RecyclerView.
        int delta = Math.max(-scrollX, Math.min(dx, contentWidth - getVisibleWidth() - scrollX));
        scrollX += delta;
        // Children move against the scroll: scrolling right by 50 shifts every view 50 px left.
        offsetChildrenHorizontal(-delta);
        return delta;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int delta = Math.max(-scrollY, Math.min(dy, contentHeight - getVisibleHeight() - scrollY));
        scrollY += delta;
        offsetChildrenVertical(-delta);
        return delta;
    }

    /**
     * Scrolls so the cell of the position comes to the top left, as far as the grid allows.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Example: position 7 in 3 columns of 100x80 cells is column 1, row 2, so from offset 0,0
        // it scrolls by 100 and 160.
        recyclerView.smoothScrollBy((position % columnCount) * cellWidth - scrollX, (position / columnCount) * cellHeight - scrollY);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return scrollX;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return getVisibleWidth();
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return contentWidth;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollY;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getVisibleHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return contentHeight;
    }

    /**
     * Width inside the padding; scroll limits and extent are measured against it.
     */
    private int getVisibleWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getVisibleHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
