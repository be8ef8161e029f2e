/*
 * Static factories that build BubbleStateApplier objects, each an anonymous subclass of
 * DefaultBubbleState overriding some of its five apply methods. The base class hides every overlay
 * view, and most factories first call it and then show only their own views. Some factories skip
 * the base applyLayout, so views they leave alone keep what the previous state set. Factory
 * arguments are captured when the applier is made, but screen size, the PromotionRunner's current
 * promotion and the SdkManager's current activity are read each time an apply method runs. All
 * text-showing states share the static maxTextLength cut-off.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

public class BubbleStates {

    /**
     * Shared by textState and captureState: a label longer than this is cut to its first 50
     * characters. Being static and non-final, any change affects every applier made afterwards.
     */
    private static int maxTextLength = 50;

    @NonNull
    public static BubbleStateApplier hiddenState() {
        // The base class unchanged: every view GONE, main bubble enabled, no layout transition.
        return new DefaultBubbleState();
    }

    @NonNull
    public static BubbleStateApplier mainBubbleState() {
        // Main bubble in state 0 with MAIN_COLOR; every other view stays hidden by the base class.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                // Calling super first hides everything, so the lines after it only need to show
                // what this state uses.
                super.applyLayout(layout);
                BubbleLayout bubble = layout.getMainBubbleView();
                bubble.setVisibility(View.VISIBLE);
                bubble.setMainBubbleState(0);
                DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.MAIN_COLOR));
            }

            @Override
            public void applyWalkthrough(@NonNull ProgressTrackerView progressTracker) {
                super.applyWalkthrough(progressTracker);
                // The base call has already hidden the tracker, so resetState runs on a hidden
                // tracker.
                progressTracker.resetState();
            }
        };
    }

    @NonNull
    public static BubbleStateApplier bubbleState(boolean noFadeEnabled) {
        // Skips super.applyLayout, so the bubble's enabled flag, the layout transition and the
        // navigate view's visibility keep whatever the previous state left. The walkthrough and
        // detail views still fall back to the base hiding.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                BubbleLayout bubble = layout.getMainBubbleView();
                StatusBubbleView sub = layout.getSecondaryBubbleView();
                NavigateBubbleView navigate = layout.getNavigateBubbleView();
                bubble.setVisibility(View.VISIBLE);
                layout.getEditWtBadge().setVisibility(View.GONE);
                layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                // false gives navigate state 2 with bubble state 9; true gives navigate 3 with
                // bubble 10, the same pair mainBubbleStateHidden uses. The background is
                // INACTIVE_COLOR in both cases.
                if (!noFadeEnabled) {
                    navigate.setState(2);
                    bubble.setMainBubbleState(9);
                } else {
                    navigate.setState(3);
                    bubble.setMainBubbleState(10);
                }
                DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.INACTIVE_COLOR));
                sub.setVisibility(View.VISIBLE);
                sub.setState(2);
            }

            @Override
            public void applyCaption(@NonNull PreciseCaptureView view) {
                // The caption is hidden on a compact screen or when noFadeEnabled is set, and
                // centerHandle runs in both cases. For example, a 400dp-short-side screen with
                // noFadeEnabled false shows it.
                boolean hide = isCompactLayout() || noFadeEnabled;
                view.setVisibility(hide ? View.GONE : View.VISIBLE);
                view.centerHandle();
            }

            @Override
            public void applyLabel(@NonNull TooltipView tooltip) {
                // INVISIBLE rather than GONE keeps the tooltip's space in the layout while hiding
                // it.
                tooltip.setVisibility(noFadeEnabled ? View.INVISIBLE : View.VISIBLE);
            }
        };
    }

    @NonNull
    public static BubbleStateApplier mainBubbleStateHidden() {
        // Compared member by member, this behaves the same as bubbleState(true): navigate 3,
        // bubble 10, caption GONE with its handle centered, and the tooltip INVISIBLE.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                BubbleLayout bubble = layout.getMainBubbleView();
                StatusBubbleView sub = layout.getSecondaryBubbleView();
                NavigateBubbleView navigate = layout.getNavigateBubbleView();
                bubble.setVisibility(View.VISIBLE);
                layout.getEditWtBadge().setVisibility(View.GONE);
                layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                navigate.setState(3);
                bubble.setMainBubbleState(10);
                DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.INACTIVE_COLOR));
                sub.setVisibility(View.VISIBLE);
                sub.setState(2);
            }

            @Override
            public void applyCaption(@NonNull PreciseCaptureView view) {
                view.setVisibility(View.GONE);
                view.centerHandle();
            }

            @Override
            public void applyLabel(@NonNull TooltipView tooltip) {
                tooltip.setVisibility(View.INVISIBLE);
            }
        };
    }

    @NonNull
    public static BubbleStateApplier textState(boolean collapsed, @NonNull String text, boolean noHighlight) {
        // Skips super.applyLayout, so the layout transition and the enabled flag are set only in
        // the non-compact branch. On a compact screen they keep their previous values.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                BubbleLayout bubble = layout.getMainBubbleView();
                StatusBubbleView sub = layout.getSecondaryBubbleView();
                NavigateBubbleView navigate = layout.getNavigateBubbleView();
                navigate.setVisibility(View.VISIBLE);
                navigate.setState(2);
                bubble.setVisibility(View.VISIBLE);
                layout.getEditWtBadge().setVisibility(View.GONE);
                layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(0);
                // Compact gives bubble state 2 in ACTIVE_COLOR with the secondary bubble hidden.
                // Otherwise, collapsed gives state 6 in ACTIVE_COLOR and expanded gives state 9 in
                // INACTIVE_COLOR, with the secondary bubble shown.
                if (isCompactLayout()) {
                    bubble.setMainBubbleState(2);
                    DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.ACTIVE_COLOR));
                    sub.setVisibility(View.GONE);
                } else {
                    bubble.setMainBubbleState(collapsed ? 6 : 9);
                    DisplayUtils.setViewBackground(bubble, createColorDrawable(collapsed ? ThemeConfig.ACTIVE_COLOR : ThemeConfig.INACTIVE_COLOR));
                    // The bubble accepts input only when collapsed; the base applyLayout sets it
                    // back to enabled for later states.
                    bubble.setEnabled(collapsed);
                    sub.setVisibility(View.VISIBLE);
                    sub.setState(2);
                    // A fresh LayoutTransition animates the visibility changes among the children;
                    // the base applyLayout removes it again by setting null.
                    layout.setLayoutTransition(new LayoutTransition());
                }
            }

            @Override
            public void applyCaption(@NonNull PreciseCaptureView view) {
                if (isCompactLayout()) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    // The handle is re-centered only when expanded, so a collapsed caption keeps
                    // its handle position.
                    if (!collapsed) {
                        view.centerHandle();
                    }
                }
            }

            @Override
            public void applyLabel(@NonNull TooltipView tooltip) {
                tooltip.setVisibility(View.VISIBLE);
                tooltip.setHighlighted(!noHighlight);
                String stextText = text;
                // Example: a 72-character text becomes substring(0, 50), while a text of exactly
                // 50 is kept whole. text must be non-null because length() is called on it.
                if (text.length() > maxTextLength) {
                    stextText = text.substring(0, maxTextLength);
                }
                tooltip.setText(stextText);
            }
        };
    }

    @NonNull
    public static BubbleStateApplier captureState(boolean enabled, boolean showNavigate, @NonNull String text, int captureMode, boolean noHighlight) {
        // Also skips super.applyLayout. The full row is used when the screen is not compact or is
        // wide. For example, a device with a 340dp short side and a 700dp long side is compact,
        // but in landscape its width of 700 is at least 600, so it gets the full row. In portrait
        // its width of 340 gives the reduced branch.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                BubbleLayout bubble = layout.getMainBubbleView();
                StatusBubbleView sub = layout.getSecondaryBubbleView();
                bubble.setVisibility(View.VISIBLE);
                NavigateBubbleView navigate = layout.getNavigateBubbleView();
                navigate.setVisibility(View.VISIBLE);
                navigate.setState(2);
                if (!isCompactLayout() || isWideLayout()) {
                    // enabled gives state 3 in ACTIVE_COLOR and a clickable bubble; disabled gives
                    // state 9 in INACTIVE_COLOR and a bubble that ignores input.
                    bubble.setMainBubbleState(enabled ? 3 : 9);
                    bubble.setEnabled(enabled);
                    DisplayUtils.setViewBackground(bubble, createColorDrawable(enabled ? ThemeConfig.ACTIVE_COLOR : ThemeConfig.INACTIVE_COLOR));
                    if (showNavigate) {
                        sub.setVisibility(View.VISIBLE);
                        sub.setState(2);
                    } else {
                        sub.setVisibility(View.GONE);
                    }
                    layout.setLayoutTransition(new LayoutTransition());
                    // captureMode goes to the buttons unchanged; modes 8 and 10 also set the
                    // levels state to 4. This branch does not change the buttons layout's
                    // visibility.
                    layout.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(captureMode);
                    if (captureMode == 8 ||
                            captureMode == 10) {
                        layout.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(4);
                    }
                } else {
                    // Reduced branch: state 3 and ACTIVE_COLOR whatever enabled is, and the
                    // enabled flag is left as before.
                    bubble.setMainBubbleState(3);
                    DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.ACTIVE_COLOR));
                    sub.setVisibility(View.GONE);
                    layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
                }
            }

            @Override
            public void applyCaption(@NonNull PreciseCaptureView view) {
                // Only isCompactLayout is checked here, so on a compact but wide screen the
                // caption is hidden even though applyLayout drew the full row. Modes 8 and 10 hide
                // it and center its handle; any other mode shows it.
                if (isCompactLayout()) {
                    view.setVisibility(View.GONE);
                } else if (captureMode == 8 || captureMode == 10) {
                    view.setVisibility(View.GONE);
                    view.centerHandle();
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void applyLabel(@NonNull TooltipView tooltip) {
                // Highlighting and truncation follow the same rules as in textState.
                tooltip.setHighlighted(!noHighlight);
                tooltip.setVisibility(View.VISIBLE);
                String stextText = text;
                if (text.length() > maxTextLength) {
                    stextText = text.substring(0, maxTextLength);
                }
                tooltip.setText(stextText);
            }
        };
    }

    @NonNull
    public static BubbleStateApplier dismissedState() {
        // Main bubble in state 1 with no background set here, so it keeps its previous drawable.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                super.applyLayout(layout);
                BubbleLayout bubble = layout.getMainBubbleView();
                bubble.setVisibility(View.VISIBLE);
                bubble.setMainBubbleState(1);
            }

            // An empty override: unlike the base class, it leaves the progress tracker's
            // visibility untouched.
            @Override
            public void applyWalkthrough(ProgressTrackerView progressTracker) {
            }
        };
    }

    @NonNull
    public static BubbleStateApplier pinnedState() {
        // Bubble state 6 in MAIN_COLOR; the tracker's visibility is left as it was.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                super.applyLayout(layout);
                BubbleLayout bubble = layout.getMainBubbleView();
                bubble.setVisibility(View.VISIBLE);
                bubble.setMainBubbleState(6);
                DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.MAIN_COLOR));
            }

            @Override
            public void applyWalkthrough(ProgressTrackerView progressTracker) {
            }
        };
    }

    @NonNull
    public static BubbleStateApplier helpState() {
        // Also bubble state 6, but in colorMauve, and the base class hides the tracker.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                super.applyLayout(layout);
                BubbleLayout bubble = layout.getMainBubbleView();
                bubble.setVisibility(View.VISIBLE);
                bubble.setMainBubbleState(6);
                DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.colorMauve));
            }
        };
    }

    @NonNull
    public static BubbleStateApplier tooltipState() {
        // Bubble state 1 in DEFAULT_COLOR. The walkthrough override only calls super, so the
        // tracker is hidden as in the base class.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                super.applyLayout(layout);
                BubbleLayout bubble = layout.getMainBubbleView();
                bubble.setVisibility(View.VISIBLE);
                bubble.setMainBubbleState(1);
                DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.DEFAULT_COLOR));
            }

            @Override
            public void applyWalkthrough(@NonNull ProgressTrackerView progressTracker) {
                super.applyWalkthrough(progressTracker);
            }
        };
    }

    @NonNull
    public static BubbleStateApplier dismissState(boolean userInRecorders) {
        // Only makes the main bubble visible, skipping the base reset; every other layout child
        // keeps its state. Caption and label are still hidden by the base class.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                layout.getMainBubbleView().setVisibility(View.VISIBLE);
            }

            @Override
            public void applyWalkthrough(@NonNull ProgressTrackerView progressTracker) {
                // A user in recorders toggles the tracker between shown and hidden; anyone else
                // always hides it.
                if (userInRecorders) {
                    progressTracker.toggleHidden();
                } else {
                    progressTracker.hide();
                }
            }

            // Empty, so the detail panel keeps its previous state.
            @Override
            public void applyDetail(WalkThruEditPanel detail) {
            }
        };
    }

    @NonNull
    public static BubbleStateApplier walkthroughState(@Nullable ElementSnapshot element) {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                super.applyLayout(layout);
                BubbleLayout bubble = layout.getMainBubbleView();
                bubble.setVisibility(View.VISIBLE);
                bubble.setMainBubbleState(4);
                DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.DEFAULT_COLOR));
                // The edit bubble (secondary state 3) appears only if all of these hold: the
                // current promotion is a walkthrough, the element is non-null and allows editing,
                // and its type is not SWT.
                WMPromotionObject currentPromotion = PromotionRunner.getInstance().getCurrentPromotion();
                if (currentPromotion != null && currentPromotion.isWalkthrough()) {
                    if (element != null && element.isAllowEdit()) {
                        // Possibility to edit element
                        if (element.getCls() != CampaignEnums.CampaignType.SWT) {
                            StatusBubbleView edit = layout.getSecondaryBubbleView();
                            edit.setVisibility(View.VISIBLE);
                            edit.setState(3);
                        }
                    }
                }
            }

            @Override
            public void applyWalkthrough(@NonNull ProgressTrackerView progressTracker) {
                super.applyWalkthrough(progressTracker);
                // A null element leaves the tracker GONE from super. An SWT element makes it
                // INVISIBLE. Any other element makes it visible, resets it first if it is a
                // preview, and then binds the element.
                if (element != null) {
                    if (element.getCls() == CampaignEnums.CampaignType.SWT) {
                        progressTracker.setVisibility(View.INVISIBLE);
                    } else {
                        progressTracker.setVisibility(View.VISIBLE);
                        if (element.isPreview()) {
                            progressTracker.resetState();
                        }
                        progressTracker.bindData(element);
                    }
                }
            }

            @Override
            public void applyDetail(@NonNull WalkThruEditPanel detail) {
                super.applyDetail(detail);
                // A null element leaves the panel GONE from super. An auto-capture, non-SWT
                // element is bound and then shown; any other element stops editing.
                if (element != null) {
                    if (element.isAutoCapture() && element.getCls() != CampaignEnums.CampaignType.SWT) {
                        detail.bind(element);
                        detail.show();
                    } else {
                        detail.stopEditing();
                    }
                }
            }
        };
    }

    @NonNull
    public static BubbleStateApplier promotionBadgeState(@Nullable final ElementSnapshot element) {
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                super.applyLayout(layout);
                BubbleLayout bubble = layout.getMainBubbleView();
                bubble.setVisibility(View.VISIBLE);
                bubble.setMainBubbleState(7);
                DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.colorMauve));

                // The activity check runs on each apply, so whether the badge shows depends on the
                // screen showing at that moment.
                Activity currentActivity = SdkManager.getInstance().getCurrentActivity();
                final TextView editBadge = layout.getEditWtBadge();

                // On the promotions list screen, the badge stays hidden and the secondary edit
                // bubble is not shown at all.
                if (currentActivity instanceof WMPromotionsActivity) {
                    editBadge.setVisibility(View.GONE);
                } else {
                    WMPromotionObject currentPromotion = PromotionRunner.getInstance().getCurrentPromotion();
                    if (currentPromotion != null && currentPromotion.isWalkthrough()) {
                        CampaignEnums.CampaignType cls = currentPromotion.getCls();
                        if (cls != CampaignEnums.CampaignType.SWT) {
                            StatusBubbleView secEdit = layout.getSecondaryBubbleView();
                            secEdit.setVisibility(View.VISIBLE);
                            secEdit.setState(4);
                            // This requires that a walkthrough promotion reaching this point be a
                            // PromotionSteps, since the cast fails for any other type.
                            final int editedSteps = ((PromotionSteps) currentPromotion).countEditedSteps();
                            // The badge shows only with at least one edited step. For example, 3
                            // edits show "3", and 0 leaves it GONE from super.
                            if (editedSteps > 0) {
                                GradientDrawable gd = new GradientDrawable();
                                gd.setCornerRadius(100.0f);
                                gd.setColor(Color.WHITE);
                                editBadge.setTextColor(Color.parseColor(ThemeConfig.colorMauve));
                                // setBackground needs API 16; below it, the badge keeps its
                                // earlier background while its color and visibility still change.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    editBadge.setBackground(gd);
                                }
                                editBadge.setVisibility(View.VISIBLE);
                                // The count text is posted to the main looper, so it is set on a
                                // later UI-thread pass after this method returns; editedSteps is
                                // final so the Runnable can capture it.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        editBadge.setText(String.valueOf(editedSteps));
                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void applyWalkthrough(@NonNull ProgressTrackerView progressTracker) {
                super.applyWalkthrough(progressTracker);
                WMPromotionObject currentPromotion = PromotionRunner.getInstance().getCurrentPromotion();
                if (currentPromotion != null && currentPromotion.isWalkthrough()) {
                    CampaignEnums.CampaignType cls = currentPromotion.getCls();
                    // The tracker is shown and bound only for a non-SWT walkthrough with a
                    // non-null element. Unlike walkthroughState, there is no preview reset here.
                    if (cls != CampaignEnums.CampaignType.SWT && element != null) {
                        progressTracker.setVisibility(View.VISIBLE);
                        progressTracker.bindData(element);
                    }
                }
            }

            @Override
            public void applyDetail(@NonNull WalkThruEditPanel detail) {
                super.applyDetail(detail);
                if (element != null) {
                    // Unlike walkthroughState there is no SWT check: any auto-capture element is
                    // bound and shown, and others stop editing.
                    if (element.isAutoCapture()) {
                        detail.bind(element);
                        detail.show();
                    } else {
                        detail.stopEditing();
                    }
                }
            }
        };
    }

    @NonNull
    public static BubbleStateApplier idleState() {
        // Bubble state 5 in DEFAULT_COLOR, with everything else hidden by the base class.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                super.applyLayout(layout);
                BubbleLayout bubble = layout.getMainBubbleView();
                bubble.setVisibility(View.VISIBLE);
                bubble.setMainBubbleState(5);
                DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.DEFAULT_COLOR));
            }
        };
    }

    @NonNull
    public static BubbleStateApplier badgeState(boolean enabled, boolean warning) {
        // The two flags work independently: warning picks bubble state 1, otherwise state 8;
        // enabled shows a bold "!" badge on a rounded warning-colored background, otherwise the
        // badge stays GONE.
        return new DefaultBubbleState() {
            @Override
            public void applyLayout(@NonNull BubbleOverlayLayout layout) {
                super.applyLayout(layout);
                BubbleLayout bubble = layout.getMainBubbleView();
                bubble.setVisibility(View.VISIBLE);
                DisplayUtils.setViewBackground(bubble, createColorDrawable(ThemeConfig.DEFAULT_COLOR));
                final TextView editBadge = layout.getEditWtBadge();
                if (warning) {
                    bubble.setMainBubbleState(1);
                } else {
                    bubble.setMainBubbleState(8);
                }
                if (enabled) {
                    editBadge.setVisibility(View.VISIBLE);
                    editBadge.setTextColor(Color.parseColor(ThemeConfig.WARNING_TEXT_COLOR));
                    editBadge.setTypeface(null, Typeface.BOLD);
                    editBadge.setText("!");
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(100.0f);
                    gd.setColor(Color.parseColor(ThemeConfig.WARNING_BACKGROUND_COLOR));
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        editBadge.setBackground(gd);
                    }
                } else {
                    editBadge.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * A screen narrower than 360dp on its short side has no room for the full bubble row.
     */
    private static boolean isCompactLayout() {
        // The shorter side is used, so the result does not depend on orientation. For example, a
        // 320x640dp screen is compact either way, and a 360x640dp screen never is.
        Point size = DisplayUtils.getScreenSize();
        return DisplayUtils.pxToDp(Math.min(size.x, size.y)) < 360;
    }

    /**
     * A screen at least 600dp wide in its current orientation fits the full row even when compact.
     */
    private static boolean isWideLayout() {
        // The current width is used, so the result flips with rotation. For example, a 400x700dp
        // screen is wide only in landscape.
        return DisplayUtils.pxToDp(DisplayUtils.getScreenSize().x) >= 600;
    }

    /**
     * The private constructor is still reachable from the anonymous subclasses inside
     * BubbleStates, so appliers can be made only through these factories.
     */
    static class DefaultBubbleState implements BubbleStateApplier {

        private DefaultBubbleState() {
        }

        @Override
        public void applyLayout(@NonNull BubbleOverlayLayout layout) {
            // Hide everything by default
            layout.getMainBubbleView().setVisibility(View.GONE);
            // textState and captureState can disable the bubble, so this reset keeps any later
            // state that calls super from inheriting a disabled bubble.
            layout.getMainBubbleView().setEnabled(true);
            layout.getSecondaryBubbleView().setVisibility(View.GONE);
            layout.getNavigateBubbleView().setVisibility(View.GONE);
            layout.getEditWtBadge().setVisibility(View.GONE);
            layout.getPreciseCaptureButtonsLayout().setVisibility(View.GONE);
            // Removes any LayoutTransition installed by textState or captureState, so the
            // following visibility changes are applied without animation.
            layout.setLayoutTransition(null);
        }

        @Override
        public void applyCaption(@NonNull PreciseCaptureView view) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void applyLabel(@NonNull TooltipView tooltip) {
            tooltip.setVisibility(View.GONE);
        }

        @Override
        public void applyWalkthrough(@NonNull ProgressTrackerView progressTracker) {
            progressTracker.setVisibility(View.GONE);
        }

        @Override
        public void applyDetail(@NonNull WalkThruEditPanel detail) {
            detail.setVisibility(View.GONE);
        }

        @NonNull
        protected GradientDrawable createColorDrawable(String forcedColor) {
            GradientDrawable orbBg = new GradientDrawable();
            orbBg.setShape(GradientDrawable.OVAL);
            orbBg.setColor(Color.parseColor(forcedColor));
            return orbBg;
        }
    }
}
