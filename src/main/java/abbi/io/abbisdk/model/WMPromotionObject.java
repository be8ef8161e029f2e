/*
 * Models one campaign read from a JSON object: the constructor pulls identity, trigger, caps,
 * frequency, actions, accessibility and label fields, and toJson writes most of them back out.
 * promotionWithData picks a concrete subclass from the "cls" string, while several type checks and
 * shouldAnimate cast this object to PromotionSteps or PromotionStep to reach step data. Capping
 * combines an impression count read from the SdkPreferences singleton with a per-instance display
 * counter that callers raise through increaseDisplayCount. The impression-sent flag, last CTA and
 * display count are set only by callers and are never serialized.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.AnimationConfig;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.DraggableModal;
import abbi.io.abbisdk.SdkPreferences;
import abbi.io.abbisdk.CampaignEnums;
import abbi.io.abbisdk.StepInfo;
import abbi.io.abbisdk.PromotionAction;
import abbi.io.abbisdk.PromotionStep;
import abbi.io.abbisdk.PromotionSteps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WMPromotionObject {

    /**
     * Filled from "_id", with "promotionID" tried when that gives zero; also the key for the
     * stored impression count.
     */
    protected long mPromotionId;
    /**
     * Null whenever the JSON trigger is neither -1 nor 1.
     */
    @Nullable
    protected CampaignEnums.TriggerType mTrigger;
    @Nullable
    private String mUrl;
    private int mPriority;
    /**
     * Lifetime impression limit; a JSON value of -1 becomes Integer.MAX_VALUE, so the limit is
     * never reached.
     */
    protected int mCap;
    @Nullable
    private String mName;
    @Nullable
    private String mUiType;
    private boolean mIsActive;
    /**
     * Null for any "cls" string parseCls does not match; drives every isX check and the subclass
     * chosen in promotionWithData.
     */
    @Nullable
    protected CampaignEnums.CampaignType mCls;
    @NonNull
    private List<PromotionAction> mActions = new ArrayList<>();
    private long mPromotionRevisionId;
    /**
     * In-session limit taken from frequency.inSession.interval, but only when that object's type
     * is "impressions"; otherwise it stays 1.
     */
    private int mInSessionCap = 1;
    private String mDirection = "ltr";

    private String mRevisionId = "-1";
    private String mCampaignRevisionId = "";
    /**
     * Created by the no-arg constructor so that parseTrigger and the key setter can write into it
     * during parsing.
     */
    private StepInfo mPromotionEventsData;
    /**
     * Counts displays of this instance only, unlike the impression count held by SdkPreferences.
     */
    private int mDisplayCount;
    private boolean mWasImpressionSent;
    private long mLastCtaId;
    @Nullable
    private String mLastCta;
    /**
     * Three states: null when the JSON has no "accessibility" object, otherwise its
     * requestAccessibilityFocus flag, which is false if absent.
     */
    @Nullable
    private Boolean mIsRequestAccessibilityFocus;

    @NonNull
    private ArrayList<Long> mLabels = new ArrayList<>();
    /**
     * Replaced by the constructor with the "frequency" object, which is null when that key is
     * absent.
     */
    private JSONObject mFrequencyObject = new JSONObject();

    public WMPromotionObject() {
        mPromotionEventsData = new StepInfo();
    }

    public WMPromotionObject(@NonNull final JSONObject promotions) {

        // Must run first, because parseTrigger and setKey below write into the StepInfo that this
        // call creates.
        this();

        mPromotionId = promotions.optLong("_id");
        mTrigger = parseTrigger(promotions.optInt("trigger"));
        mUrl = promotions.optString("url");
        // Both priority and cap default to 1 when the keys are missing.
        mPriority = promotions.optInt("priority", 1);
        mCap = promotions.optInt("cap", 1);

        if (mCap == -1) {
            mCap = Integer.MAX_VALUE;
        }

        try {

            mFrequencyObject = promotions.optJSONObject("frequency");

            if (mFrequencyObject != null) {

                final JSONObject inSessionFrequency = mFrequencyObject.optJSONObject("inSession");

                if (inSessionFrequency != null && inSessionFrequency.optString("type").equals("impressions")) {
                    mInSessionCap = inSessionFrequency.optInt("interval", 1);

                    if (mInSessionCap == -1) {
                        mInSessionCap = Integer.MAX_VALUE;
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.logError(ex.getMessage() + "");
        }

        mName = promotions.optString("name");
        mIsActive = promotions.optBoolean("enabled");
        mCls = parseCls(promotions.optString("cls"));
        mPromotionEventsData.setKey(promotions.optString("key", ""));
        mCampaignRevisionId = promotions.optString("campaign_revision_id");
        mPromotionRevisionId = promotions.optLong("promotion_revision_id", 1);
        // Stays the string "-1" when absent, matching the field's default.
        mRevisionId = promotions.optString("revision_id", "-1");

        mUiType = promotions.optString("ui_type");

        mActions = new ArrayList<>();
        final JSONArray actions = promotions.optJSONArray("actions");

        if (actions != null) {

            for (int i = 0; i < actions.length(); i++) {

                // A malformed action is logged and skipped while the rest are still added, so the
                // list keeps JSON order minus failures.
                try {
                    mActions.add(new PromotionAction(actions.getJSONObject(i)));
                } catch (Exception e) {
                    Logger.logError("Can't add action object from JSON - " + e.getMessage());
                }
            }
        }

        if (mName == null) {
            mName = promotions.optString("name");
        }

        // Zero means "_id" was absent or zero, so the alternate "promotionID" key is tried.
        if (mPromotionId == 0) {
            mPromotionId = promotions.optLong("promotionID");
        }

        final JSONObject accessibilityInfo = promotions.optJSONObject("accessibility");
        mIsRequestAccessibilityFocus = (accessibilityInfo != null) ? Boolean.valueOf(accessibilityInfo.optBoolean("requestAccessibilityFocus")) : null;
        mDirection = promotions.optString("direction", "ltr");
        setLabels(promotions);
    }


    /**
     * Shout-outs and both survey kinds become a PromotionStep, a launcher a DraggableModal, and
     * walkthrough or SWT a PromotionSteps. Split, pending, wait-for, data and connected types, and
     * any unknown string, return null. The JSON "version" (0 when missing) is passed through
     * unchanged, together with 0L for the single-step kinds.
     */
    @Nullable
    public static WMPromotionObject promotionWithData(@NonNull final JSONObject promotion) {

        final int version = promotion.optInt("version");
        final CampaignEnums.CampaignType type = WMPromotionObject.parseCls(promotion.optString("cls"));

        if (type != null) {

            switch (type) {

                case PROMOTION:
                case SURVEY:
                case NATIVE_SURVEY:
                    return new PromotionStep(promotion, version, 0L);
                case LAUNCHER:
                    return new DraggableModal(promotion, version, 0L);
                case WALKTHROUGH:
                case SWT:
                    return new PromotionSteps(promotion, version);
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Maps -1 to TRIGGER_API and 1 to STATIC, recording the matching start mode in the StepInfo as
     * a side effect; any other value returns null and leaves the start mode untouched.
     */
    @Nullable
    private CampaignEnums.TriggerType parseTrigger(final int trigger) {

        switch (trigger) {

            case -1:
                mPromotionEventsData.setStartMode(StepInfo.StartMode.TRIGGER_API);
                return CampaignEnums.TriggerType.TRIGGER_API;

            case 1:
                mPromotionEventsData.setStartMode(StepInfo.StartMode.STATIC);
                return CampaignEnums.TriggerType.STATIC;

            default:
                return null;
        }
    }

    /**
     * Matching is exact and case-sensitive; "PROMOTION_BUILDER" maps to PROMOTION and prefixed
     * names such as "SWT_SPLIT" or "WM_DATA" map to the shorter type. Unknown strings give null.
     */
    @Nullable
    private static CampaignEnums.CampaignType parseCls(@NonNull final String cls) {

        switch (cls) {

            case "PROMOTION_BUILDER":
                return CampaignEnums.CampaignType.PROMOTION;
            case "WALKTHROUGH":
                return CampaignEnums.CampaignType.WALKTHROUGH;
            case "SWT":
                return CampaignEnums.CampaignType.SWT;
            case "SWT_SPLIT":
                return CampaignEnums.CampaignType.SPLIT;
            case "SWT_PENDING":
                return CampaignEnums.CampaignType.PENDING;
            case "SURVEY":
                return CampaignEnums.CampaignType.SURVEY;
            case "NATIVE_SURVEY":
                return CampaignEnums.CampaignType.NATIVE_SURVEY;
            case "LAUNCHER":
                return CampaignEnums.CampaignType.LAUNCHER;
            case "WAIT_FOR":
                return CampaignEnums.CampaignType.WAIT_FOR;
            case "WM_DATA":
                return CampaignEnums.CampaignType.DATA;
            case "SWT_CONNECTED":
                return CampaignEnums.CampaignType.CONNECTED;
            default:
                return null;
        }

    }

    /**
     * Returns the stored impression count for this id, or 0 when SdkPreferences has no instance.
     */
    public int getPromotionCount() {

        final SdkPreferences storageManager = SdkPreferences.getInstance();
        int invocationsCount = 0;

        if (storageManager != null) {
            invocationsCount = storageManager.getImpressionCount(Long.valueOf(mPromotionId));
        }

        return invocationsCount;
    }


    /**
     * True once stored impressions reach mCap, e.g. cap 3 with 3 impressions gives true. With no
     * SdkPreferences instance the count is 0, so it is true only if mCap is 0 or below; a cap of
     * Integer.MAX_VALUE stays false.
     */
    public boolean didReachCappingLimit() {

        final SdkPreferences storageManager = SdkPreferences.getInstance();
        int invocationsCount = 0;

        if (storageManager != null) {
            invocationsCount = storageManager.getImpressionCount(Long.valueOf(mPromotionId));
        }

        return invocationsCount >= mCap;
    }

    /**
     * Compares the in-memory display count with one less than the in-session cap: with interval 3,
     * counts 0 and 1 give false and 2 gives true; with the default cap of 1 it is already true at
     * count 0.
     */
    public boolean didReachInSessionCappingLimit(){

        return mDisplayCount >= (mInSessionCap - 1);
    }

    /**
     * Uses the same keys the constructor reads, but labels, accessibility and campaign_revision_id
     * are not written. Any exception is logged and the partly filled object is still returned.
     */
    @NonNull
    public JSONObject toJson() {

        final JSONObject jsonObject = new JSONObject();

        try {

            if (mCls != null) {
                jsonObject.put("cls", mCls.getLabel());
            }

            if (mTrigger != null) {
                jsonObject.put("trigger", mTrigger.getValue());
            }

            jsonObject.put("key", mPromotionEventsData.getKey());
            jsonObject.put("_id", mPromotionId);
            jsonObject.put("url", mUrl);
            jsonObject.put("priority", mPriority);
            jsonObject.put("cap", mCap);
            jsonObject.put("name", mName);
            jsonObject.put("enabled", mIsActive);
            jsonObject.put("promotion_revision_id", mPromotionRevisionId);
            jsonObject.put("direction", mDirection);
            jsonObject.put("revision_id", mRevisionId);
            jsonObject.put("frequency", mFrequencyObject);

            if (mUiType != null) {
                jsonObject.put("ui_type", mUiType);
            }

            JSONArray actions = new JSONArray();

            if (mActions != null) {

                for (int i = 0; i < mActions.size(); i++) {
                    actions.put(i, mActions.get(i).toJson());
                }

                jsonObject.put("actions", actions);
            }

        } catch (Exception ex) {

            Logger.logError(ex.getMessage() + "");
        }

        return jsonObject;
    }


    /**
     * Callers must invoke this on each display; nothing in this class resets the counter.
     */
    public void increaseDisplayCount() {
        mDisplayCount++;
    }

    public boolean isWalkthrough() {

        return (mCls == CampaignEnums.CampaignType.WALKTHROUGH || mCls == CampaignEnums.CampaignType.SWT);
    }

    /**
     * After the walkthrough check, this object is cast to PromotionSteps, and the method returns
     * true at the first step with automation enabled.
     */
    public boolean isCampaignHasAutoSteps() {

        if (!isWalkthrough())
            return false;

        for (final PromotionStep step : ((PromotionSteps) this).getSteps()) {

            if (step.isAutomationEnabled())
                return true;
        }

        return false;
    }

    /**
     * The cast runs before the walkthrough check, so on any other subclass it throws; the
     * exception is logged and false is returned.
     */
    public boolean isCurrentStepWT() {

        try {

            final PromotionStep currentStep = ((PromotionSteps) this).getCurrentStep();

            return isWalkthrough() && currentStep != null && currentStep.isStepTypeZeroOrOne();
        } catch (Exception ex) {

            Logger.logError(ex.getMessage() + "");
        }

        return false;
    }

    public boolean isShoutout() {
        return mCls == CampaignEnums.CampaignType.PROMOTION;
    }

    public boolean isLauncher() {
        return mCls == CampaignEnums.CampaignType.LAUNCHER;
    }

    public boolean isSWT() {
        return mCls == CampaignEnums.CampaignType.SWT;
    }

    public boolean isNativeSurvey() {
        return mCls == CampaignEnums.CampaignType.NATIVE_SURVEY;
    }

    public long getPromotionId() {
        return mPromotionId;
    }

    public void setPromotionId(final long promotionId) {
        this.mPromotionId = promotionId;
    }

    @Nullable
    public CampaignEnums.TriggerType getTrigger() {
        return mTrigger;
    }

    public StepInfo getPromotionEventsData(){
        return mPromotionEventsData;
    }

    public long getPromotionRevisionId() {
        return mPromotionRevisionId;
    }

    @Nullable
    public String getUrl() {
        return mUrl;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getCap() {
        return mCap;
    }

    @Nullable
    public CampaignEnums.CampaignType getCls() {
        return mCls;
    }

    public void setCls(CampaignEnums.CampaignType campaignType){
        this.mCls = campaignType;
    }

    /**
     * Returns the backing list itself, so a caller's changes show up in this object and in toJson.
     */
    @NonNull
    public List<PromotionAction> getActions() {
        return mActions;
    }

    @Nullable
    public String getName() {
        return mName;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    public boolean wasImpressionSent() {
        return mWasImpressionSent;
    }

    public void setImpressionSent() {
        mWasImpressionSent = true;
    }

    public long getLastCtaId() {
        return mLastCtaId;
    }

    public void setLastCtaId(final long ctaId) {
        mLastCtaId = ctaId;
    }

    @Nullable
    public String getLastCta() {
        return mLastCta;
    }

    public void setLastCta(final String lastCta) {
        mLastCta = lastCta;
    }

    @Nullable
    public Boolean getIsRequestAccessibilityFocus() {
        return mIsRequestAccessibilityFocus;
    }


    /**
     * For walkthroughs it uses the current step's animation, falling back to the group's; a single
     * PromotionStep uses its own. Returns false only when a config is found whose type is -1; with
     * no config at all the result is true.
     */
    public boolean shouldAnimate() {

        AnimationConfig animationConfig = null;

        if (isWalkthrough()) {

            final PromotionSteps promotionGroup = (PromotionSteps) this;
            final PromotionStep promotionStep = promotionGroup.getCurrentStep();

            if (promotionStep != null) {
                animationConfig = promotionStep.getAnimation();
            }

            // fall back to the walkthrough's own animation when the step has none
            if (animationConfig == null) {
                animationConfig = promotionGroup.getAnimation();
            }

        } else if (this instanceof PromotionStep) {

            animationConfig = ((PromotionStep) this).getAnimation();
        }

        return animationConfig == null || animationConfig.getType() != -1;
    }


    public String getDirection(){
        return mDirection;
    }

    @NonNull
    public ArrayList<Long> getLabels() {
        // Returns the backing list itself, not a copy.
        return mLabels;
    }

    /**
     * Appends, never replaces; an entry that fails getLong ends the loop with a logged error,
     * keeping the labels read before it.
     */
    private void setLabels(@NonNull final JSONObject promotionJson) {

        try {

            final JSONArray labels = promotionJson.optJSONArray("campaign_labels");

            if (labels != null) {

                for (int j = 0; j < labels.length(); j++) {
                    mLabels.add(labels.getLong(j));
                }
            }

        } catch (Exception ex) {

            Logger.logError("Failed to handle with promotion label " + ex.getMessage());
        }
    }


    /**
     * Covers only id, trigger, url, priority, cap and name, for logging.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    @NonNull
    public String toString() {

        return new StringBuilder()
                .append("WMPromotionObject {")
                .append("mPromotionId=").append(mPromotionId)
                .append(", mTrigger='").append(mTrigger).append('\'')
                .append(", mUrl=").append(mUrl).append('\'')
                .append(", mPriority=").append(mPriority).append('\'')
                .append(", mCap=").append(mCap).append('\'')
                .append(", mName=").append(mName)
                .append('}')
                .toString();
    }

    /**
     * Read from "campaign_revision_id"; unlike the other revision ids, toJson does not write it
     * back.
     */
    public String getCampaignRevisionId() {
        return mCampaignRevisionId;
    }
}
