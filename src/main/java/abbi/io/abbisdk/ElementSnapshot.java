/*
 * Copies a fixed set of values out of a PromotionSteps group when constructed: its name, start
 * mode, duration, current step, current step id, step count, step list, edited-step count and
 * campaign type. It also stores three flags passed in by the caller. Every field except level is
 * assigned once in the constructor and afterwards only read through getters. level starts at 0 and
 * is the one value that can change later, through setLevel.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public class ElementSnapshot {

    @Nullable
    private String name;
    private StepInfo.StartMode promotionData;
    private long promotionStart;
    @Nullable
    private PromotionStep target;
    @Nullable
    private List<PromotionStep> children;
    private int minLevel;
    private int maxLevel;
    private boolean preview;
    private boolean allowEdit;
    private boolean autoCapture;
    private int depth;
    private int level = 0;

    @Nullable
    private CampaignEnums.CampaignType cls;

    /**
     * The group is marked non-null, and getPromotionEventsData() is dereferenced twice, so that
     * result must also be non-null or construction throws.
     */
    public ElementSnapshot(@NonNull PromotionSteps currentPromotionGroup, boolean autoCapture, boolean allowEdit, boolean isPreview) {
        this.name = currentPromotionGroup.getName();
        this.promotionData = currentPromotionGroup.getPromotionEventsData().getStartMode();
        this.promotionStart = currentPromotionGroup.getPromotionEventsData().getDurationMs();
        this.target = currentPromotionGroup.getCurrentStep();
        // minLevel holds the current step id and maxLevel the total step count, so together they
        // place the current step within the group.
        this.minLevel = currentPromotionGroup.getCurrentStepId();
        this.maxLevel = currentPromotionGroup.getStepCount();
        this.children = currentPromotionGroup.getSteps();
        // depth is the group's count of edited steps, not a nesting depth.
        this.depth = currentPromotionGroup.countEditedSteps();
        this.autoCapture = autoCapture;
        this.allowEdit = allowEdit;
        this.preview = isPreview;
        this.cls = currentPromotionGroup.getCls();
    }

    @Nullable
    public CampaignEnums.CampaignType getCls() {
        return cls;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public StepInfo.StartMode getPromotionData() {
        return promotionData;
    }

    public long getPromotionStart() {
        return promotionStart;
    }

    @Nullable
    public PromotionStep getTarget() {
        return target;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Nullable
    public List<PromotionStep> getChildren() {
        return children;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isAutoCapture() {
        return autoCapture;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public boolean isPreview() {
        return preview;
    }

    /**
     * Only level is mutable, so code holding a snapshot can update it without the source group.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
