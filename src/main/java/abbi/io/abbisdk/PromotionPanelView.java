/*
 * Shows a promotion's steps as a scrollable grid inside the body of the sliding panel and reports
 * step taps to a PromotionPanelListener. The constructor sets the header subtitle and hands the
 * promotion to bindPromotion. That method builds the FlowGrid model and FlowGridAdapter, then
 * calls createGrid to put a RecyclerView into bodyLayout; for editable promotions in layout type 0
 * the RecyclerView is wrapped in a SwipeRefreshLayout. Taps reach onStepClicked, which uses
 * selectedItem to tell a first tap (show info) from a repeat tap (hide and notify). Every rebuild
 * starts with clearContent, so any other content in bodyLayout must be added after the grid.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.powermode.ui.sideViews.graph.WMFixedGridLayoutManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * Slide panel that displays the steps of a promotion in a grid.
 */
public abstract class PromotionPanelView extends SlidePanelView implements StepView.StepListener {

    /**
     * Receives onItemSelected and onItemConfirmed from onStepClicked; the same object is also the
     * panel's dismiss listener.
     */
    private PromotionPanelListener listener;
    /**
     * When true, a repeat tap on a checked item with a valid code confirms it and hides without
     * the dismiss callback; it is also handed to the adapter.
     */
    private boolean dismissOnAction;

    /**
     * Grid model; null until bindPromotion succeeds, and every method that uses it checks for that
     * first.
     */
    @Nullable
    private FlowGrid gridData;
    @Nullable
    private FlowGridAdapter gridAdapter;
    @Nullable
    private RecyclerView recyclerView;
    /**
     * Time of the last ACTION_DOWN; used with touchDownPoint by the grid's touch listener to
     * recognise a quick tap.
     */
    private long lastTouchTime;
    @Nullable
    private Point touchDownPoint;
    /**
     * Item from the previous tap; a second tap on the same item acts on it instead of only showing
     * its info. Cleared by show().
     */
    @Nullable
    private CampaignItem selectedItem;
    @Nullable
    private SwipeRefreshLayout refreshLayout;
    /**
     * Pixels scrolled plus a starting bias, compared against a threshold to toggle the header
     * divider; reset each time the grid is built.
     */
    private int scrollOffset;
    /**
     * Promotion whose steps are shown; createGrid builds nothing while it is null.
     */
    private WMPromotionObject promotion;

    public interface PromotionPanelListener extends DismissListener {
        /**
         * Sent for a repeat tap that does not confirm; the panel starts an animated hide first.
         */
        void onItemSelected(Integer iconKey);

        /**
         * Sent when a repeat tap confirms a checked item with a valid code while dismissOnAction
         * is set.
         */
        void onItemConfirmed(Integer iconKey);
    }

    public PromotionPanelView(@NonNull Context context, @NonNull WMPromotionObject promotion, PromotionPanelListener panelListener, boolean dismissAfterSelect) {
        super(context, panelListener);
        this.listener = panelListener;
        this.dismissOnAction = dismissAfterSelect;
        // The base constructor catches its own errors, so the header views may not exist.
        if (subtitleView != null) {
            subtitleView.setText(promotion.getName());
        }
        clearImages();
        bindPromotion(context, promotion);
    }

    /**
     * Called from onStepClicked with the item's count and title, or with -1 and null when no
     * expanded item was tapped.
     */
    protected abstract void showItemInfo(int stepNumber, @Nullable String caption);

    /**
     * Centres the grid by padding both sides of the RecyclerView. Each column counts as 152 dp;
     * when the total is narrower than 86% of the screen width the leftover is split between the
     * sides, otherwise a fixed 15 dp is used. Example: 3 columns at density 2 give 912 px, a 1080
     * px screen gives 928.8 px, so each side gets (928 - 912) / 2 = 8 px.
     */
    private void updatePadding() {
        if (recyclerView != null && gridData != null) {
            Point size = DisplayUtils.getScreenSize();
            // Calculate the flow grid width.
            int gridWidth = DisplayUtils.dpToPx(152 * gridData.getColumnCount());
            float maxWidth = size.x * 0.86f;
            int horizontalPadding;
            if (gridWidth < maxWidth) {
                horizontalPadding = ((int) maxWidth - gridWidth) / 2;
            } else {
                horizontalPadding = DisplayUtils.dpToPx(15);
            }
            recyclerView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        }
    }

    @Override
    public void updateLayoutForOrientation() {
        super.updateLayoutForOrientation();
        // Rebuilding empties bodyLayout, so a connected header added earlier is removed as well.
        createGrid(getContext());
    }

    /**
     * Create the scrolling grid of steps.
     *
     * @param context View context.
     */
    private void createGrid(@NonNull final Context context) {
        try {
            // Removes the previous grid and wrapper so repeated calls, such as on rotation, never
            // stack grids.
            clearContent();
            if (promotion == null) {
                return;
            }
            WMFixedGridLayoutManager gridLayoutManager = new WMFixedGridLayoutManager();
            if (gridData != null) {
                gridLayoutManager.setColumnCount(gridData.getColumnCount());
            }
            recyclerView = new RecyclerView(context);
            // The same adapter and model from bindPromotion are reused across rebuilds, so only
            // the views are new.
            recyclerView.setAdapter(gridAdapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
            recyclerView.setLayoutManager(gridLayoutManager);
            // setConnectedPromotion later casts decoration index 0 to StepDecoration, so this must
            // stay the first decoration added.
            recyclerView.addItemDecoration(new StepDecoration(promotion != null ? promotion.getCampaignRevisionId() : ""));
            // Disable overscrolling.
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // Layout type 0 starts at 40 dp, so the 80 dp divider threshold in the scroll listener
            // is passed after just over 40 dp of scrolling; other types start at 0 with a
            // threshold of 0, so any downward scroll shows it.
            scrollOffset = DisplayUtils.dpToPx(getLayoutType() == 0 ? 40 : 0);
            RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            gridParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            gridParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            View contentView = recyclerView;
            // Only layout type 0 wraps an editable promotion in the pull-to-refresh container;
            // read-only promotions and other layout types add the RecyclerView directly.
            if (getLayoutType() == 0) {
                if (!promotion.getPromotionEventsData().isReadOnly()) {
                    refreshLayout = new SwipeRefreshLayout(context);
                    refreshLayout.addView(recyclerView, gridParams);
                    // Reads the refresh layout's private spinner field by reflection and makes it
                    // fully transparent; if the field cannot be read the error is logged and the
                    // spinner stays visible.
                    try {
                        // Get rid of the spinner.
                        Field circleViewField = refreshLayout.getClass().getDeclaredField("mCircleView");
                        circleViewField.setAccessible(true);
                        ImageView circleView = (ImageView) circleViewField.get(refreshLayout);
                        circleView.setAlpha(0f);
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                    // A pull never reloads anything; it only runs cancelRefresh.
                    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            cancelRefresh();
                        }
                    });
                    contentView = refreshLayout;
                }
                // Fresh params for the outer view, since the first set now belongs to the
                // RecyclerView inside the refresh layout. The negative top margins pull the grid
                // up under the header: 70 dp here, 108 dp for other layout types.
                gridParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                gridParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                gridParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                gridParams.topMargin = -DisplayUtils.dpToPx(70);
            } else {
                gridParams.topMargin = -DisplayUtils.dpToPx(108);
            }
            if (bodyLayout != null) {
                bodyLayout.addView(contentView, gridParams);
            }
            // Needs the new RecyclerView, so it runs after the view is built.
            updatePadding();

            // A quick tap with little movement is handled as a click on the grid.
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, @NonNull MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastTouchTime = System.currentTimeMillis();
                        touchDownPoint = new Point((int) event.getX(), (int) event.getY());
                    } else if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - lastTouchTime < 500 && touchDownPoint != null) {
                        if (Math.abs((int) event.getX() - touchDownPoint.x) < 100 && Math.abs((int) event.getY() - touchDownPoint.y) < 100) {
                            onStepClicked(null);
                        }
                    }
                    // Not consuming the event leaves scrolling and child clicks to the
                    // RecyclerView.
                    return false;
                }
            });
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // dy is positive when scrolling down, so the offset grows as the content moves
                    // up.
                    scrollOffset += dy;
                    setDividerVisible(scrollOffset > DisplayUtils.dpToPx(getLayoutType() == 0 ? 80 : 0));
                }
            });
        } catch (Exception e) {
            // A failure part way through is logged, leaving whatever views were already added.
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Builds the grid model from the promotion's steps, marks the current step as selected and
     * creates the adapter, then builds the views. The promotion must also be a PromotionSteps; the
     * field is assigned before the cast, so a failed cast leaves the new promotion stored beside
     * the previous model and adapter, and the error is only logged.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindPromotion(@NonNull Context context, WMPromotionObject promotion) {
        try {
            this.promotion = promotion;
            PromotionSteps steps = (PromotionSteps) promotion;
            this.gridData = new FlowGrid(steps.getStepsById(), steps.getInitialStepId(), getLayoutType(), steps.getPromotionEventsData().isReadOnly());
            this.gridData.setSelectedNode(steps.getCurrentStepId());
            this.gridAdapter = new FlowGridAdapter(context, this.gridData, this, dismissOnAction);
            createGrid(context);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * If promotion is connected to another one, create extra layout to show the main promotion
     * summary.
     *
     * @param promotion Main promotion data.
     */
    private void addConnectedHeader(Context context, @NonNull WMPromotionObject promotion) {
        if (bodyLayout != null) {
            ImageView icon = new ImageView(context);
            // Needs an id so the WALKTHROUGH step line can be placed BELOW the icon.
            icon.setId(idCounter++);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(160), DisplayUtils.dpToPx(160));
            iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iconParams.topMargin = DisplayUtils.dpToPx(100);
            // Placed beneath any grid, which is transparent.
            bodyLayout.addView(icon, 0, iconParams);
            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setTextColor(Color.parseColor("#01b768"));
            title.setTextSize(14);
            title.setText(String.format("CONNECTED CAMPAIGN:\n%s", promotion.getName()));
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleParams.topMargin = DisplayUtils.dpToPx(6);
            bodyLayout.addView(title, titleParams);
            // The campaign type picks the background image; a null type or one not listed leaves
            // the icon without an image.
            CampaignEnums.CampaignType promotionType = promotion.getCls();
            if (promotionType != null) {
                switch (promotionType) {
                    case LAUNCHER:
                        loadImage(ImagePaths.connectedLauncherBg, icon);
                        break;
                    case PROMOTION:
                        loadImage(ImagePaths.connectedShoutoutBg, icon);
                        break;
                    case SWT:
                        loadImage(ImagePaths.connectedSwtBg, icon);
                        // For SWT the image is shown without the title text.
                        title.setVisibility(GONE);
                        break;
                    case SURVEY:
                    case NATIVE_SURVEY:
                        loadImage(ImagePaths.connectedSurveyBg, icon);
                        break;
                    case WALKTHROUGH:
                        loadImage(ImagePaths.connectedWtBg, icon);
                        // The promotion must also be a PromotionSteps here. The shown number is
                        // the current step id plus one, so id 0 of 5 steps reads STEP 1 of 5.
                        PromotionSteps promotionSteps = (PromotionSteps) promotion;
                        TextView stepsInfo = new TextView(context);
                        stepsInfo.setText(String.format("STEP %d of %d", promotionSteps.getCurrentStepId() + 1, promotionSteps.getStepCount()));
                        stepsInfo.setTextColor(Color.parseColor("#202225"));
                        stepsInfo.setTextSize(15);
                        stepsInfo.setGravity(Gravity.CENTER_HORIZONTAL);
                        RelativeLayout.LayoutParams stepsInfoParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(24));
                        stepsInfoParams.addRule(RelativeLayout.BELOW, icon.getId());
                        stepsInfoParams.topMargin = DisplayUtils.dpToPx(24);
                        bodyLayout.addView(stepsInfo, stepsInfoParams);
                        break;
                }
            }
        }
    }

    /**
     * Ends a pull: attaches a 200 ms animation whose every frame sets the top margin to -30 dp,
     * stops the refreshing state and disables the layout, so later pulls do nothing until
     * createGrid builds a new one.
     */
    private void cancelRefresh() {
        if (refreshLayout != null) {
            try {
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (refreshLayout != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                            params.topMargin = -DisplayUtils.dpToPx(30);
                            refreshLayout.setLayoutParams(params);
                        }
                    }
                };
                animation.setDuration(200);
                refreshLayout.setAnimation(animation);
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    @Override
    public void show() {
        // Before the base slide-in returns, the model is queried for changed cells with no
        // location (the result is unused) and the whole adapter is rebound.
        super.show();
        if (gridData != null && gridAdapter != null) {
            gridData.getChangedCells(null);
            gridAdapter.notifyDataSetChanged();
        }
        // Cleared so the first tap after showing only shows info.
        selectedItem = null;
    }

    /**
     * Handles a tap at a grid location, or null from the grid's own tap detection. A tapped item
     * that is not expanded counts as no item and shows info for step -1. A first tap on an item
     * shows its count and title. A second tap on the same item hides the panel and notifies the
     * listener: onItemConfirmed after hide(false), which skips onDismissed, when the item is
     * checked, has a valid code and dismissOnAction is set; otherwise onItemSelected after
     * hide(true). Only the cells the model reports as changed are then redrawn.
     */
    @Override
    public void onStepClicked(@Nullable Point location) {
        if (gridData != null) {
            CampaignItem item = gridData.getNodeAt(location);
            if (item != null && !item.isExpanded()) {
                item = null;
                // The location is dropped too, so getChangedCells below receives null.
                location = null;
            }
            if (item != null) {
                if (item == selectedItem) {
                    if (listener != null) {
                        if (selectedItem.isChecked() && selectedItem.isCodeValid() && dismissOnAction) {
                            hide(false);
                            listener.onItemConfirmed(selectedItem.getIcon());
                        } else {
                            hide(true);
                            listener.onItemSelected(selectedItem.getIcon());
                        }
                    }
                } else {
                    showItemInfo(item.getCount(), item.getTitle());
                }
            } else {
                showItemInfo(-1, null);
            }
            // Stored even when null, so tapping empty space resets the repeat-tap check.
            selectedItem = item;
            Set<Integer> changedCells = gridData.getChangedCells(location);
            if (gridAdapter != null) {
                for (Integer cell : changedCells) {
                    gridAdapter.notifyItemChanged(cell);
                }
            }
        }
    }

    /**
     * Select the step and scroll the grid so the user can see it.
     *
     * @param stepId Step to select; null is ignored.
     */
    public void selectItem(@Nullable final Integer stepId) {
        if (stepId == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (gridData != null && gridAdapter != null) {
                        gridData.setSelectedNode(stepId);
                        gridAdapter.notifyDataSetChanged();
                        Point freeSlot = gridData.getNodePosition(stepId);
                        scrollToPoint(freeSlot);
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * Turns a column/row cell into a row-major adapter position: with 4 columns, point (2, 3)
     * gives 3 * 4 + 2 = 14.
     */
    private void scrollToPoint(@Nullable Point point) {
        if (point != null && recyclerView != null && gridData != null) {
            recyclerView.smoothScrollToPosition(point.y * gridData.getColumnCount() + point.x);
        }
    }

    /**
     * Updates one node's state in the model and rebinds the whole grid; ignored before the model
     * exists.
     */
    public void setItemStatus(Integer itemId, int status) {
        if (gridData != null) {
            gridData.setNodeState(itemId, status);
            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Empties bodyLayout and drops the old view references, so scrollToPoint and cancelRefresh
     * skip them until createGrid runs again.
     */
    private void clearContent() {
        if (bodyLayout != null && bodyLayout.getChildCount() > 0) {
            bodyLayout.removeAllViews();
        }
        refreshLayout = null;
        recyclerView = null;
    }

    /**
     * Shows the campaign linked to this promotion; null leaves the panel unchanged. Only SWT
     * rebuilds a grid, from the connected promotion's own steps; other listed types leave just the
     * header, and a null type leaves the body empty.
     */
    public void setConnectedPromotion(@Nullable WMPromotionObject connectedPromotion) {
        if (connectedPromotion == null) {
            return;
        }
        // The current grid is removed before the connected content is added; only the SWT case
        // rebuilds a grid, and its header is added after it, since building the grid clears the
        // body.
        clearContent();
        CampaignEnums.CampaignType promotionType = connectedPromotion.getCls();
        if (promotionType != null) {
            switch (promotionType) {
                case SWT:
                    bindPromotion(getContext(), connectedPromotion);
                    addConnectedHeader(getContext(), connectedPromotion);
                    // Index 0 is the StepDecoration added in createGrid; its hint text becomes the
                    // connected campaign's name.
                    if (recyclerView != null && recyclerView.getItemDecorationCount() > 0) {
                        ((StepDecoration) recyclerView.getItemDecorationAt(0)).setHintText(connectedPromotion.getName());
                        recyclerView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    break;
                default:
                    addConnectedHeader(getContext(), connectedPromotion);
                    break;
            }
        }
    }

    private void loadImage(@NonNull String key, ImageView target) {
        ImageLoader.getInstance().loadImage(key, target);
    }

    /**
     * Passes each step image key to the image loader with no target view; the constructor runs
     * this before the grid is built.
     */
    private void clearImages() {
        ImageLoader.getInstance().loadImage(ImagePaths.splitOutlined, null);
        ImageLoader.getInstance().loadImage(ImagePaths.wtAutoStep, null);
        ImageLoader.getInstance().loadImage(ImagePaths.wtCapturePendingStep, null);
        ImageLoader.getInstance().loadImage(ImagePaths.wtPendingStep, null);
        ImageLoader.getInstance().loadImage(ImagePaths.wtPopupStep, null);
        ImageLoader.getInstance().loadImage(ImagePaths.wtRecaptureStep, null);
        ImageLoader.getInstance().loadImage(ImagePaths.wtWaitforStep, null);
        ImageLoader.getInstance().loadImage(ImagePaths.wtStep, null);
        ImageLoader.getInstance().loadImage(ImagePaths.wtWdataStep, null);
        ImageLoader.getInstance().loadImage(ImagePaths.gotoStep, null);
    }

    /**
     * The layout type of the flow grid.
     *
     * @return The layout type.
     */
    protected abstract int getLayoutType();
}
