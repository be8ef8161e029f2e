/*
 * Small view-geometry helpers that copy positions and rectangles into new arrays and Rect objects;
 * the rectangle helpers log failures and return an empty Rect.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class ViewLocator {
    @NonNull
    public static int[] getLocationInWindow(@Nullable WeakReference<? extends View> view) {
        // Gives {0, 0} when the reference or the view it held is gone.
        if (view != null && view.get() != null)
            return getLocationInWindow(view.get());
        else
            return new int[] {0, 0};
    }

    @NonNull
    public static int[] getLocationInWindow(@NonNull View view) {
        int[] coords = new int[2];
        view.getLocationInWindow(coords);
        return coords;
    }

    @NonNull
    public static int[] getLocationOnScreen(@NonNull View view) {
        int[] coords = new int[2];
        view.getLocationOnScreen(coords);
        return coords;
    }

    public static boolean isAttachedToWindow(@Nullable View view) {
        if (view == null)
            return false;

        // View.isAttachedToWindow exists from KitKat on; older versions go through ViewCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return view.isAttachedToWindow();

        return ViewCompat.isAttachedToWindow(view);
    }

    //support for retrieving visible rectangle of global visible rectangle
    public static Rect getGlobalVisibleRect(View view) {
        Rect rect = new Rect();

        try {
            // A failure is logged and leaves the Rect at all zeros.
            view.getGlobalVisibleRect(rect);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return rect;
    }

    //support for retrieving window visible frame
    public static Rect getWindowVisibleDisplayFrame(View view) {
        Rect rect = new Rect();

        try {
            // PromotionCloser subtracts this frame's height from the root view height to get the
            // keyboard height.
            view.getWindowVisibleDisplayFrame(rect);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        return rect;
    }

    //calculate max view elevation by sub views
    public static float getMaxElevation(ViewGroup v) {
        float maxElevation = 0;
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (ViewCompat.getElevation(child) > maxElevation) {
                maxElevation = ViewCompat.getElevation(child);
            }
        }
        return maxElevation;
    }
}
