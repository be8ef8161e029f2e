/*
 * Finds a view described by a campaign record in the current activity's view hierarchy, can scroll
 * it into view, and reports whether it is visible. findElement chooses by description version:
 * version 1 goes to ViewFinder, and version 2 searches the front root view through
 * findViewByLocator and findViewFromReference. Those two try, in order, the accessibility id, the
 * view id, class and text matching, path distance and an index path. An element inside a list or
 * recycler is found by first locating the list and then the row within it. findElementAsync asks
 * WebViewBridge about a web element and then reruns the native lookup. Scrolling and app bar
 * collapsing are posted to the main looper rather than applied in place.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds only static helpers and no fields, so calls share no state beyond the views they touch and
 * the runnables they post.
 */
public class ElementFinder {

    /**
     * Returns null when the activity reference is missing, cleared or finishing, when the record
     * has no data, when the version is neither 1 nor 2, or when anything throws. A version-2
     * result can wrap a null view, because findElementV2 builds a ViewState even when nothing
     * matched. Visibility is computed only when shouldCheckVisbility is set and a view was found.
     * scrollToElement is passed on to that check, so a view that is found but hidden also triggers
     * a scroll of its parents.
     */
    @Nullable
    public static ViewState findElement(@Nullable WeakReference<Activity> activityWeakReference, @NonNull CampaignRecord desc, boolean scrollToElement, boolean shouldCheckVisbility){
        try {
            ViewState result = null;

            if (activityWeakReference == null || activityWeakReference.get() == null || activityWeakReference.get().isFinishing()){
                return null;
            }

            if (desc.getData() != null) {
                if (desc.getData().getVersion() == 1) {
                    ViewFinder vf = new ViewFinder(activityWeakReference.get(), desc, scrollToElement);
                    result = new ViewState(vf.getFoundView(), desc);
                } else if (desc.getData().getVersion() == 2) {
                    result = findElementV2(desc, scrollToElement);
                }
            }

            // The activity is checked a second time because the weak reference can be cleared, or
            // the activity can start finishing, while the search runs. If so, the result is
            // returned with its visible flag left unset.
            if (activityWeakReference.get() != null && !activityWeakReference.get().isFinishing()) {
                if (shouldCheckVisbility && result != null && result.getView() != null) {
                    // The overlap flag is true here, so the view must also be the top view at its
                    // position unless the window is shifted.
                    boolean isVisible = checkVisibility(result.getView(), scrollToElement, true);
                    result.setVisible(isVisible);
                }
            }

            return result;
        } catch (Exception e) {
            Logger.printIfDebug(e);
        }

        return null;
    }

    /**
     * Uses the same size, flag and clipping rules as the full check, but never scrolls and skips
     * the top-view overlap test.
     */
    public static boolean isVisible(@Nullable View v) {
        return checkVisibility(v, false, false);
    }

    /**
     * A view counts as visible only if it has a positive size, its own visibility flag is VISIBLE,
     * its global visible rect is non-empty, and the clipping and overlap rules below hold. Any
     * exception is logged and reported as not visible.
     */
    private static boolean checkVisibility(@Nullable View v, boolean shouldScroll, boolean shouldCheckOverlap) {
        try {

            if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
                if (v.getVisibility() != View.VISIBLE) {
                    return false;
                }

                Rect viewRect = new Rect();
                View rootView = v.getRootView();
                // When this is true the overlap condition is treated as passed.
                boolean hasStatusBar = DisplayUtils.isWindowShifted();
                Point screenPoint = DisplayUtils.getViewSizeExcludingNavButtons(rootView);
                boolean actuallyVisible = v.getGlobalVisibleRect(viewRect);
                int widthDiff = Math.abs(v.getWidth() - viewRect.width());
                int heightDiff = Math.abs(v.getHeight() - viewRect.height());
                // isClipped is true when each axis is either fully shown or larger than the
                // screen, which means no scroll would reveal more. For a 100x200 view whose
                // visible rect is 100x150, heightDiff is 50, so isClipped is false. Because 50 is
                // within 60 (30% of 200), the view still counts as visible.
                boolean isClipped = (widthDiff == 0 || screenPoint.x < v.getWidth()) && (heightDiff == 0 || screenPoint.y < v.getHeight());
                // Visible means the global rect is non-empty and at most 30% of each dimension is
                // cut off (a 100x200 view may lose 30px of width and 60px of height), or the view
                // is larger than the screen on some axis. The top-view overlap test only runs when
                // shouldCheckOverlap is set and the top window is not shifted from the screen
                // origin (a window below the status bar is shifted).
                if (actuallyVisible && ((heightDiff <= v.getHeight() * 0.3F && widthDiff <= v.getWidth() * 0.3F) || screenPoint.x < v.getWidth() || screenPoint.y < v.getHeight()) && (hasStatusBar || !shouldCheckOverlap || (rootView != null && isTopViewIn(new WeakReference<>(v), new WeakReference<>(rootView))))) {
                    // A view that passes but is partly cut off is still reported visible, and its
                    // scrollable ancestors are asked to bring it fully into view.
                    if (shouldScroll && !isClipped) {
                        scrollParentsToView(v);
                    }
                    return true;

                } else if (shouldScroll) {
                    try {
                        scrollParentsToView(v);
                    } catch (Exception e) {
                        Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, "Crashed while tyring to scroll. error: %s", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
        }
        return false;
    }

    /**
     * desc.getId() must parse as a long. Otherwise Long.parseLong throws NumberFormatException
     * before the bridge is called, and nothing here catches it. When a callback is given, each
     * path through either bridge method ends in one onResult call, with null for every failure.
     */
    public static void findElementAsync(@NonNull final CampaignRecord desc, final boolean scroll, @Nullable final ResultCallback resultCallback) {
        WebViewBridge.getInstance().findElement(Long.parseLong(desc.getId()), desc, scroll, new WebViewBridge.ElementCallback() {
            @Override
            public void onElementFound(@Nullable CampaignRecord newDesc) {
                try {
                    // If for some reason couldn't find the element on client
                    if (newDesc == null) {
                        if (resultCallback != null) {
                            resultCallback.onResult(null);
                        }
                        return;
                    }

                    // If for some reason couldn't find the element on client
                    ElementInfo clientDesc = newDesc.getData() != null ? newDesc.getData().getWebElemDesc() : null;
                    if (clientDesc == null) {
                        if (resultCallback != null) {
                            resultCallback.onResult(null);
                        }
                        return;
                    }

                    // Is WebElement visible?
                    Point screenSize = DisplayUtils.getScreenSize();
                    RectF viewFrame = clientDesc.getFrame();
                    boolean webElementVisible = true;
                    RectF rect = new RectF(0, 0, screenSize.x, screenSize.y);
                    // RectF.intersect clips rect in place to the overlap. For a 100x100 frame at x
                    // -95, rect becomes 5x100, so 500 is below 1000 (10% of 10000) and the element
                    // is hidden.
                    if (!rect.intersect(viewFrame) || // if not intersecting
                            (rect.intersect(viewFrame) && rect.width() * rect.height() < (viewFrame.width() * viewFrame.height()) * 0.1)) { // if intersecting 10% or less
                        webElementVisible = false;
                    }

                    // Look for this element on client and filter for visibility
                    ElementDescription elemDesc = newDesc.getData();
                    if (elemDesc != null) {
                        // The client description is stored on the record's data before findElement
                        // reads that data.
                        elemDesc.setWebElemDesc(clientDesc);
                    }
                    WeakReference<Activity> currentActivity = new WeakReference<>(SdkManager.getInstance().getCurrentActivity());
                    // Native visibility checking is off here because the visible flag is taken
                    // from the web element's reported state instead.
                    ViewState result = findElement(currentActivity, newDesc, scroll, false);
                    if (result != null) {
                        // Both conditions must hold: the client reports View.VISIBLE, and at least
                        // 10% of the element's frame lies on screen.
                        boolean visible = clientDesc.getVisibility() == View.VISIBLE && webElementVisible;
                        result.setVisible(visible);
                    }

                    if (resultCallback != null) {
                        resultCallback.onResult(result);
                    }
                } catch (Exception e) {
                    Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.toString());
                    if (resultCallback != null) {
                        resultCallback.onResult(null);
                    }
                }
            }

            @Override
            public void onElementNotFound() {
                if (resultCallback != null) {
                    resultCallback.onResult(null);
                }
            }
        });
    }

    /**
     * onResult receives null when the element was not found or the lookup failed.
     */
    public interface ResultCallback {
        void onResult(@Nullable ViewState popupData);
    }

    /**
     * Searches from DisplayUtils.getFrontRootView(). It wraps whatever findViewByLocator returns,
     * null included, and returns null only when an exception is caught.
     */
    @Nullable
    private static ViewState findElementV2(@NonNull CampaignRecord desc, boolean scrollToElement) {
        try {
            Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: using V2 with desc: " + desc);
            WeakReference<View> activityRoot = new WeakReference<>(DisplayUtils.getFrontRootView());
            View rootView = findViewByLocator(desc, scrollToElement, activityRoot);
            return new ViewState(rootView, desc);

        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
        }
        return null;
    }

    /**
     * Returns the matched view or null. When the description carries a list description, the
     * search runs in three stages: find the list, find the row by its own description inside the
     * list, and otherwise take the row at the stored position and search inside it. If the list
     * itself is not found, the search falls through to the original root.
     */
    @Nullable
    private static View findViewByLocator(@NonNull CampaignRecord desc, boolean scrollToElement, @NonNull WeakReference<View> root) {
        try {
            // For ListView/RecyclerView rules we force ignore text (the whole point is to use the position in order to identify a COMPLEX element inside it).
            // First find the list with ignore-text flags, then find the item view inside it and finally fall back to the position in the list
            ElementDescription el = desc.getData();
            if (el != null && el.getListDesc() != null) {
                // The filter's native rules can be null, in which case ignoring text is not forced
                // for the list search.
                ElementFilter elementFilter = new ElementFilter();

                if (elementFilter.getNativeRules() != null) {
                    elementFilter.getNativeRules().setIgnoreText(true);
                }

                CampaignRecord ldesc = new CampaignRecord(el.getListDesc(), elementFilter);
                // This recursive call uses a record built from the list description alone, so it
                // finds the list container without recursing again into list handling, unless that
                // description carries a list description of its own.
                View rootView = findViewByLocator(ldesc, scrollToElement, root);

                if (rootView != null) {
                    WeakReference<View> wr = new WeakReference<>(rootView);

                    // Strict mode applies here: an id shared by several views must resolve to
                    // exactly one candidate, and the class and text search must yield exactly one
                    // view. Otherwise null is returned and the position fallback is used.
                    View itemView = findViewFromReference(desc, wr, true);
                    if (itemView != null) {
                        boolean scrolledOk = true;
                        // For a recycler, the found view is walked up to the row that is a direct
                        // child of the recycler, so the visibility and scroll measurements use the
                        // whole row rather than an inner widget.
                        if (rootView instanceof RecyclerView) {
                            View scrolledView = itemView;
                            while(scrolledView.getParent() != null && !scrolledView.getParent().equals(rootView)) {
                                scrolledView = (View) scrolledView.getParent();
                            }
                            // A false result means neither the recycler nor the row passed the
                            // visibility check. The item is then dropped, and the view at the
                            // stored position is used instead.
                            scrolledOk = scrollIntoRecycler(scrolledView, (RecyclerView) rootView, scrollToElement);
                        }
                        if (scrolledOk) {
                            return itemView;
                        }
                    }

                    // A list view that is not a ViewGroup throws ClassCastException here. The
                    // outer catch then returns null.
                    ViewGroup wrapGroup = (ViewGroup) rootView;
                    // findByIndex supports only AdapterView and RecyclerView, so any other
                    // container gives null, and the whole lookup returns null.
                    View elemRoot = findByIndex(wrapGroup, el.getViewPositionInList(), scrollToElement);
                    if (elemRoot == null) {
                        return null;
                    } else {
                        // From here on, the id, type and path search is confined to the chosen
                        // row.
                        root = new WeakReference<>(elemRoot);
                    }
                }
            }

            return findViewFromReference(desc, root, false);
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
        }

        return null;
    }

    /**
     * Tries strategies in a fixed order and returns the first that succeeds. Accessibility id is
     * exclusive. Then comes the view id, refined by path and validated by class and regex. Then
     * class with text, then nearest path by edit distance, then an exact path lookup. doNotScroll
     * makes the search strict: duplicate ids must narrow to one candidate, the class and text step
     * must give exactly one view, and no path fallback is tried.
     */
    @Nullable
    private static View findViewFromReference(@NonNull CampaignRecord desc, @NonNull WeakReference<View> root, boolean doNotScroll) {
        try {
            if (root.get() != null && desc.getData() != null) {

                ElementDescription el = desc.getData();
                ElementFilter feFlags = desc.getFeFlags();

                String text = el.getText();
                boolean ignoreId = false;
                boolean matchAccessibilityId = false;
                boolean ignoreText = false;
                boolean ignoreClassName = false;
                String textMatchRegex = null;

                // Check if any override found
                ElementFilter.NativeMatchRules rules = null;
                // Application-wide rules from the app data are merged with the record's own rules.
                // If this throws, rules stays null, and every flag keeps its default, so id, text
                // and class are all used.
                try {
                    AdConfig appData = SdkManager.getInstance().getAppData();
                    ElementFilter.NativeMatchRules appRules = appData != null && appData.getFeFlags() != null ? appData.getFeFlags().getNativeRules() : null;
                    ElementFilter.NativeMatchRules elementRules = feFlags != null ? feFlags.getNativeRules() : null;
                    rules = ElementFilter.NativeMatchRules.merge(appRules, elementRules);
                } catch (Exception e) {
                    Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
                }
                if (rules != null) {
                    ignoreId = rules.isIgnoreId();
                    matchAccessibilityId = rules.isMatchAccessibilityId();
                    ignoreText = rules.isIgnoreText();
                    ignoreClassName = rules.isIgnoreClassName();
                    // An empty regex counts as no regex, so plain text equality is used instead.
                    textMatchRegex = !TextUtils.isEmpty(rules.getTextMatchRegex()) ? rules.getTextMatchRegex() : null;
                }

                View foundView = null;

                // In this mode nothing else is tried. A missing or empty accessibility id, or no
                // view with that content description, gives null.
                if (matchAccessibilityId) {
                    Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Trying to find by accessibility id..");

                    if (!TextUtils.isEmpty(el.getAccessibilityId())) {
                        if (root.get() == null) { return null; }
                        View found = findByAccessibilityId(root, el.getAccessibilityId());
                        if (found != null) {
                            Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Found by accessibility id!");
                            return found;
                        }
                    }

                    Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Failed to find by accessibility id");
                    return null; // For accessibility id we will not continue to any other match since we are looking for a specific element
                }

                // The id search starts with findViewById, which returns the first view with that
                // id in the hierarchy, so duplicates are handled below.
                if (!ignoreId) {
                    // Trying to find ID
                    Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Trying to find by id..");
                    if (el.getId() != View.NO_ID) {
                        if (root.get() == null) { return null; }
                        foundView =  root.get().findViewById(el.getId());
                        // Only strict mode checks for duplicates. Each view sharing the id is kept
                        // if it passes the text test and then the class name test. The text test
                        // is a regex over all its text when a regex is set, or equality of the
                        // first text when a stored text exists; a null stored text accepts any
                        // view.
                        if (foundView != null && doNotScroll) { // If found one, make sure it's the only view with this ID (else we can get the wrong view)
                            List<WeakReference<View>> viewsById = findAllById(root, el.getId());
                            if (viewsById.size() > 1) { // Not the only one, check other matching params
                                List<WeakReference<View>> candidates = new ArrayList<>();
                                for (WeakReference<View> curr: viewsById) {
                                    boolean isMatch = true;
                                    if (!ignoreText) {
                                        String currText = DisplayUtils.getFirstText(curr);
                                        if (textMatchRegex != null) {
                                            String viewText = DisplayUtils.getAllText(curr);
                                            isMatch = matchesRegex(textMatchRegex, viewText);
                                        } else if (text != null && !text.equals(currText)) {
                                            isMatch = false;
                                        }
                                    }
                                    if (isMatch && !ignoreClassName) {
                                        String className = DisplayUtils.getClassName(foundView.getClass());
                                        if (className != null && !className.equalsIgnoreCase(el.getClassName())) {
                                            isMatch = false;
                                        }
                                    }
                                    if (isMatch) {
                                        candidates.add(curr);
                                    }
                                }

                                // Exactly one candidate returns at once. Zero or several make the
                                // id result unusable, and the search moves on to class matching.
                                if (candidates.size() == 1) {
                                    return candidates.get(0).get();
                                }
                                foundView = null;
                            }
                        }
                    }
                    ElementPath xpath = el.getXpath();
                    // The stored path refines the id match when it has at least two nodes. From
                    // the leaf's parent upward, the nearest node with an id is found by id. Its
                    // stored index path is then followed down, and the reached view replaces
                    // foundView if the ids agree. For nodes A(id 5), B, C and indices 0, 2, 1, B
                    // has no id, so A is found and child 2, then child 1, is taken.
                    if (foundView != null && xpath != null && xpath.getNodes() != null && xpath.getNodes().size() > 1) {
                        try {
                            List<PathNode> paths = xpath.getNodes();
                            List<Integer> indices = xpath.getIndexPath();
                            for (int i = paths.size() - 2; i >= 0; i--) { // path must be valid, else we have stale identifiers and should rely on more dynamic ways
                                PathNode pNode = paths.get(i);
                                if (pNode.getId() != View.NO_ID) {
                                    if (root.get() == null) { return null; }
                                    View foundById = root.get().findViewById(pNode.getId());
                                    for (int j = i + 1; j < indices.size(); j++) {
                                        if (foundById instanceof ViewGroup) {
                                            // ViewGroup.getChildAt returns null for an index out
                                            // of range, so a stale path ends with null and leaves
                                            // foundView unchanged.
                                            foundById = ((ViewGroup)foundById).getChildAt(indices.get(j));
                                        }
                                    }
                                    if (foundById != null && foundById.getId() == foundView.getId()) {
                                        foundView = foundById;
                                    }
                                    // Only the nearest ancestor node with an id is tried, whether
                                    // or not it gave a match.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
                        }
                    }
                    // The id match is accepted only if its class name matches the stored one,
                    // ignoring case, unless class is ignored, and only if a set regex matches all
                    // its text. The plain stored text is not compared here.
                    if (foundView != null) {
                        String className = DisplayUtils.getClassName(foundView.getClass());
                        boolean isValid = true;
                        if (!ignoreClassName) {
                            isValid = className != null && className.equalsIgnoreCase(el.getClassName());
                        }
                        if (isValid) {
                            if (textMatchRegex != null) {
                                String viewText = DisplayUtils.getAllText(new WeakReference<>(foundView));
                                isValid = matchesRegex(textMatchRegex, viewText);
                            }
                        }
                        if (isValid) {
                            Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Found by id!");
                            return foundView;
                        }
                    }
                }

                // Trying to find type
                Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Trying to find by type..");
                if (root.get() == null) { return null; }
                // Passing null for the class name matches every view, so ignoring class makes
                // every view in the subtree a candidate.
                List<WeakReference<View>> resList = findAllByClassName(root, ignoreClassName ? null : el.getClassName());

                // First we check the text
                List<WeakReference<View>> sameText = new ArrayList<>();
                // With a regex, candidates are kept when the regex matches all their text. Without
                // one, they are kept when the first text equals the stored text. A null stored
                // text and no regex keep nothing, which skips ahead to the path lookup.
                if (!ignoreText) {
                    for (WeakReference<View> ref: resList) {
                        String currText = DisplayUtils.getFirstText(ref);
                        if (textMatchRegex != null) {
                            String viewText = DisplayUtils.getAllText(ref);
                            if (matchesRegex(textMatchRegex, viewText)) {
                                sameText.add(ref);
                            }
                        } else if (text != null && text.equals(currText)) {
                            sameText.add(ref);
                        }
                    }
                } else {
                    sameText.addAll(resList);
                }

                // Strict mode accepts only a single match and never falls back to path matching.
                if (doNotScroll && sameText.size() != 1) { return null; }

                if (sameText.size() == 1) {
                    Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Found by type, one element: " + sameText.get(0));
                    return sameText.get(0).get();
                }

                // If there are few, try to use xPath to check if there is a match
                if (sameText.size() > 1 && el.getXpath() != null) {
                    Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Found by type number of elements: " + sameText);
                    View resultView = null;
                    int curr_min = -1; // min distance
                    String savedPath = el.getXpath().toPathString();
                    int MAX_DISTANCE = 5;
                    for (WeakReference<View> curr: sameText) {
                        if (curr.get() == null) {
                            continue;
                        }

                        ElementPath currPath = ViewPathUtils.buildViewPath(curr.get());
                        currPath.setCompareIndex(ignoreClassName);
                        int pathLengthDiff = Math.abs(currPath.getDepth() - el.getXpath().getDepth());
                        if (pathLengthDiff > MAX_DISTANCE) {
                            continue;
                        }

                        if ((curr.get() != null && curr.get().getWidth() <= 0) || curr.get().getHeight() <= 0 || !curr.get().isShown() || curr.get().getVisibility() != View.VISIBLE) {
                            continue;
                        }

                        int distance = levenshteinDistance(currPath.toPathString(), savedPath);
                        if (curr_min == -1 || distance <= curr_min) {
                            resultView = curr.get();
                            curr_min = distance;
                        }
                    }

                    if (resultView != null) {
                        return resultView;
                    }
                }

                // At last try with index path (if any)
                Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Trying to find by xPath..");

                // As a last resort, the stored path is followed directly: by index only when class
                // is ignored, or by the full path otherwise. The result must then pass a text
                // check unless text is ignored.
                if (el.getXpath() != null) {
                    View foundByXpath = null;
                    if (root.get() == null) { return null; }
                    if (ignoreClassName) {
                        foundByXpath = ViewPathUtils.findViewByIndexPath(root.get(), el.getXpath());
                    } else {
                        foundByXpath = ViewPathUtils.findViewByPath(root.get(), el.getXpath());
                    }
                    if (foundByXpath != null) {
                        if (!ignoreText) {
                            String currText = DisplayUtils.getFirstText(new WeakReference<>(foundByXpath));
                            if (textMatchRegex != null) {
                                String viewText = DisplayUtils.getAllText(new WeakReference<>(foundByXpath));
                                if (matchesRegex(textMatchRegex, viewText)){
                                    Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Found by xPath with matching text: " + textMatchRegex);
                                    return foundByXpath;
                                }
                            } else {
                                // Unlike the class and text step, an empty or null stored text
                                // matches a view with no text here. A non-empty stored text must
                                // equal the first text exactly.
                                if ((TextUtils.isEmpty(currText) && TextUtils.isEmpty(text)) || (!TextUtils.isEmpty(text) && text.equals(currText))) {
                                    Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Found by xPath with identical text: " + text);
                                    return foundByXpath;
                                }
                            }
                        } else {
                            Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "FE: Found by xPath with ignore text");
                            return foundByXpath;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
        }

        return null;
    }

    /**
     * Returns the row at the given position for an AdapterView or RecyclerView and null for any
     * other container. Both lookups may post a scroll toward the row when scrollToElement is set.
     */
    @Nullable
    private static View findByIndex(ViewGroup parent, int index, boolean scrollToElement) {

        if (parent instanceof AdapterView) {
            return findInAdapterView((AdapterView) parent, index, scrollToElement);
        } else if (parent instanceof RecyclerView){
            return findInRecyclerView((RecyclerView)parent, index, scrollToElement);
        }
        return null;
    }

    /**
     * Returns true when the row exists and either the recycler passes the full visibility check or
     * the row itself does. Checking the recycler with scrollToElement may itself scroll the
     * recycler's ancestors. True is returned before any scroll posted here has run, and false
     * means nothing was scrolled here.
     */
    private static boolean scrollIntoRecycler(@Nullable final View targetView, final RecyclerView recyclerView, boolean scrollToElement) {
        if (targetView != null && (checkVisibility(recyclerView, scrollToElement, true) || checkVisibility(targetView, false, true))) {
            try {
                if (scrollToElement) {
                    final Rect rect = ViewLocator.getGlobalVisibleRect(targetView);
                    int w_diff = Math.abs(targetView.getWidth() - rect.width());
                    final int h_diff = Math.abs(targetView.getHeight() - rect.height());
                    // The offset on each axis is the hidden amount of the row, signed by comparing
                    // the rect's near edge with the gap at the far edge. If a 300px row shows a
                    // rect from top 900 to bottom 1000 in a 1000px recycler, then h_diff is 100.
                    // Since 900 exceeds 0, h is +100. A row not smaller than the recycler on an
                    // axis gets 0 there.
                    final int w = w_diff > 0 && targetView.getWidth() < recyclerView.getWidth() ? (rect.left > Math.abs(rect.right - recyclerView.getWidth()) ? w_diff : -1 * w_diff) : 0;
                    final int h = h_diff > 0 && targetView.getHeight() < recyclerView.getHeight() ? (rect.top > Math.abs(rect.bottom - recyclerView.getHeight()) ? h_diff : -1 * h_diff) : 0;

                    // A scroll is posted only when some axis is cut off and the row fits within
                    // the recycler on that axis.
                    if ((w_diff > 0 && recyclerView.getWidth() >= targetView.getWidth()) || (h_diff > 0 && recyclerView.getHeight() >= targetView.getHeight())) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    recyclerView.scrollBy(w, h);
                                } catch (Exception e) {
                                    Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the row view only when scrollIntoRecycler accepts it. A position that is not laid
     * out yields no holder, so null is returned, and with scrollToElement a smooth scroll toward
     * the position is requested so that a later lookup can find it.
     */
    @Nullable
    private static View findInRecyclerView(@NonNull final RecyclerView recyclerView, final int index, boolean scrollToElement) {
        try {
            // Find in Recycler view
            // recyclerView.getChildAt(n) only reaches laid out rows, so the view holder lookup comes first
            View targetView = null;
            try {
                final RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(index);
                if (null != vh) {
                    final View v = vh.itemView;
                    targetView = v;
                }
            } catch (Throwable t) {
                // The child-index fallback is used only when the holder lookup throws, and it
                // counts from the first laid-out child.
                if (index < recyclerView.getChildCount()) {
                    final View v = recyclerView.getChildAt(index);
                    targetView = v;
                }
            }
            if (scrollIntoRecycler(targetView, recyclerView, scrollToElement)) {
                return targetView;
            } else if (scrollToElement) {
                scrollRecyclerToPosition(recyclerView, index);
            }
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, "Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Posts the work to the main looper, so it runs after the current lookup has returned its null
     * result.
     */
    private static void scrollRecyclerToPosition(@NonNull final RecyclerView recyclerView, final int index) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // The app bar is collapsed first only when the recycler is a direct child
                        // of a CoordinatorLayout and its layout params carry a behavior. This lets
                        // the smooth scroll reach rows that the expanded bar would cover.
                        if (recyclerView.getLayoutParams() instanceof CoordinatorLayout.LayoutParams && ((CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams()).getBehavior() != null && recyclerView.getParent() instanceof CoordinatorLayout) {
                            // Collapse the app bar of the enclosing CoordinatorLayout before scrolling
                            final Object appBar = findAppBarLayout((ViewGroup) recyclerView.getParent());
                            if (appBar instanceof AppBarLayout) {
                                collapseAppBar(appBar);
                            }
                        }
                    } catch (Exception ignored) {
                        Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, "failed to startNestedScroll " + ignored.getMessage());
                    }

                    recyclerView.smoothScrollToPosition(index);
                } catch (Throwable e) {
                    Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the row at the given position, the selected view when that position is selected, or
     * null. On null with scrollToElement, a scroll is posted so that a later lookup can find the
     * row.
     */
    @Nullable
    private static View findInAdapterView(@NonNull final AdapterView adapter, final int index, boolean scrollToElement) {
        // Check in list rows if relevant
        View itemInAdapter = null;
        try {
            itemInAdapter = DisplayUtils.getAdapterChildAt(index, adapter);
            if (itemInAdapter == null) {
                if (adapter.getSelectedItemPosition() == index) {
                    itemInAdapter = adapter.getSelectedView();
                } else {
                    if (scrollToElement) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // AbsListView subclasses scroll smoothly to the position. Other
                                // adapter views move there by selection instead.
                                if (adapter instanceof AbsListView) {
                                    ((AbsListView) adapter).smoothScrollToPosition(index);
                                } else {
                                    adapter.setSelection(index);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
        }
        return itemInAdapter;
    }

    /**
     * A null class name matches any view. Otherwise the comparison is exact and case sensitive,
     * while the id path compares class names ignoring case.
     */
    private static boolean matchesClassName(View v, @Nullable String className) {
        String viewClassName = DisplayUtils.getClassName(v.getClass());
        return className == null || (viewClassName != null && viewClassName.equals(className));
    }

    @NonNull
    private static List<WeakReference<View>> findAllByClassName(@NonNull WeakReference<View> rootRef, @Nullable String descType) {
        List<WeakReference<View>> result = new ArrayList<>();
        if (rootRef.get() == null) { return result; }
        try {
            if (matchesClassName(rootRef.get(), descType)) {
                result.add(rootRef);
            }

            ViewGroup viewGroup = (ViewGroup) rootRef.get();

            int childCount = viewGroup.getChildCount();
            // The loop also stops if the root reference is cleared during the walk, keeping
            // whatever was collected so far.
            for (int i = 0; i < childCount && rootRef.get() != null; i++) {

                View childView = ((ViewGroup) rootRef.get()).getChildAt(i);
                if (childView instanceof ViewGroup) {
                    result.addAll(findAllByClassName(new WeakReference<>(childView), descType));
                } else {
                    if (matchesClassName(childView, descType)){
                        result.add(new WeakReference<>(childView));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
        }

        return result;
    }

    @NonNull
    private static List<WeakReference<View>> findAllById(@NonNull WeakReference<View> rootRef, int id) {
        List<WeakReference<View>> result = new ArrayList<>();
        if (rootRef.get() == null) {
            return result;
        }
        try {
            if (rootRef.get().getId() == id) {
                result.add(rootRef);
            }
            ViewGroup viewGroup = (ViewGroup) rootRef.get();
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount && rootRef.get() != null; i++) {

                View childView = ((ViewGroup) rootRef.get()).getChildAt(i);
                if (childView instanceof ViewGroup) {
                    result.addAll(findAllById(new WeakReference<>(childView), id));
                } else {
                    if (childView.getId() == id) {
                        result.add(new WeakReference<>(childView));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
        }

        return result;
    }

    @Nullable
    private static View findByAccessibilityId(@NonNull WeakReference<View> rootRef, @Nullable String accessibilityId) {
        if (rootRef.get() == null || !(rootRef.get() instanceof ViewGroup)) { return null; }

        ViewGroup viewGroup = (ViewGroup) rootRef.get();
        int childCount = viewGroup.getChildCount();
        View result = null;
        try {
            if (!TextUtils.isEmpty(accessibilityId)) {
                // The loop ends as soon as a nested search returns a view, which then becomes the
                // result.
                for (int i = 0; i < childCount && result == null && rootRef.get() != null; i++) {
                    if (rootRef.get() instanceof ViewGroup) {
                        ViewGroup viewGroup1 = (ViewGroup) rootRef.get();
                        View childView = viewGroup1.getChildAt(i);
                        CharSequence desc = childView.getContentDescription();
                        String descStr = desc != null ? desc.toString() : null;
                        if (accessibilityId.equals(descStr)) {
                            return childView;
                        }
                        if (childView instanceof ViewGroup) {
                            result = findByAccessibilityId(new WeakReference<>(childView), accessibilityId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, "Failed to find element by accessibility Id " + e.getMessage());
        }
        return result;
    }

    /**
     * Uses Matcher.matches, so the pattern must cover the whole text: "Buy.*" matches "Buy now",
     * but "now" does not. Null text and an invalid pattern both give false, and the latter is
     * logged.
     */
    private static boolean matchesRegex(@NonNull String regex, @Nullable String text) {
        if (text != null) {
            try {
                return Pattern.compile(regex).matcher(text).matches();
            } catch (Exception e) {
                Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Takes the views that DisplayUtils and ViewFinder2 report under v's global visible rect and
     * treats the last as topmost. v passes when that view has v's id or DisplayUtils.isDescendant
     * accepts the pair. A root that is not a ViewGroup throws at the cast, and any failure gives
     * false.
     */
    private static boolean isTopViewIn(@NonNull WeakReference<View> v, WeakReference<View> rootView) {
        try {
            Rect globalRect = new Rect();
            if (v.get() == null) { return false; }
            v.get().getGlobalVisibleRect(globalRect);

            List<WeakReference<View>> filtered = ViewFinder2.filterViewsByRect(new WeakReference<>((ViewGroup) rootView.get()), globalRect);
            if (filtered.size() > 0) {
                View topView = filtered.get(filtered.size() - 1).get(); //The last one is the topView
                if (topView != null) {
                    return (topView.getId() == v.get().getId() || DisplayUtils.isDescendant(v, new WeakReference<>(topView)));
                }
            }
        } catch (Exception ex) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, ex.getMessage());
        }

        return false;
    }

    /**
     * Walks every ancestor of the target up to the top. ScrollView and HorizontalScrollView
     * ancestors center the target. NestedScrollView ancestors, from either the support or androidx
     * library, collapse a related app bar and center it. CoordinatorLayout ancestors collapse
     * their app bar. All actual scrolling is posted to the main looper.
     */
    private static void scrollParentsToView(@NonNull View target) {
        try {
            ViewParent currParent = target.getParent();
            Class coordinatorLayoutClass = null;

            try {
                // The class is looked up by name so that it resolves under either the support or
                // the androidx library, whichever is present. It stays null when neither is.
                coordinatorLayoutClass = Class.forName("android.support.design.widget.CoordinatorLayout");
            } catch (Throwable throwable) {}

            if (coordinatorLayoutClass == null) {
                try {
                    coordinatorLayoutClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
                } catch (Throwable throwable) {}
            }

            while (currParent != null) {
                if (currParent instanceof ScrollView || currParent instanceof HorizontalScrollView) {
                    scrollGroupToView((ViewGroup) currParent, target);
                }

                if (currParent instanceof NestedScrollView || currParent.getClass().getCanonicalName().equals("androidx.core.widget.NestedScrollView")) {
                    scrollNestedParents((View)currParent, target);
                }

                if (coordinatorLayoutClass != null && coordinatorLayoutClass.isInstance(currParent) ) {
                    final Object appBar = findAppBarLayout((ViewGroup) currParent);
                    if (appBar instanceof AppBarLayout) {
                        collapseAppBar(appBar);
                    }
                }
                currParent = currParent.getParent();
            }
        } catch (Throwable t) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, t.getMessage());
        }
    }

    /**
     * Finds the nearest CoordinatorLayout above the nested scroll view and collapses that layout's
     * AppBarLayout child, then centers the target. If no CoordinatorLayout class can be loaded, it
     * returns before scrolling.
     */
    private static void scrollNestedParents(@NonNull View p, @NonNull View target) {
        try {
            // Check if in AppBarLayout
            Class coordinatorLayoutClass = null;
            try {
                coordinatorLayoutClass = Class.forName("android.support.design.widget.CoordinatorLayout");
            } catch (Throwable throwable) {}

            if (coordinatorLayoutClass == null) {
                try {
                    coordinatorLayoutClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");
                } catch (Throwable throwable) {}
            }

            if (coordinatorLayoutClass == null) {
                return;
            }

            ViewParent coordinatorParent = null;
            ViewParent currParent = p.getParent();
            while (currParent != null) {
                if (coordinatorLayoutClass.isInstance(currParent)) {
                    coordinatorParent = currParent;
                    break;
                }
                currParent = currParent.getParent();
            }

            Object appBarLayout = coordinatorParent != null ? findAppBarLayout((ViewGroup)coordinatorParent) : null;
            if (appBarLayout != null) {
                collapseAppBarReflectively(p, appBarLayout, coordinatorParent);
            }

            scrollGroupToView((ViewGroup)p, target);
        } catch (Throwable t) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, t.getMessage());
        }
    }

    /**
     * Looks only at the coordinator's direct children and returns the first AppBarLayout, from the
     * support library or the material library. It returns null when none is found or neither class
     * loads.
     */
    @Nullable
    private static Object findAppBarLayout(@Nullable ViewGroup coordinator) {
        Object appBarLayout = null;
        try {
            Class appBarLayoutClass = null;
            try {
                appBarLayoutClass = Class.forName("android.support.design.widget.AppBarLayout");
            } catch (Throwable throwable) {}

            if (appBarLayoutClass == null) {
                try {
                    appBarLayoutClass = Class.forName("com.google.android.material.appbar.AppBarLayout");
                } catch (Throwable throwable) {
                }
            }

            if (appBarLayoutClass != null && coordinator != null) {
                for (int i = 0; i < coordinator.getChildCount(); i++) {
                    View currChild = coordinator.getChildAt(i);
                    if (appBarLayoutClass.isInstance(currChild)) {
                        appBarLayout = currChild;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, t.getMessage());
        }

        return appBarLayout;
    }

    /**
     * Drives the app bar's behavior as if a nested pre-scroll of 1000 pixels in dy had come from
     * targetView. A positive dy moves an AppBarLayout behavior toward collapsed. The methods are
     * found by reflection, with the coordinator's runtime class as the first parameter type, and
     * the call is posted to the main looper.
     */
    private static void collapseAppBarReflectively(@NonNull final View targetView, @Nullable final Object appBarLayout, @Nullable final Object coordinator) {
        try {
            Class appBarLayoutClass = null;
            try {
                appBarLayoutClass = Class.forName("android.support.design.widget.AppBarLayout");
            } catch (Throwable throwable) {
            }

            if (appBarLayoutClass == null) {
                try {
                    appBarLayoutClass = Class.forName("com.google.android.material.appbar.AppBarLayout");
                } catch (Throwable throwable) {
                }
            }

            if (appBarLayoutClass == null) {
                return;
            }

            if (appBarLayout != null && coordinator != null && appBarLayoutClass.isInstance(appBarLayout)) {
                Method lpMethod = appBarLayout.getClass().getMethod("getLayoutParams");
                lpMethod.setAccessible(true);
                Object lp = lpMethod.invoke(appBarLayout);
                if (lp != null) {
                    Method behaviorMethod = lp.getClass().getMethod("getBehavior");
                    behaviorMethod.setAccessible(true);
                    final Object behavior = behaviorMethod.invoke(lp);
                    if (behavior != null) {
                        final Method preScrollMethod = behavior.getClass().getMethod("onNestedPreScroll", coordinator.getClass(), View.class, View.class, int.class, int.class, int[].class);
                        preScrollMethod.setAccessible(true);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    preScrollMethod.invoke(behavior, coordinator, appBarLayout, targetView, 0, 1000, new int[]{0, 0});
                                } catch (Throwable t) {
                                    Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "handleAppBarLayoutCollapseUsingReflection Exception: " + t);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Logger.logDebugWithCategory(Logger.LogTag.FIND_ELEMENT, "handleAppBarLayoutCollapseUsingReflection Exception: " + e);
        }

        // Try anyway
        if (appBarLayout != null) {
            collapseAppBar(appBarLayout);
        }
    }

    /**
     * Posts an animated collapse. Objects that are not a support-library AppBarLayout are ignored.
     */
    private static void collapseAppBar(@NonNull final Object appBarLayout) {
        if (appBarLayout instanceof AppBarLayout) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((AppBarLayout)appBarLayout).setExpanded(false, true);
                    }  catch (Exception e) {
                        Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Vertical containers scroll only on y, and HorizontalScrollView only on x. The offset is
     * computed inside the posted runnable, so it uses the layout current when the runnable runs.
     */
    private static void scrollGroupToView(final ViewGroup group, @NonNull final View view) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Point offset = computeScrollOffset(group, view);
                    if (group instanceof ScrollView) {
                        group.scrollTo(0, offset.y);
                    } else if (group instanceof NestedScrollView || group.getClass().getCanonicalName().equals("androidx.core.widget.NestedScrollView")) {
                        group.scrollTo(0, offset.y);
                    } else if (group instanceof HorizontalScrollView) {
                        group.scrollTo(offset.x, 0);
                    }
                } catch (Exception e) {
                    Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
                }
            }
        });
    }

    /**
     * Sums the view's offset through each parent up to group, then subtracts half the free space
     * so that the view ends up centered. A view at top 1200 that is 200 tall, in a 1000px group,
     * gives y = 1200 - 400 = 800, which shows 800 to 1800 with the view centered at 1300. If an
     * exception is thrown, the partly summed point is returned.
     */
    @NonNull
    private static Point computeScrollOffset(ViewGroup group, @NonNull View view){
        Point result = new Point(view.getLeft(), view.getTop());
        try {
            ViewGroup currParent = (ViewGroup)view.getParent();
            while (!currParent.equals(group)) {
                result.x += currParent.getLeft();
                result.y += currParent.getTop();
                currParent = (ViewGroup) currParent.getParent();
            }

            result.x -= (group.getWidth() - view.getWidth()) / 2;
            result.y -= (group.getHeight() - view.getHeight()) / 2;

        } catch (Exception e) {
            Logger.logErrorWithCategory(Logger.LogTag.FIND_ELEMENT, e.getMessage());
        }

        return  result;
    }

    /**
     * Computes the edit distance between the two strings, keeping only two rows, so memory grows
     * with the length of lhs. Time grows with the product of the two lengths. For example,
     * "kitten" and "sitting" give 3.
     */
    private static int levenshteinDistance(@NonNull CharSequence lhs, @NonNull CharSequence rhs) {
        int len0 = lhs.length() + 1;
        int len1 = rhs.length() + 1;

        // the array of distances
        int[] cost = new int[len0];
        int[] newcost = new int[len0];

        // initial cost of skipping prefix in String s0
        for (int i = 0; i < len0; i++) cost[i] = i;

        // dynamically computing the array of distances

        // transformation cost for each letter in s1
        for (int j = 1; j < len1; j++) {
            // initial cost of skipping prefix in String s1
            newcost[0] = j;

            // transformation cost for each letter in s0
            for(int i = 1; i < len0; i++) {
                // matching current letters in both strings
                int match = (lhs.charAt(i - 1) == rhs.charAt(j - 1)) ? 0 : 1;

                // computing cost for each transformation
                int cost_replace = cost[i - 1] + match;
                int cost_insert  = cost[i] + 1;
                int cost_delete  = newcost[i - 1] + 1;

                // keep minimum cost
                newcost[i] = Math.min(Math.min(cost_insert, cost_delete), cost_replace);
            }

            // swap cost/newcost arrays
            int[] swap = cost; cost = newcost; newcost = swap;
        }

        // the distance is the cost for transforming all letters in both strings
        return cost[len0 - 1];
    }
}
