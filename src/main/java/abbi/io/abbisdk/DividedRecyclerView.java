/*
 * A vertical RecyclerView built in code that turns on scrollbars through reflection and can draw a
 * thin colored line between items. setDivider adds a DividerDecoration, which reserves space above
 * every item but the first. It paints the drawable under each visible child except the last, so
 * the line fills the gap that the offset opened.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Method;

public class DividedRecyclerView extends RecyclerView {

    public DividedRecyclerView(Context context) {
        super(context);
        // Lay out the items as a vertical list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);

        // The scrollbar is set up by invoking View's non-public initializeScrollbars by reflection
        // with an attribute array that requests no attributes; any failure is only logged, and the
        // list still works.
        try {
            // Setup scrollbar
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    new int[0]);
            Method m = View.class.getDeclaredMethod("initializeScrollbars",
                    TypedArray.class);
            m.invoke(this, a);

            setVerticalScrollBarEnabled(true);
            // Recycled only after the reflective call has used the array.
            a.recycle();
        } catch (Throwable e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Nothing is added when the toggle is off, and each call with it on appends another
     * decoration. An unparsable color string makes Color.parseColor throw; that is logged and the
     * list gets no divider.
     */
    public void setDivider(@NonNull ToggleColor dividerLine) {
        try {
            if (dividerLine.isShow()) {
                ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
                // Divider thickness in pixels; both the reserved offset and the drawn line use
                // this intrinsic height.
                shapeDrawable.setIntrinsicHeight(2);
                shapeDrawable.getPaint().setColor(Color.parseColor(dividerLine.getColor()));
                addItemDecoration(new DividerDecoration(shapeDrawable));
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    static class DividerDecoration extends ItemDecoration {

        private Drawable divider;

        DividerDecoration(Drawable divider) {
            this.divider = divider;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int pos = parent.getChildAdapterPosition(view);

            // if it's first item - we don't need to set divider
            if (pos == 0) {
                return;
            }

            outRect.top = divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, State state) {
            // Lines span the list's width inside its left and right padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            // Stops at childCount - 1, so the last visible child gets no line. Each other child
            // gets a line from its bottom edge plus bottom margin, down by the divider height.
            // Example: a child ending at 300 with margin 0 gets a line from 300 to 302.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }

    }

}
