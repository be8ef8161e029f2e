package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Holds utility static methods for Android
 */
final class AndroidUtils {
    /**
     * Returns the activity associated with the given context, or null if the context is not from an activity.
     */
    @Nullable
    static Activity getActivity(@Nullable Context context) {
        // Follows ContextWrapper base contexts until an Activity turns up. Any other context ends
        // in null.
        if (null == context) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * Checks the equality of two objects.
     *
     * @return true if both inputs are null or if both not null and both are equal in turn.
     */
    static boolean equal(@Nullable final Object a, @Nullable final Object b) {
        // Uses a's equals, so two Points with the same x and y count as equal.
        return a == null ? b == null : a.equals(b);
    }

    /** Returns true if outer {@link Rect} holds the inner {@link Rect} in view, parameterized by a padding distance.
     *
     * @param outer Rect to check the containment of
     * @param inner Rect to check the containment by
     * @param margin The padding distance (in pixels)
     * @return true if outer Rect holds the inner Rect
     */
    /* package */ static boolean containsInset(@NonNull final Rect outer, @NonNull final Rect inner, int margin) {
        // Shrinks inner by margin on each side first. Inner 10,10,50,50 with margin 5 must fit as
        // 15,15,45,45, and a negative margin grows it.
        return outer.contains(inner.left + margin, inner.top + margin, inner.right - margin, inner.bottom - margin);
    }
}
