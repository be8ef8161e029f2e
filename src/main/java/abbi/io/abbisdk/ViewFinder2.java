/*
 * Hit-tests a view tree to find the views under a point or covering a selection rectangle.
 * collectViewsAt and collectViewsIn walk a root's children depth-first and skip views that are not
 * shown or are tagged WALKME_VIEW. They collect weak references to matching views with alpha above
 * 0.3, and replace a matching group with its matching descendants. findViewAt and
 * filterViewsByRect then take the smallest matching view as an anchor and prune entries after it,
 * mainly those that are not both clickable and focusable and have no child in the area. findViewAt
 * returns one view; filterViewsByRect returns the pruned list.
 */
package abbi.io.abbisdk;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ViewFinder2 {

    /**
     * Matches come back in depth-first order: parents before their children, and earlier siblings
     * before later ones. Bounds are ViewLocator.getLocationInWindow plus width and height, and
     * Rect.contains treats the right and bottom edges as outside. For example, a 100x40 child at
     * (10, 20) matches x from 10 to 109 and y from 20 to 59. Exceptions from the walk are
     * swallowed and the partial result is returned.
     */
    @NonNull
    private static ArrayList<WeakReference<View>> collectViewsAt(@NonNull WeakReference<ViewGroup> root,
                                                                 int x, int y) {

        ArrayList<WeakReference<View>> result = new ArrayList<WeakReference<View>>();

        if (root.get() == null) {
            return result;
        }

        Rect rect = new Rect(0, 0, 0, 0);

        try {

            // root.get() is read again on each pass, so a root that has been cleared ends the
            // loop.
            for (int i = 0; root.get() != null && i < root.get().getChildCount(); ++i) {

                View child = root.get().getChildAt(i);

                if (child.isShown() && (child.getTag() == null || !child.getTag().equals("WALKME_VIEW"))) {

                    int[] loc = ViewLocator.getLocationInWindow(child);

                    final int locX = loc[0];
                    final int locY = loc[1];

                    int createdRectWidth;
                    createdRectWidth = child.getWidth();
                    int createdRectHeight;
                    createdRectHeight = child.getHeight();

                    rect.set(locX, locY, locX + createdRectWidth, locY + createdRectHeight);

                    if (rect.contains(x, y)) {

                        try {

                            // A faint view (alpha at or below 0.3) is not collected itself, but
                            // its children are still searched.
                            if (child.getAlpha() > 0.3) {

                                WeakReference<View> range = new WeakReference<View>(child);
                                result.add(range);
                            }

                            if (child instanceof ViewGroup) {

                                ArrayList<WeakReference<View>> views = collectViewsAt(new WeakReference<ViewGroup>((ViewGroup) child), x, y);

                                // The group, if it was opaque enough, was appended above, so it is
                                // found and dropped in favour of its deeper matches. Breaking
                                // right after the removal avoids continuing the iteration over a
                                // modified list.
                                if (views.size() > 0) {
                                    // the group is replaced by its matching children
                                    for (WeakReference<View> weRef : result) {
                                        if (weRef.get() != null && weRef.get().equals(child)) {
                                            result.remove(weRef);
                                            break;
                                        }
                                    }

                                }
                                result.addAll(views);
                            }

                        } catch (Exception ex) {
                            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, "capture contains || intersect" + ex);
                        }
                    }

                } else {
                    Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "view is invisible, or WALKME_VIEW");
                }
            }

        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Works like collectViewsAt but uses global visible rectangles. A child is collected only when
     * its visible area covers the whole selection, while a group that merely overlaps the
     * selection is still searched.
     */
    @NonNull
    private static ArrayList<WeakReference<View>> collectViewsIn(@NonNull WeakReference<ViewGroup> root,
                                                                 Rect selection) {

        ArrayList<WeakReference<View>> result = new ArrayList<WeakReference<View>>();

        if (root.get() == null) {
            return result;
        }

        Rect rect = new Rect(0, 0, 0, 0);

        try {

            for (int i = 0; root.get() != null && i < root.get().getChildCount(); ++i) {

                View child = root.get().getChildAt(i);

                if (child.isShown() && (child.getTag() == null || !child.getTag().equals("WALKME_VIEW"))) {

                    child.getGlobalVisibleRect(rect);

                    // intersect clips rect to the overlap in place, so the next contains check
                    // succeeds only when the overlap equals the selection, which means the child
                    // covered it fully. For example, selection (0,0,50,50) against child
                    // (0,0,100,100) clips to (0,0,50,50), which contains the selection.
                    if (rect.intersect(selection) || rect.contains(selection)) {

                        try {

                            if (child.getAlpha() > 0.3 && rect.contains(selection)) {

                                WeakReference<View> range = new WeakReference<View>(child);
                                result.add(range);
                            }

                            if (child instanceof ViewGroup) {

                                ArrayList<WeakReference<View>> views = collectViewsIn(new WeakReference<ViewGroup>((ViewGroup) child), selection);

                                // The group is removed only if it is still the last entry,
                                // compared by identity, which holds exactly when it was added just
                                // above.
                                if (views.size() > 0 && !result.isEmpty() && result.get(result.size() - 1).get() == child) {
                                    // the group is replaced by its matching children
                                    result.remove(result.size() - 1);
                                }
                                result.addAll(views);
                            }

                        } catch (Exception ex) {
                            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, ex.getMessage());
                        }
                    }

                } else {
                    Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "view is invisible, or WALKME_VIEW");
                }
            }

        } catch (Exception ex) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, ex.getMessage());
        }

        return result;
    }

    /**
     * Among the collected views whose visible rect contains the selection, the smallest by area is
     * the anchor, and ties keep the earlier view because the comparison is strict. Entries before
     * the anchor are kept. An entry after it is removed if it matches an ignored-view description.
     * It is also removed if it is not both clickable and focusable and is not a group with a child
     * overlapping the selection. A list of zero or one entry is returned as collected.
     */
    @NonNull
    public static ArrayList<WeakReference<View>> filterViewsByRect(@NonNull WeakReference<ViewGroup> root, Rect selection) {

        ArrayList<WeakReference<View>> views = collectViewsIn(root, selection);

        try {

            if (views.size() > 1) {

                // the listing can have more than a single view
                // that fit the selection area.
                // clean unnecessary views and keep only one
                // which is the smallest

                Rect represent = null;
                int idx = -1;

                for (int i = 0; i < views.size(); i++) {

                    WeakReference<View> ref = views.get(i);

                    Rect current = new Rect();

                    if (ref.get() != null) {

                        ref.get().getGlobalVisibleRect(current);

                        if (current.contains(selection)) {
                            // view suits

                            if (represent == null) {
                                represent = current;
                                idx = i;
                            } else {

                                // if the view is smaller as area than the previous
                                // one then pick it.
                                if (current.height() * current.width() < represent.height() * represent.width()) {
                                    represent = current;
                                    idx = i;
                                }
                            }
                        }
                    }
                } // for i

                if (idx != -1) {

                    // remove all views that caught in the rect
                    // but are not relevant
                    for (int i = idx + 1; i < views.size(); i++) {

                        if (i > (views.size() - 1)) {
                            break;
                        }

                        WeakReference<View> vref = views.get(i);

                        if ((vref.get() != null && isAdView(vref.get())) ||
                                //exclude ignored views and views that are not clickable/focusable and have no child in the selection.
                                ((vref.get() != null && (!vref.get().isClickable() || !vref.get().isFocusable())) &&
                                        (!(vref.get() instanceof ViewGroup) || !intersectsAny((ViewGroup) vref.get(), selection)))) {
                            views.remove(vref);
                            // Stepping i back after a removal ensures the entry that slid into
                            // slot i is still examined.
                            --i;
                        }
                    } // for i
                }
            }

        } catch (Exception ex) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, ex.getMessage());
        }

        return views;
    }

    /**
     * Checks direct children only. Rectangles that merely touch at an edge do not count, because
     * intersect then returns false.
     */
    private static boolean intersectsAny(@NonNull ViewGroup parent, Rect selection) {

        for (int i = 0; i < parent.getChildCount(); ++i) {
            //check if exist any of parent's children which intersects the selection rect
            View child = parent.getChildAt(i);
            Rect bounds = new Rect();
            child.getGlobalVisibleRect(bounds);

            boolean intersect = bounds.intersect(selection);
            if (intersect) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the last entry left after pruning, which is not necessarily the anchor. For example,
     * with [X 100x100, Y 50x50, Z 80x80] all at the point, Y is the anchor. A non-clickable leaf Z
     * is removed and Y is returned, but a clickable and focusable Z stays and is returned. Returns
     * null when nothing matched or the last reference was cleared.
     */
    @Nullable
    public static View findViewAt(@NonNull WeakReference<ViewGroup> root, int screenX, int screenY) {

        ArrayList<WeakReference<View>> views = collectViewsAt(root, screenX, screenY);

        if (views.size() > 1) {

            // the listing can have more than a single view
            // that fit the selection area.
            // clean unnecessary views and keep only one
            // which is the smallest

            Rect represent = null;
            int idx = -1;

            for (int i = 0; i < views.size(); i++) {

                WeakReference<View> ref = views.get(i);

                if (ref.get() != null) {

                    View v = ref.get();

                    Rect current = new Rect();

                    v.getGlobalVisibleRect(current);

                    // The anchor is judged by global visible rect, so only the unclipped part of
                    // each view counts for both the point test and the area.
                    if (current.contains(screenX, screenY)) {

                        // view suits
                        if (represent == null) {
                            represent = current;
                            idx = i;
                        } else {
                            // if the view is smaller as area than the previous
                            // one then pick it.
                            if (current.height() * current.width() < represent.height() * represent.width()) {
                                represent = current;
                                idx = i;
                            }
                        }
                    }
                }
            } // for i

            if (idx != -1) {

                // remove all views that caught in the rect
                // but are not relevant
                for (int i = idx + 1; i < views.size(); i++) {

                    if (i > (views.size() - 1)) {
                        break;
                    }

                    WeakReference<View> vref = views.get(i);
                    View v = vref.get();

                    //exclude cleared views and views that are not clickable/focusable unless they are
                    //groups with a child at the point that are not ignored.
                    if (v == null ||
                            ((!v.isClickable() || !v.isFocusable()) &&
                                    (!(v instanceof ViewGroup) || !hasChildAt((ViewGroup) v, screenX, screenY) || isAdView(v)))) {
                        // A clickable and focusable entry is kept even if it matches an ignored
                        // description, because isAdView is consulted only for entries that fail
                        // that test.
                        views.remove(i);
                        --i;
                    }
                } // for i
            }
        }

        return views.size() > 0 ? views.get(views.size() - 1).get() : null;
    }

    /**
     * Compares the view's description with each configured ignored-view description using equals.
     * No configuration, or an empty list, means false, and so does any exception, such as a null
     * list.
     */
    private static boolean isAdView(@NonNull View view) {
        try {
            AdConfig adConfig = SdkManager.getInstance().getAppData();
            if (adConfig != null) {
                ArrayList<ElementDescription> ignoredViews = adConfig.getIgnoredViews();
                if (ignoredViews.size() == 0) {
                    return false;
                }
                ElementDescription viewDesc = ViewDescriber.describeView(view, true);

                if (viewDesc != null) {
                    for (ElementDescription elementInfo : ignoredViews) {
                        if (elementInfo.equals(viewDesc)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    /**
     * intersect clips childRect to the part inside the parent. A child therefore counts only if
     * the point lies in its portion within the parent's visible bounds, and a child wholly outside
     * the parent fails.
     */
    private static boolean hasChildAt(@NonNull ViewGroup parent, int screenX, int screenY) {
        Rect parentBounds = new Rect();
        parent.getGlobalVisibleRect(parentBounds);
        //check if exist any of parent's children which is inside the parent and contains the point
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
            Rect childRect = new Rect();
            child.getGlobalVisibleRect(childRect);

            boolean intersect = childRect.intersect(parentBounds);
            if (intersect && childRect.contains(screenX, screenY)) {
                return true;
            }
        }
        return false;
    }

}
