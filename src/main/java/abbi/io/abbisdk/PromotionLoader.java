/*
 * Turns a server response listing campaigns into parsed promotion objects that the rest of the SDK
 * reads through the getters. The constructor reads the app context from "__ctx__", logs every
 * campaign, keeps the eligible and API-keyed ones, then loads each one's content from the network
 * or from the secure-storage cache. Each parsed promotion is indexed by id and event key and
 * placed in the static or launcher list, and any promotion links it holds start further fetches
 * that share one set of already-handled ids. Once fetchedCount equals the number of selected
 * campaigns, both lists are sorted by priority, the cache is rewritten when online, and
 * PromotionManager is told the data is ready.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionLoader {

    /**
     * Each event key maps to a LinkedList filled by indexByEventKey; only top-level campaigns
     * parsed in parsePromotion are added, never promotions reached through links.
     */
    @NonNull
    private Map<String, List<WMPromotionObject>> promotionsByEventKey = new HashMap<>();

    /**
     * Holds every parsed promotion by id, both selected campaigns and linked promotions; a later
     * put for the same id replaces the earlier object.
     */
    @NonNull
    private LongSparseArray<WMPromotionObject> promotionsById = new LongSparseArray<>();

    /**
     * Static-trigger, non-launcher campaigns that had not reached their capping limit when parsed,
     * sorted by descending priority in completeIfDone; single calls such as add and remove lock
     * the list through Collections.synchronizedList.
     */
    @NonNull
    private List<WMPromotionObject> staticPromotions = Collections.synchronizedList(new ArrayList<WMPromotionObject>());

    /**
     * Launcher campaigns, added once each by parsePromotion (guarded by contains) plus any
     * launcher found in the static list when loading completes.
     */
    @NonNull
    private List<WMPromotionObject> launcherPromotions = Collections.synchronizedList(new ArrayList<WMPromotionObject>());

    /**
     * Counts selected campaigns whose content handling has finished, whether it succeeded, failed
     * or had no content; completeIfDone compares it with campaigns.size().
     */
    private AtomicInteger fetchedCount = new AtomicInteger();

    /**
     * Raw promotion JSONs gathered in this load, top-level and linked, with campaign metadata
     * already merged in; saveOfflineCache writes them all out keyed by promotion_id.
     */
    @NonNull
    private List<JSONObject> promotionJsons = new ArrayList<>();

    /**
     * Built from the response's "__ctx__" object; stays null if that step throws, and then
     * completeIfDone never notifies PromotionManager.
     */
    @Nullable
    private AppConfig context;

    /**
     * Maps each onboarding list, given as item uuid to completion goal, to the id of the promotion
     * that contains it.
     */
    private final Map<Map<String, String>, Long> onBoardingGoalLists = new HashMap<>();

    // Campaigns selected for loading (eligible and API triggered, without duplicates)
    @NonNull
    private List<JSONObject> campaigns = new ArrayList<>();

    /**
     * Runs the whole load from the constructor: campaign selection happens here synchronously,
     * while content parsing may finish later in network callbacks that call completeIfDone.
     */
    PromotionLoader(@NonNull final JSONObject response, final boolean isOffline) {
        try {
            // Both cached values are read before the response is handled: PROMOTION_DATA supplies
            // the "*" array whose revision ids tryLoadFromCache compares, and PROMOTION_CONTENT
            // holds promotion bodies keyed by id as saveOfflineCache writes them.
            JSONObject loadedPromotions = SecureStorage.getInstance().getJson("PROMOTION_DATA");

            JSONObject promotionContent = SecureStorage.getInstance().getJson("PROMOTION_CONTENT");

            // getJSONObject throws when "__ctx__" is absent; the outer catch then only logs, so no
            // campaign is loaded and no DATA_FETCHED broadcast is sent.
            JSONObject data = response.getJSONObject("__ctx__");
            context = new AppConfig(data);

            // Has to follow the assignment above because applyContext reads the context field.
            applyContext();

            // Getting promotions only if meta data exists
            JSONArray metadata = response.optJSONArray("*");

            // A response without a "*" array selects nothing and goes straight to the DATA_FETCHED
            // broadcast below.
            if (metadata != null) {

                // Log all active campaigns. important for debugging 
                List<JSONObject> allCampaigns = new ArrayList<>();
                StringBuilder campaignDetails = new StringBuilder();
                campaignDetails.append("List of campaigns received:\n");
                // getJSONObject throws if an entry is not an object, which aborts the whole
                // constructor through the outer catch.
                for (int i = 0; i < metadata.length(); ++i) {
                    JSONObject campaign = metadata.getJSONObject(i);
                    campaignDetails.append(describeCampaign(i, campaign));
                    allCampaigns.add(campaign);
                }

                // The list header alone is not logged when the array is empty.
                if (!allCampaigns.isEmpty()) {
                    Logger.logInfo(campaignDetails.toString());
                }

                // Filter only the eligible promotions to fetch 
                List<JSONObject> eligibleCampaigns = filterEligible(allCampaigns);

                // Filter promotions that have an API trigger key
                List<JSONObject> apiTriggeredPromos = filterByApiKey(allCampaigns);

                //Merge both campaign lists(unique)
                campaigns = mergeCampaigns(eligibleCampaigns, apiTriggeredPromos);

                // With nothing selected no content is parsed, so completeIfDone would never run;
                // DATA_FETCHED is broadcast directly instead.
                if (campaigns.isEmpty()) {
                    notifyDataFetched();
                } else {
                    // Check if we're connected or not
                    if (!isOffline || SessionStateManager.getInstance().isRecoveryState()) {
                        fetchPromotions(campaigns, loadedPromotions, promotionContent);
                    } else {
                        restoreFromCache(campaigns, promotionContent);
                    }
                }

                // Gets every campaign in the response, not only the selected ones, so onboarding
                // attributes stay for any campaign the server still lists; it runs while content
                // fetches may still be pending.
                removeStaleOnBoardingAttributes(allCampaigns);

            } else {
                notifyDataFetched();
            }
        } catch (Exception e) {
            // Any failure above ends the load here, after whatever fetches already started.
            Logger.logError("failed to get data " + e.getMessage());
        }

    }

    /**
     * Builds one log entry from the campaign JSON plus stored impression, reset and CTA state; for
     * index 0, id 42 and cap 3 the first line reads "1. \tCampaign 42 with impression limit 3 with
     * priority 1 was seen N times", cap and priority defaulting to 1 when absent.
     */
    @NonNull
    private String describeCampaign(int index, @NonNull JSONObject copmaign) {
        final StringBuilder campaignDetails = new StringBuilder();
        Long campId = copmaign.optLong("_id");
        int cap = copmaign.optInt("cap", 1);
        String capString = cap == -1 ?
                "unlimited impressions" : "impression limit " + cap;
        campaignDetails.append(index + 1).append(". \t")
                .append("Campaign ").append(campId).append(" with ").append(capString);
        String apiKey = copmaign.optString("key");
        campaignDetails.append(TextUtils.isEmpty(apiKey) ? "" : " with API trigger key " + apiKey);

        int priority = copmaign.optInt("priority", 1);
        campaignDetails.append(" with priority " + priority);

        int seen = SdkPreferences.getInstance().getImpressionCount(campId);
        campaignDetails.append(" was seen ").append(seen).append(" times\n");

        if (EventTracker.getInstance().isPromoSeenBeforeReset(campId.longValue())) {
            campaignDetails.append("\t").append("Campaign ").append(campId).append(" was seen in a previous session").append("\n");
        }

        ArrayList<String> ctas = CtaManager.getInstance().getTriggeredCtas(campId.longValue());
        if (!ctas.isEmpty()) {
            campaignDetails.append("\t").append("Campaign ").append(campId).append(" was interacted by these CTAs: ")
                    .append(ctas).append("\n");
        }
        return campaignDetails.toString();
    }

    /**
     * Merges both lists into one list without duplicates, since a campaign can be
     * both eligible and API triggered.
     *
     * @param eligibleCampaigns     eligible campaigns
     * @param apiTriggeredCampaigns campaigns that have an API trigger key
     */
    @NonNull
    private List<JSONObject> mergeCampaigns(List<JSONObject> eligibleCampaigns, List<JSONObject> apiTriggeredCampaigns) {
        // Both lists hold the same JSONObject instances taken from allCampaigns, so a campaign
        // present in both is kept once; the result order follows HashSet iteration, not the
        // response order.
        Set<JSONObject> uniqueSet = new HashSet<>();
        uniqueSet.addAll(eligibleCampaigns);
        uniqueSet.addAll(apiTriggeredCampaigns);
        return new ArrayList<>(uniqueSet);
    }

    /**
     * Returns the campaigns that have an API trigger key.
     */
    @NonNull
    private List<JSONObject> filterByApiKey(@NonNull final List<JSONObject> campaigns) {
        // optString returns an empty string for a missing "key", so such campaigns are left out.
        List<JSONObject> buttonPromotions = new ArrayList<>();
        for (JSONObject camp : campaigns) {
            String apiKey = camp.optString("key");
            if (!TextUtils.isEmpty(apiKey)) {
                buttonPromotions.add(camp);
            }
        }
        return buttonPromotions;
    }

    /**
     * filter promotions for all cases:
     * 1 - abbi://maybe always when period is due
     * 2 - never - don't show again
     * 3 - cap limit promotions - don't show again
     * 4 - between sessions
     */
    @NonNull
    private List<JSONObject> filterEligible(@NonNull final List<JSONObject> campaigns) {

        // In case we're connected return all promotions without any filter.
        if (SessionStateManager.getInstance().isConnected()) {
            // Returns the very list it was given, with no cap, status, period or exclusion check.
            return campaigns;
        }

        List<JSONObject> preEligible = new ArrayList<>();

        for (JSONObject camp : campaigns) {

            // If we're in recovery, also get the disabled campaigns. Otherwise, only enabled ones 
            if (SessionStateManager.getInstance().isRecoveryState() || camp.optBoolean("enabled", false)) {

                long id = camp.optLong("_id");

                // Read capping and frequency settings
                int promoCap = camp.optInt("cap", 1);
                if (promoCap == -1) {
                    promoCap = Integer.MAX_VALUE; //unlimited impressions are counted as Integer.MAX_VALUE
                }

                // Defaults used when no frequency block exists; if betweenSessions exists without
                // an interval, optInt yields 0 instead.
                int betweenSessionsInterval = 1;
                String betweenSessionsType = "";

                try {
                    JSONObject frequency = camp.optJSONObject("frequency");
                    if (frequency != null) {
                        JSONObject betweenSessions = frequency.optJSONObject("betweenSessions");
                        if (betweenSessions != null) {
                            betweenSessionsInterval = betweenSessions.optInt("interval");
                            betweenSessionsType = betweenSessions.optString("type");
                        }
                    }
                } catch (Exception ex) {
                    Logger.logError("" + ex.getMessage());
                }

                SdkPreferences preferences = SdkPreferences.getInstance();

                String promoStatus = preferences.getPromoStatus(id);
                int impressions = preferences.getImpressionCount(id);

                // With no stored status the cap and period rule applies: for cap 3, impressions 2
                // and the period passed the campaign is kept, while impressions 3 drops it.
                if (TextUtils.isEmpty(promoStatus)) {
                    if (impressions < promoCap && PeriodUtil.isPeriodPassed(id,
                            betweenSessionsInterval, betweenSessionsType)) {
                        preEligible.add(camp);
                    } else {
                        Logger.logInfo(String.format("Campaign %s will not be shown because it reached its impression limit", id));
                    }
                } else {
                    switch (promoStatus) {
                        case "abbi://ok":
                        case "abbi://close":
                        default:
                            if (impressions < promoCap && PeriodUtil.isPeriodPassed(id,
                                    betweenSessionsInterval, betweenSessionsType)) {
                                preEligible.add(camp);
                            } else {
                                Logger.logInfo(String.format("Campaign %s will not be shown because it reached its impression limit", id));
                            }
                            break;
                        // A "maybe" answer adds a second gate: the maybe period must be due before
                        // the cap and period checks are even tried.
                        case "abbi://maybe":
                            if (PeriodUtil.isMaybeDue(id)) {
                                if (impressions < promoCap && PeriodUtil.isPeriodPassed(id,
                                        betweenSessionsInterval, betweenSessionsType)) {
                                    preEligible.add(camp);
                                } else {
                                    Logger.logInfo(String.format("Campaign %s will not be shown because it reached its impression limit", id));
                                }
                            } else {
                                Logger.logInfo(String.format("Campaign %s will not be shown because it is waiting for maybe period to pass", id));
                            }
                            break;
                        // A "never" answer excludes the campaign whatever its cap or period.
                        case "abbi://never":
                            Logger.logInfo(String.format("Campaign %s will not be shown because CTA never was tapped", id));
                            break;
                    }
                }
            }
        }

        // Exclusions are applied after the status checks; remove(Object) drops one matching entry
        // per excluded campaign, and a failure here leaves preEligible as it was.
        try {
            for (JSONObject excludedCamp : ExcludedPromotions.selectPromotions(campaigns)) {
                preEligible.remove(excludedCamp);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return preEligible;
    }


    /**
     * Starts the load for each campaign in list order; network results can arrive in any order,
     * which is why completion is driven by fetchedCount rather than by this loop ending.
     */
    private void fetchPromotions(@NonNull List<JSONObject> campaigns, @Nullable JSONObject loadedPromotions, @Nullable JSONObject promotionContent) {
        for (JSONObject camp : campaigns) {
            fetchPromotion(camp, loadedPromotions, promotionContent);
        }
    }

    /**
     * Pushes the context's filter conditions and elements to ElementStateTracker; skipped when
     * there is no context or it has no elements, and failures are only logged.
     */
    private void applyContext() {

        try {
            if (context != null && context.getElements() != null) {
                ElementStateTracker.getInstance().updateStates(context.getFilterConditions(), context.getElements(), 0);
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
    }

    /**
     * LongSparseArray.get returns null for an id never parsed.
     */
    public WMPromotionObject getPromotionById(long id) {
        return promotionsById.get(id);
    }

    /**
     * Bumps the display count of the first static promotion with this id only; the launcher list
     * is not searched.
     */
    public void recordDisplay(long promoId) {
        for (WMPromotionObject promotion : staticPromotions) {
            if (promotion.getPromotionId() == promoId) {
                promotion.increaseDisplayCount();
                break;
            }
        }
    }

    @Nullable
    public AppConfig getContext() {
        return context;
    }

    /**
     * Like the other getters here, returns the field itself rather than a copy, so callers see and
     * can change the loader's own collections.
     */
    @NonNull
    public Map<String, List<WMPromotionObject>> getPromotionsByEventKey() {
        return promotionsByEventKey;
    }

    @NonNull
    public List<WMPromotionObject> getStaticPromotions() {
        return staticPromotions;
    }

    @NonNull
    public List<WMPromotionObject> getLauncherPromotions() {
        return launcherPromotions;
    }

    @NonNull
    public Map<Map<String, String>, Long> getOnBoardingGoalLists() {
        return onBoardingGoalLists;
    }

    /**
     * Scans from the end and removes only the last entry with this id.
     */
    public void removeLauncherPromotion(final long promoId) {
        try {
            for (int i = launcherPromotions.size() - 1; i >= 0; i--) {
                if (launcherPromotions.get(i).getPromotionId() == promoId) {
                    launcherPromotions.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logError("Can't remove promotion from list: " + e.toString());
        }
    }

    /**
     * Scans from the end and removes at most one entry; a matching promotion that meets neither
     * condition stays in the list.
     */
    public void removeStaticPromotion(final long promoId) {
        try {
            for (int i = staticPromotions.size() - 1; i >= 0; i--) {
                String lastCta = staticPromotions.get(i).getLastCta();
                // The promotion of this id goes once its in-session cap is reached or its last CTA
                // was never or maybe.
                if (staticPromotions.get(i).getPromotionId() == promoId &&
                        (staticPromotions.get(i).didReachInSessionCappingLimit() ||
                        lastCta != null &&
                                (lastCta.equals("abbi://never") || lastCta.equals("abbi://maybe")))) {
                    staticPromotions.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logError("Can't remove promotion from list: " + e.toString());
        }
    }

    /*
     *  This code sorts promotions according to priority, meaning that promotions with
     *  higher priority will be placed at lower index and hence will be displayed first.
     *  For example -
     *
     *  Original List:
     *  --------------------------------
     *  index | priority | promotion ID
     *  -------|----------|---------------
     *   0     |    0     |   8372
     *  -------|----------|---------------
     *   1     |    5     |   8342
     *  -------|----------|---------------
     *   2     |    2     |   8861
     *  -------|----------|---------------
     *
     *  Sorted List:
     *  --------------------------------
     *  index | priority | promotion ID
     *  -------|----------|---------------
     *   0     |    5     |   8342
     *  -------|----------|---------------
     *   1     |    2     |   8861
     *  -------|----------|---------------
     *   2     |    0     |   8372
     *  -------|----------|---------------
     *
     */
    private void sortByPriority(@NonNull List<WMPromotionObject> promoList) {
        // Bubble sort run n full passes; the strict greater-than comparison never swaps equal
        // priorities, so ties keep their earlier order.
        int n = promoList.size();
        WMPromotionObject temp;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n - 1; j++) {
                if (promoList.get(j + 1).getPriority() > promoList.get(j).getPriority()) {
                    //swap elements
                    temp = promoList.get(j + 1);
                    promoList.set(j + 1, promoList.get(j));
                    promoList.set(j, temp);
                }
            }
        }
    }

    /**
     * Tries the revision-matched cache first and falls back to a network request; either path ends
     * in parsePromotion or a fetchedCount increment, both of which call completeIfDone.
     */
    private void fetchPromotion(@NonNull final JSONObject campaign, @Nullable final JSONObject loadedPromotions, @Nullable final JSONObject promotionContent) {

        try {
            final long promotionId = campaign.optLong("_id");

            if (tryLoadFromCache(promotionId, campaign, loadedPromotions, promotionContent)) {
                Logger.logDebug("got the campaign from the cache: " + promotionId + "");
                return;
            }

            // Every network fetch of a selected campaign sends "-1" as its revision, whereas
            // fetchLinkedPromotion sends the cached revision when it has one.
            String promoRevId = "-1";
            Logger.logDebug("promotion : " + promotionId + " has new revisionId, taking promotion from the server");
            EventTracker.getInstance().getPromotion(promotionId, promoRevId, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject res, Map<String, List<String>> headers) {
                    // Parsed as online, so completion will rewrite the offline cache.
                    parsePromotion(res, campaign, false, promotionContent);
                }

                @Override
                public void onFailure(@Nullable JSONObject res, @Nullable Error err) {
                    Logger.logError("getPromotionContent#httpCallCompletedWithError() error. res: " +
                            (res != null ? res.toString() : "no json"));

                    // Don't wait for promotion, in case of error
                    fetchedCount.incrementAndGet();
                    completeIfDone(false);
                }
            });
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
            Logger.logError("==ERR Failed to parse promotion" + ex.getLocalizedMessage());
        }
    }

    /**
     * Loads a promotion reached through a link; its result goes only to the id map and never
     * touches fetchedCount, so completion does not wait for it.
     */
    private void fetchLinkedPromotion(@NonNull final Set<Long> processLinks, final long promotionId,
                                      final StepInfo.StartMode startMode, @Nullable final JSONObject promotionContent) {
        try {
            // An id that is one of the selected campaigns is loaded by the main path, so it is not
            // requested twice.
            for (JSONObject camps : campaigns) {
                if (camps.optLong("_id") == promotionId) {
                    return;
                }
            }

            // The revision id comes from the cached content of that promotion when present,
            // otherwise "-1" is sent.
            String promoRevId = "-1";
            if (promotionContent != null) {
                JSONObject promotionJson = promotionContent.optJSONObject(String.valueOf(promotionId));
                if (promotionJson != null) {
                    promoRevId = promotionJson.optString("revision_id");
                }
            }

            EventTracker.getInstance().getPromotion(promotionId, promoRevId, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject res, Map<String, List<String>> headers) {
                    parseLinkedPromotion(res, processLinks, promotionId, startMode, false, promotionContent);
                }

                @Override
                public void onFailure(@Nullable JSONObject res, @Nullable Error err) {
                    // On network failure the cached copy, if any, is parsed as offline so it does
                    // not trigger a cache save.
                    Logger.logError("Couldn't get promotion: %d", promotionId);
                    JSONObject cachedPromotion = getCachedPromotion(String.valueOf(promotionId), promotionContent);
                    if (cachedPromotion != null) {
                        parseLinkedPromotion(cachedPromotion, processLinks, promotionId, startMode, true, promotionContent);
                    }
                }
            });
        } catch (Exception ex) {
            Logger.printIfDebug(ex);
            Logger.logError("==ERR Failed to parse linked promotion" + ex.getLocalizedMessage());
        }
    }

    /**
     * Writes campaign metadata from copyFrom into copyTo and returns copyTo itself, now changed;
     * parsePromotion relies on this so the JSON it stores for caching carries the metadata.
     */
    @Nullable
    public static JSONObject mergeMetaData(@NonNull final JSONObject copyFrom, @NonNull JSONObject copyTo) {

        try {
            // These fields are always overwritten, with optInt, optString and optBoolean defaults
            // when absent; a campaign without "cap" gets 0 here, not the 1 filterEligible assumes.
            copyTo.put("cap", copyFrom.optInt("cap"));
            copyTo.put("priority", copyFrom.optInt("priority"));
            copyTo.put("trigger", copyFrom.optInt("trigger"));
            copyTo.put("type", copyFrom.optInt("type"));
            copyTo.put("_id", copyFrom.optLong("_id"));
            copyTo.put("name", copyFrom.optString("name"));
            copyTo.put("enabled", copyFrom.optBoolean("enabled"));

            // Actions from the campaign are used only if the promotion content has none of its
            // own.
            if (copyTo.optJSONArray("actions") == null) {
                copyTo.put("actions", copyFrom.optJSONArray("actions"));
            }

            // These three objects replace the content's own only when the campaign supplies them.
            if (copyFrom.optJSONObject("steps_filter") != null) {
                copyTo.put("steps_filter", copyFrom.optJSONObject("steps_filter"));
            }
            if (copyFrom.optJSONObject("start_point") != null) {
                copyTo.put("start_point", copyFrom.optJSONObject("start_point"));
            }
            if (copyFrom.optJSONObject("elements") != null) {
                copyTo.put("elements", copyFrom.optJSONObject("elements"));
            }

            return copyTo;
        } catch (Exception e) {
            Logger.logError("Problem inserting promotion meta data to promotion object: " + e.getMessage());
            // A null result makes parsePromotion build no promotion but still count the campaign.
            return null;
        }
    }

    /**
     * Handles one selected campaign's content, network or cached; each call should add one to
     * fetchedCount so completeIfDone can match campaigns.size().
     */
    private void parsePromotion(@Nullable JSONObject promoJson, @NonNull JSONObject camp, boolean isOffline, @Nullable JSONObject promotionContent) {

        if (promoJson == null) {
            fetchedCount.incrementAndGet();
            completeIfDone(isOffline);
            return;
        }

        try {
            // Stores the campaign id as text, which saveOfflineCache later uses as the key of this
            // JSON.
            promoJson.put("promotion_id", camp.optString("_id"));
            JSONObject promoJsonMetaData = PromotionLoader.mergeMetaData(camp, promoJson);
            final WMPromotionObject promotion = (promoJsonMetaData != null) ? WMPromotionObject.promotionWithData(promoJsonMetaData) : null;

            if (promotion != null) {
                // Launchers go to the launcher list, static triggers to the static list unless
                // capped, and other triggers only into the maps below.
                if (promotion.getCls() == CampaignEnums.CampaignType.LAUNCHER) {
                    if (!launcherPromotions.contains(promotion)) {
                        launcherPromotions.add(promotion);
                    }
                } else {
                    if (promotion.getTrigger() == CampaignEnums.TriggerType.STATIC) {
                        if (!promotion.didReachCappingLimit()) {
                            staticPromotions.add(promotion);
                        }
                    }
                }

                // Seeding the set with this promotion's own id stops a link back to it from being
                // fetched.
                Set<Long> processLinks = new HashSet<>();
                processLinks.add(promotion.getPromotionId());
                promotionsById.put(promotion.getPromotionId(), promotion);

                // Indexing comes before link loading, so the promotion is findable by key while
                // its linked promotions are still being requested.
                indexByEventKey(promotion);
                loadLinkedPromotions(promotion, processLinks, promotionContent);
                registerOnBoardingGoals(promotion);
                loadActionLinks(promotion, processLinks, promotionContent);

                // Kept for saveOfflineCache; the JSON already holds the merged metadata and
                // promotion_id.
                promotionJsons.add(promoJson);
                Logger.logInfo("Campaign "+ promotion.getPromotionId()+" was fetched from server:"+"\n"
                                  + "Campaign type - " +(promotion.getCls()!=null?promotion.getCls().getDisplayName():"")+" ; "
                                  + "Campaign trigger - " +(promotion.getTrigger()!=null?promotion.getTrigger().getLabel():"")+"\n");
            }

            // Counted only when parsing reaches this line, including when the promotion object
            // could not be built. A null promoJson is counted above instead.
            fetchedCount.incrementAndGet();

        } catch (Exception ex) {
            Logger.logError("===ERR getPromotionContent " + ex.getLocalizedMessage());
        }

        // Runs after every parse, including one that threw, so the last counted campaign triggers
        // completion.
        completeIfDone(isOffline);
    }

    /**
     * Acts only when the count of finished campaigns equals the selected count; with three
     * campaigns the third finished parse or failure does the sorting, cache save and notification.
     */
    private void completeIfDone(boolean isOffline) {
        if (fetchedCount.get() == campaigns.size()) {
            sortByPriority(staticPromotions);
            sortByPriority(launcherPromotions);

            try {
                // Launchers found in the static list are appended after the launcher sort, so they
                // sit at the end regardless of priority.
                Iterator iterator = staticPromotions.iterator();
                while (iterator.hasNext()) {
                    WMPromotionObject promotionObj = (WMPromotionObject) iterator.next();
                    if (promotionObj != null && promotionObj.getCls() == CampaignEnums.CampaignType.LAUNCHER) {
                        launcherPromotions.add(promotionObj);
                        iterator.remove();
                    }
                }
            } catch (Exception ex) {
                Logger.logError("===ERR set launcher promotions " + ex.getLocalizedMessage());
            }

            // After an offline load the cache is the source of the data, so it is not written
            // back.
            if (!isOffline) {
                saveOfflineCache();
            }

            // Without a context the load finishes silently, with no notification.
            if (context != null) {
                PromotionManager.getInstance().onDataFetched(context);
            }

        }
    }

    /**
     * The first promotion for a key creates its LinkedList; later ones are appended in parse
     * order.
     */
    private void indexByEventKey(@NonNull final WMPromotionObject promotion) {
        String key = promotion.getPromotionEventsData().getKey();

        if (promotionsByEventKey.containsKey(key)) {
            promotionsByEventKey.get(key).add(promotion);
        } else {
            List<WMPromotionObject> arr = new LinkedList<>();
            arr.add(promotion);
            promotionsByEventKey.put(key, arr);
        }
    }

    /**
     * Dispatches on isWalkthrough: a walkthrough is cast to PromotionSteps and each step scanned,
     * anything else is cast to PromotionStep and scanned directly.
     */
    public void loadLinkedPromotions(@NonNull final WMPromotionObject promotion, @NonNull final Set<Long> processLinks, @Nullable final JSONObject promotionContent) {
        if (promotion.isWalkthrough()) {
            loadWalkthroughLinks((PromotionSteps) promotion, processLinks, promotionContent);
        } else {
            loadStepLinks((PromotionStep) promotion, processLinks, promotionContent);
        }
    }

    /**
     * Looks only at each step's top-level component widgets; registerOnBoardingGoal then reads the
     * direct children of a matching group.
     */
    private void registerOnBoardingGoals(@NonNull final WMPromotionObject promotion) {
        try {
            if (promotion.isWalkthrough()) {
                for (PromotionStep step : ((PromotionSteps) promotion).getSteps()) {
                    if (step.getComponentWidgets() != null) {
                        for (Widget widget : step.getComponentWidgets()) {
                            registerOnBoardingGoal(promotion.getPromotionId(), widget);
                        }
                    }
                }
            } else {
                List<Widget> widgets = ((PromotionStep) promotion).getComponentWidgets();
                if (widgets != null) {
                    for (Widget widget : widgets) {
                        registerOnBoardingGoal(promotion.getPromotionId(), widget);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("Failed to handle with OnBoarding Goals " + ex.getMessage());
        }
    }

    @SuppressLint("DefaultLocale")
    private void registerOnBoardingGoal(long promotionId, Widget widget) {
        try {
            if (widget instanceof WidgetGroup) {
                String groupType = ((WidgetGroup) widget).getGroupType();
                if (groupType != null && groupType.equals("onboarding-list")) {
                    List<Widget> groups = ((WidgetGroup) widget).getWidgets();
                    Map<String, String> uuids = new HashMap<>();
                    if (groups != null) {
                        for (Widget group : groups) {
                            String groupItemType = ((WidgetGroup) group).getGroupType();
                            if (groupItemType != null && groupItemType.equals("onboarding-list-item")) {
                                // An item with no completionGoal in its style maps to an empty
                                // goal.
                                uuids.put(group.getUuid(), group.getStyle().optString("completionGoal", ""));
                            }
                        }
                    }

                    // Two lists with equal uuid-to-goal maps share one key, the later promotion id
                    // replacing the earlier.
                    onBoardingGoalLists.put(uuids, promotionId);
                    // The oblist attribute is set only when absent, so progress already stored for
                    // this promotion is kept.
                    if (UserData.getInstance().getAttributes().getAttribute(String.format("oblist_%d", promotionId)) == null) {
                        ABBI.setUserAttribute(String.format("oblist_%d", promotionId), GoalsManager.getInstance().countPercentage(promotionId));
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("Failed to parse goals " + ex.getMessage());
        }
    }

    /**
     * A walkthrough without steps loads no links.
     */
    private void loadWalkthroughLinks(@NonNull final PromotionSteps walkthrough, @NonNull final Set<Long> processLinks, @Nullable final JSONObject promotionContent) {
        List<PromotionStep> steps = walkthrough.getSteps();

        if (steps != null) {
            for (PromotionStep step : steps) {
                loadStepLinks(step, processLinks, promotionContent);
            }
        }
    }

    /**
     * Scans every widget of a step, nested groups included, for promotion links in rich text and
     * CTAs, and prefetches image and button-icon URLs.
     */
    private void loadStepLinks(@NonNull final PromotionStep step, @NonNull final Set<Long> processLinks, @Nullable final JSONObject promotionContent) {
        try {
            List<Widget> widgets = step.getComponentWidgets();
            // Works on a copy, so flattening never changes the step's own widget list.
            List<Widget> stepObjs = (widgets != null) ? new ArrayList<>(widgets) : new ArrayList<Widget>();

            if (!stepObjs.isEmpty()) {
                List<Widget> allWidgets = flattenSteps(stepObjs);

                for (Widget w : allWidgets) {
                    String cta = w.getCta();

                    // Each rich-text op with a non-empty link attribute is passed to loadLink; a
                    // malformed op ends this widget's rich-text scan only.
                    if (w.getRichText() != null) {
                        try {
                            JSONArray ops = w.getRichText().optJSONArray("ops");
                            if (ops != null) {
                                for (int i = 0; i < ops.length(); i++) {
                                    JSONObject insert = ops.getJSONObject(i);
                                    JSONObject attributes = insert.optJSONObject("attributes");
                                    if (attributes != null && !attributes.optString("link").isEmpty()) {
                                        loadLink(attributes.optString("link"), processLinks, promotionContent);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.logError("failed to get link from rich text " + e.getMessage());
                        }
                    }

                    // loadLink ignores null CTAs and any CTA that is neither a promotion nor a
                    // safe-start link.
                    loadLink(cta, processLinks, promotionContent);

                    // Passing a null ImageView asks ImageLoader to load the image with no view to
                    // show it in.
                    if (w.getType().equals("img")) {
                        String imgUrl = w.getUrl();
                        if (!TextUtils.isEmpty(imgUrl)) {
                            ImageLoader.getInstance().loadImage(imgUrl, (ImageView) null);
                        }
                    } else if (w.getType().equals("btn")) {
                        try {
                            // A button without an icon style throws here and lands in the empty
                            // catch below, skipping only the prefetch.
                            JSONObject icon = w.getStyle().optJSONObject("icon");
                            String url = icon.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                ImageLoader.getInstance().loadImage(url, (ImageView) null);
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("Error: %s" + ex.getMessage());
        }
    }

    /**
     * Returns the given widgets followed by every descendant of each group, groups included; for
     * [A, G(B, H(C))] the result is [A, G, B, H, C].
     */
    @NonNull
    private List<Widget> flattenSteps(@NonNull final List<Widget> stepWidgets) {
        List<Widget> allWidgets = new ArrayList<>(stepWidgets);
        for (Widget w : stepWidgets) {
            if (w instanceof WidgetGroup) {
                List<Widget> subWidgets = ((WidgetGroup) w).getWidgets();
                if (subWidgets != null) {
                    allWidgets.addAll(flattenSteps(subWidgets));
                }
            }
        }
        return allWidgets;
    }

    /**
     * Collects links from actions, the backcover CTA and, for walkthroughs flagged as SWT, the
     * connected campaign of steps whose type is 7.
     */
    public void loadActionLinks(@NonNull final WMPromotionObject promotion, @NonNull final Set<Long> processLinks, @Nullable final JSONObject promotionContent) {
        try {
            List<PromotionAction> actions = promotion.getActions();
            if (actions != null) {
                for (PromotionAction action : actions) {
                    String cta = action.getCallToAction();
                    if (cta != null) {
                        loadLink(cta, processLinks, promotionContent);
                    }
                }
            }

            if (promotion instanceof PromotionStep && ((PromotionStep) promotion).getBackcoverCta() != null) {
                loadLink(((PromotionStep) promotion).getBackcoverCta(), processLinks, promotionContent);
            }

            if (promotion.isSWT() && promotion instanceof PromotionSteps) {
                List<PromotionStep> steps = ((PromotionSteps) promotion).getSteps();
                for (PromotionStep step : steps) {
                    if (step.getStepType() == 7) {
                        loadLink(step.getConnectedCampaign(), processLinks, promotionContent);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("Error: %s" + ex.getMessage());
        }
    }

    /**
     * Extracts a promotion id from a link and fetches it once per shared processLinks set; the set
     * is passed through callbacks, so nested links of linked promotions use the same set.
     */
    private void loadLink(@Nullable final String cta, @NonNull final Set<Long> processLinks, @Nullable final JSONObject promotionContent) {
        if (cta != null && (ClickHandler.isPromotionLink(cta) || ClickHandler.isSafeStartLink(cta))) {
            long linkPromotionId;
            String promiseIdStr = "";
            StepInfo.StartMode startMode;
            if (ClickHandler.isPromotionLink(cta)) {
                startMode = StepInfo.StartMode.LINKED_PROMOTION;
                // A promotion link ending in "promotion/123" yields the id text "123".
                String[] arr = cta.split("promotion/");
                if (arr.length > 1) {
                    promiseIdStr = arr[1];
                }
            } else {
                startMode = StepInfo.StartMode.SAFE_START;
                DeepLinkParser safeStartLink = new DeepLinkParser(cta);
                if (safeStartLink.getPromotionId() != null) {
                    promiseIdStr = safeStartLink.getPromotionId();
                }
            }

            // The id text must parse as a long for the fetch to happen.
            linkPromotionId = Long.parseLong(promiseIdStr);
            // If A links to B and B links back to A, B is fetched once and A is skipped because it
            // seeded the set.
            if (linkPromotionId > 0 && !processLinks.contains(linkPromotionId)) {
                processLinks.add(linkPromotionId);
                fetchLinkedPromotion(processLinks, linkPromotionId, startMode, promotionContent);
            }
        }
    }

    /**
     * Builds a linked promotion under the requested id and start mode, then follows its own links
     * with the same processLinks set.
     */
    private void parseLinkedPromotion(@Nullable JSONObject promoJson, @NonNull Set<Long> processLinks, final long promotionId,
                                      final StepInfo.StartMode startMode, boolean isOffline, @Nullable final JSONObject promotionContent) {
        try {
            if (promoJson != null) {
                // The requested id overrides any id in the content, stored here as a number rather
                // than the text parsePromotion writes.
                promoJson.put("_id", promotionId);
                promoJson.put("promotion_id", promotionId);
                WMPromotionObject promotionObject = WMPromotionObject.promotionWithData(promoJson);
                if (promotionObject != null) {
                    promotionObject.setPromotionId(promotionId);
                    promotionObject.getPromotionEventsData().setStartMode(startMode);
                    // Linked promotions go only to the id map, not to the static or launcher lists
                    // or the event-key index.
                    promotionsById.put(promotionId, promotionObject);
                    loadLinkedPromotions(promotionObject, processLinks, promotionContent);
                    loadActionLinks(promotionObject, processLinks, promotionContent);
                    promotionJsons.add(promoJson);
                    // Each online linked fetch rewrites the cache, so it also covers linked
                    // promotions that arrive after completion.
                    if (!isOffline) {
                        // Each online linked fetch rewrites the cache from promotionJsons, which
                        // keeps every JSON gathered in this load, so the saved mapping holds the
                        // full set.
                        saveOfflineCache();
                    }
                }
            } else {
                Logger.logError("content promotion of id %s returned empty.", promotionId);
            }
        } catch (Exception ex) {
            Logger.logError("Get promotion data by ID error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Only the two lists are cleared; the id map, event-key map and onboarding lists keep their
     * entries.
     */
    public void clearPromotions() {
        try {
            staticPromotions.clear(); //clear all static promotion
            launcherPromotions.clear(); //clear launcher promotion
        } catch (Exception ex) {
            Logger.logError("Couldn't clearAllPromotionArrays %s", ex.getMessage());
        }
    }

    /**
     * Used when there are no campaigns to load, in place of the completion path.
     */
    public void notifyDataFetched() {
        BroadcastBus.getInstance().dispatch("walkme.sdk.DATA_FETCHED", null);
    }

    /**
     * Skipped in recovery state; otherwise replaces the whole PROMOTION_CONTENT entry with the
     * JSONs gathered in this load.
     */
    private void saveOfflineCache() {

        if (!SessionStateManager.getInstance().isRecoveryState()) {

            final JSONObject mapping = new JSONObject();

            try {
                for (int i = 0; i < promotionJsons.size(); i++) {
                    // JSONs sharing a promotion_id collapse to the one added last.
                    mapping.put(promotionJsons.get(i).optString("promotion_id"), promotionJsons.get(i));
                }

                SecureStorage.getInstance().save("PROMOTION_CONTENT", mapping.toString());

                Logger.logDebug("save Promotion Data When Loading Finished for offline");
            } catch (Exception ex) {
                Logger.logError("savePromotionDataWhenLoadingFinished");
            }
        }
    }

    /**
     * Parses each campaign from cached content only; a campaign with no cached entry is parsed
     * with null, which just counts it.
     */
    private void restoreFromCache(@NonNull final List<JSONObject> campaigns, @Nullable final JSONObject promotionContent) {
        try {
            for (JSONObject camp : campaigns) {
                long campaignId = camp.optLong("_id");
                JSONObject promoJson = getCachedPromotion(String.valueOf(campaignId), promotionContent);
                parsePromotion(promoJson, camp, true, promotionContent);
            }

        } catch (Exception ex) {
            Logger.logError(ex.getLocalizedMessage());
        }
    }

    @Nullable
    private JSONObject getCachedPromotion(String promotionId, @Nullable final JSONObject promotionContent) {
        try {

            if (promotionContent == null) {
                return null;
            }

            return promotionContent.optJSONObject(promotionId);
        } catch (Exception ex) {
            Logger.logError(ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Uses the cache only when both stored objects exist and the campaign's revision matches the
     * stored one; returns true only after the cached content was parsed.
     */
    private boolean tryLoadFromCache(long promotionId, @NonNull final JSONObject promotionData, @Nullable final JSONObject loadedPromotions, @Nullable final JSONObject promotionContent) {
        try {

            if (loadedPromotions != null) {
                JSONArray loaded = loadedPromotions.optJSONArray("*");

                if (promotionContent != null) {
                    // If the stored data has no "*" array, loaded is null, the loop throws, and
                    // the catch returns false so the campaign is fetched.
                    for (int i = 0; i < loaded.length(); i++) {
                        JSONObject jsonObj = (JSONObject) loaded.get(i);
                        // A campaign with revision "5" matching stored revision "5" is read from
                        // the cache; stored "4" leaves it to the network.
                        if (promotionId == jsonObj.optLong("_id") && promotionData.optString("revision_id").equals(jsonObj.optString("revision_id"))) {
                            Logger.logDebug("promotion : " + promotionId + " has the same revisionId, taking promotion from the cache");
                            JSONObject content = promotionContent.optJSONObject(String.valueOf(promotionId));
                            // A matching revision without cached content still needs a network
                            // fetch.
                            if(content == null) {
                               return false;
                            }
                            parsePromotion(content, promotionData, true, promotionContent);
                            return true;
                        }
                    }
                }
            }

            return false;

        } catch (Exception ex) {
            Logger.logError("Failed to handle with cached promotion");
            return false;
        }
    }

    /**
     * Runs on a new background thread, so it may finish before or after the content loads; it
     * clears oblist attributes for promotions no longer in the response.
     */
    private void removeStaleOnBoardingAttributes(@NonNull final List<JSONObject> campaigns) {
        if (!campaigns.isEmpty()) {
            Thread oblistAttrThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Map<String, ?> storedAttributes = UserData.getInstance().getAttributes().getAttributesMap();
                        final Set<String> onboardingAttrPromotionIds = new HashSet<>();
                        boolean onboardingAttributes = false;

                        if (!storedAttributes.isEmpty()) {
                            for (String key : storedAttributes.keySet()) {
                                // Splitting "oblist_20" on the prefix gives ["", "20"], so the
                                // second part is the promotion id.
                                if (key.startsWith("oblist_")) {
                                    String[] split = key.split("oblist_");
                                    if (split.length > 1) {
                                        onboardingAttrPromotionIds.add(split[1]);
                                    }
                                    onboardingAttributes = true;
                                }
                            }

                            // No onboarding attribute is stored, so there is nothing to compare.
                            if (!onboardingAttributes) {
                                return;
                            }

                            final Set<String> allPromotionIds = new HashSet<>();
                            for (JSONObject req : campaigns) {
                                allPromotionIds.add(Long.toString(req.optLong("_id")));
                            }

                            // With stored oblist_10 and oblist_20 and only campaign 10 in the
                            // response, oblist_20 is set to null.
                            for (String key : onboardingAttrPromotionIds) {
                                if (!allPromotionIds.contains(key)) {
                                    ABBI.setUserAttribute("oblist_" + key, null);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger.logError("failed to remove unnecessary onBoarding attribute " + ex.getMessage());
                    }
                }
            });
            oblistAttrThread.start();
        }
    }
}
