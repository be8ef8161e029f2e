package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.View;

/**
 * Creates slide/fade show and hide animations for views.
 * Directions: 0 and 2 are horizontal, 1 and 3 vertical, 4 picks one automatically.
 */
public class ViewSlideAnimator {

    /**
     * Creates an animator based on animation config and whether showing or hiding
     * Takes into account the direction of side tabs and runs its own mapping
     *
     * @param view the view to show/hide
     * @param animationConfig the animation configuration
     * @param isShowing true for show animation, false for hide animation
     * @return the animator, or null if no animation needed
     */
    @Nullable
    public static ObjectAnimator createSlideAnimator(@Nullable View view, @Nullable AnimationConfig animationConfig, boolean isShowing) {
        // Returns null for no view, for type -1 and for unknown types; callers must treat null as
        // "show or hide without animation".
        if(null == view) {
            // Can't animate on a null view
            return null;
        }
        if (null == animationConfig) {
            // A missing config falls back to the AnimationConfig defaults.
            animationConfig = new AnimationConfig();
        }

        int transitionType = animationConfig.getType();
        switch (transitionType) {
            case -1: {
                return null;
            }
            case 0: {
                return isShowing ? createFadeInAnimator(view) : createFadeOutAnimator(view);
            }
            case 1: {
                // Side tabs slide 100 px with a fade; other views slide the full screen width or
                // height.
                if (view instanceof SideTab.TabView) {
                    // side tabs slide a short distance while fading
                    return isShowing ? createSlideInWithFade(view, getDirectionIndex(view, animationConfig.getDirection())) : createSlideOutWithFade(view, getDirectionIndex(view, animationConfig.getDirection()));
                } else {
                    return isShowing ? createSlideInFromEdge(view, resolveDirectionForScreen(view, animationConfig.getDirection())) : createSlideOutToEdge(view, resolveDirectionForScreen(view, animationConfig.getDirection()));
                }
            }
            default:
                return null;
        }
    }

    /**
     * When the default direction (4) is requested, maps the side tab's own direction to a direction index
     *
     * @param view           side tab to animate
     * @param directionIndex requested direction
     */
    private static int getDirectionIndex(@NonNull View view, int directionIndex) {
        int result = directionIndex;
        // check if the side tab direction should be by default
        if (directionIndex == 4) {
            // get direction from the side tab
            SideTab.Direction sideTabDirection = ((SideTab.TabView) view).getDirection();
            if (sideTabDirection != null) {
                switch (sideTabDirection) {
                    // The direction is opposite to the tab's edge, e.g. a LEFT tab gets 2 and
                    // enters moving left from the right.
                    case LEFT: {
                        result = 2;
                        break;
                    }
                    case RIGHT: {
                        result = 0;
                        break;
                    }
                    case TOP: {
                        result = 3;
                        break;
                    }
                    case BOTTOM: {
                        result = 1;
                        break;
                    }
                    default:
                        result = 0;
                }
            }
        }
        return result;
    }

    /**
     * Resolve the default direction (4) to a concrete direction based on view position.
     * - View taking relatively more of the width than of the height → slide vertically, depending on its half of the screen
     * - Otherwise → slide horizontally
     *
     * @param view the view being animated
     * @param animationDirection the direction from AnimationConfig
     * @return resolved direction
     */
    private static int resolveDirectionForScreen(@NonNull View view, int animationDirection) {
        if (animationDirection != 4) {
            return animationDirection;
        }

        Point displaySize = DisplayUtils.getScreenSize();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        // Before layout the size is 0, so the horizontal default 0 is used.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return 0;
        }

        // Compares free space: on a 1080x1920 screen a 1000x200 view leaves 80 vs 1720 and slides
        // vertically.
        if (displaySize.x - viewWidth < displaySize.y - viewHeight) {
            // Views in the lower half of the screen use 3 and enter from below; the upper half
            // uses 1, from above.
            return view.getY() > displaySize.y / 2 ? 3 : 1;
        }

        return 0;
    }

    //region Side Tabs Animations

    @NonNull
    private static ObjectAnimator createSlideInWithFade(View view, int direction) {
        return buildSlideIn(view, direction, 250, 100f, true);
    }

    @NonNull
    private static ObjectAnimator createSlideOutWithFade(View view, int direction) {
        return buildSlideOut(view, direction, 200, 100f, true);
    }

    //endregion

    //region Non side tab on screen elements Animations

    /**
     * Create fade in animation, slower for side tabs
     *
     * @param view the view to fade into
     * @return the animator to run
     */
    @NonNull
    private static ObjectAnimator createFadeInAnimator(View view) {
        // create the animator object to fade in the view
        PropertyValuesHolder fadeInHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);
        ObjectAnimator fadeInAnimator = ObjectAnimator.ofPropertyValuesHolder(view, fadeInHolder);
        // use a much faster animation for non side tabs
        fadeInAnimator.setDuration((view instanceof SideTab.TabView) ? 700 : 200);
        fadeInAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        return fadeInAnimator;
    }

    /**
     * Create a fade out animator
     */
    @NonNull
    private static ObjectAnimator createFadeOutAnimator(View view) {
        PropertyValuesHolder fadeOutHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f);
        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofPropertyValuesHolder(view, fadeOutHolder);
        fadeOutAnimator.setDuration(100);
        fadeOutAnimator.setInterpolator(new FastOutLinearInInterpolator());
        return fadeOutAnimator;
    }

    /**
     * Slides from screen edge to view position
     */
    @NonNull
    private static ObjectAnimator createSlideInFromEdge(View view, int direction) {
        Point displaySize = DisplayUtils.getScreenSize();
        float distance = isHorizontalDirection(direction) ? displaySize.x : displaySize.y;
        return buildSlideIn(view, direction, 300, distance, false);
    }

    /**
     * Slides from view position to screen edge
     */
    @NonNull
    private static ObjectAnimator createSlideOutToEdge(View view, int direction) {
        Point displaySize = DisplayUtils.getScreenSize();
        float distance = isHorizontalDirection(direction) ? displaySize.x : displaySize.y;
        return buildSlideOut(view, direction, 250, distance, false);
    }

    /**
     * Returns true for directions that move horizontally (0 and 2),
     * false for vertically (1 and 3)
     */
    private static boolean isHorizontalDirection(int direction) {
        return direction == 0 || direction == 2;
    }

    /**
     * Builds a slide-in animator for any direction with configurable distance
     *
     * @param view the view to animate
     * @param direction one of 0-3
     * @param duration animation duration in ms
     * @param distance travel distance in pixels
     * @param fadeIn whether to also fade from alpha 0 to 1
     */
    private static ObjectAnimator buildSlideIn(View view, int direction, long duration, float distance, boolean fadeIn) {
        PropertyValuesHolder slideHolder;
        switch (direction) {
            case 0:
                // 0 starts left of its place and moves right; 2 starts right and moves left; 1
                // from above, 3 from below.
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -distance, 0f);
                break;
            case 1:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -distance, 0f);
                break;
            case 2:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, distance, 0f);
                break;
            case 3:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, distance, 0f);
                break;
            default:
                // Unknown directions act like 2.
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, distance, 0f);
                break;
        }

        ObjectAnimator animator;
        if (fadeIn) {
            PropertyValuesHolder fadeHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideHolder, fadeHolder);
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideHolder);
        }
        animator.setDuration(duration);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        return animator;
    }

    /**
     * Builds a slide-out animator for any direction with configurable distance
     *
     * @param view the view to animate
     * @param direction one of 0-3
     * @param duration animation duration in ms
     * @param distance travel distance in pixels
     * @param fadeOut whether to also fade from alpha 1 to 0
     */
    private static ObjectAnimator buildSlideOut(View view, int direction, long duration, float distance, boolean fadeOut) {
        PropertyValuesHolder slideHolder;
        switch (direction) {
            case 0:
                // Slide-out moves toward the same edge the matching slide-in came from.
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -distance);
                break;
            case 1:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -distance);
                break;
            case 2:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, distance);
                break;
            case 3:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, distance);
                break;
            default:
                slideHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, distance);
                break;
        }

        ObjectAnimator animator;
        if (fadeOut) {
            PropertyValuesHolder fadeHolder = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f);
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideHolder, fadeHolder);
        } else {
            animator = ObjectAnimator.ofPropertyValuesHolder(view, slideHolder);
        }
        animator.setDuration(duration);
        animator.setInterpolator(new FastOutLinearInInterpolator());
        return animator;
    }

    /**
     * Returns true if the animation config is a slide in a vertical direction (1 or 3)
     */
    public static boolean isSlideMode(@NonNull AnimationConfig config) {
        // Only a slide with an explicit vertical direction counts; default 4 does not, even if it
        // resolves to vertical.
        return config.getType() == 1 &&
               (config.getDirection() == 1 || config.getDirection() == 3);
    }
}
