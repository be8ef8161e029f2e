package abbi.io.abbisdk;

import android.support.annotation.Nullable;

/**
 * Container for the current step/promotion info.
 */
public class StepInfo {
    private int stepCount = 0;
    private boolean skippable = false;
    private int depth = 0;
    private StartMode startMode = StartMode.DEFAULT;
    private StepRole stepRole = StepRole.DEFAULT;

    @Nullable private String title;
    private long durationMs;
    @Nullable private String url;

    /**
     * @return  the current step count.
     */
    public int getStepCount() {
        return stepCount;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public int getDepth() {
        return depth;
    }

    public StartMode getStartMode() {
        return startMode;
    }

    /**
     * This getter also writes: once skippable is true, any role set earlier is replaced by
     * SKIPPABLE, and a later setStepRole is overwritten on the next call.
     */
    public int getStepRole() {
        // a skippable step always takes the skippable role
        if (isSkippable()) {
            stepRole = StepRole.SKIPPABLE;
        }
        return stepRole.getPriority();
    }

    /**
     * Get current step's start mode.
     * @return  start mode value, never null.
     */
    public String getStartModeName() {
        // setStartMode accepts null, so this guard keeps the result non-null by falling back to
        // DEFAULT's value.
        if (startMode == null) {
            return "auto";
        }
        return startMode.getValue();
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public long getDurationMs() {
        return durationMs;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    /**
     * Check whether the current promotion is to be auto-started
     */
    public boolean isAutoStart() {
        // DEFAULT, STATIC and TRIGGER_API are not auto-start; a null start mode also returns
        // false.
        return (startMode == StartMode.SAFE_START
                || startMode == StartMode.LINKED_PROMOTION
                || startMode == StartMode.CONNECT_TO_CAMPAIGN
                || startMode == StartMode.LAUNCHER);
    }

    /**
     * Check whether the current promotion is to be triggered by api
     */
    public boolean isTriggerApi() {
        return startMode == StartMode.TRIGGER_API;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setStartMode(StartMode startMode) {
        this.startMode = startMode;
    }

    public void setStepRole(StepRole stepRole) {
        this.stepRole = stepRole;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    /**
     * Each value string is what getStartModeName reports, e.g. CONNECT_TO_CAMPAIGN gives
     * "connected".
     */
    public enum StartMode {
        DEFAULT("auto"),
        LINKED_PROMOTION("linked"),
        TRIGGER_API("trigger_API"),
        LAUNCHER("launcher"),
        STATIC("static"),
        SAFE_START("safe_start"),
        CONNECT_TO_CAMPAIGN("connected");

        public final String value;

        StartMode(String val) {
            this.value = val;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * getStepRole returns these numbers rather than the enum, so reordering or renumbering changes
     * what callers receive.
     */
    public enum StepRole {
        DEFAULT(0),
        GROUP_STEP(1),
        SKIPPABLE(2),
        RELEVANT(3),
        SELECTED_STEP(4),
        AUTOMATE_STEP(5);

        private final int priority;

        StepRole(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * The campaign's trigger key, as ABBI.trigger names it.
     */
    @Nullable private String key;

    @Nullable
    public String getKey() {
        return key;
    }

    public void setKey(@Nullable String key) {
        this.key = key;
    }

    /**
     * The campaign that started this one (id and type name), the link sequence number, the step's
     * impression count and its shown / clicked marks; all are sent with the campaign's events.
     */
    private long triggeringCampaignId;
    @Nullable private String triggeringCampaignType;
    private int sequenceId;
    private int impressionCount;
    private boolean shown;
    private boolean clicked;

    public long getTriggeringCampaignId() {
        return triggeringCampaignId;
    }

    public void setTriggeringCampaignId(long triggeringCampaignId) {
        this.triggeringCampaignId = triggeringCampaignId;
    }

    @Nullable
    public String getTriggeringCampaignType() {
        return triggeringCampaignType;
    }

    public void setTriggeringCampaignType(@Nullable String triggeringCampaignType) {
        this.triggeringCampaignType = triggeringCampaignType;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    public int getImpressionCount() {
        return impressionCount;
    }

    public void setImpressionCount(int impressionCount) {
        this.impressionCount = impressionCount;
    }

    public boolean isLinked() {
        return startMode == StartMode.LINKED_PROMOTION;
    }

    public boolean isFirstTime() {
        return !shown;
    }

    public void markShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    /**
     * True when another campaign's step connected to this one and started it.
     */
    public boolean isConnected() {
        return startMode == StartMode.CONNECT_TO_CAMPAIGN;
    }

    /**
     * A campaign started by another one (connected or linked) follows that campaign's flow, so the
     * preview grid does not offer its steps for refresh or go-to-step.
     */
    public boolean isReadOnly() {
        return isConnected() || isLinked();
    }
}
