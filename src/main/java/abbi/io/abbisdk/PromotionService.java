/*
 * Fetches promotions, campaign labels, languages, segmentation elements and views, and goals from
 * the API base URL supplied by the event manager, parses the JSON replies and hands the results to
 * caller-supplied callback interfaces. It also posts capture, recapture and promotion results,
 * performs power-mode login, checks an app key with a GET, and uploads screenshots. Each list
 * fetch builds its URL, replaces the matching field with a fresh collection, then posts through
 * sendRequest; the success callback parses into that field and passes the same field instance to
 * the caller. Parse exceptions are logged and swallowed, so callers still get a callback with
 * whatever was parsed before the failure.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionService {

    /**
     * Replaced with a new list by getPromotions, getSegmentations and getGoals before their
     * requests, filled by parsePromotions, and handed by reference to onPromotionsLoaded; a list
     * given to an earlier caller is not emptied by a later fetch.
     */
    private ArrayList<WMPromotionObject> promotions = new ArrayList<>();
    /**
     * Replaced by getLabels and filled by parseLabels with one BubbleLabel per key of the first
     * campaignLabels entry.
     */
    private ArrayList<BubbleLabel> labels = new ArrayList<>();
    /**
     * Maps language name to url; a repeated name keeps the last url read, and a missing field
     * becomes an empty string because optString defaults to "".
     */
    private HashMap<String, String> languages = new HashMap<>();

    /**
     * With promotionId null the URL ends in protected/promotions; with "42" it ends in
     * protected/promotions/42. appId and auth go into the request body via sendRequest, and
     * onError may receive a null error.
     */
    public void getPromotions(@Nullable String promotionId, @Nullable String appId, @Nullable String auth, @NonNull final PromotionsCallback callback) {
        StringBuilder builder = new StringBuilder();
        builder.append(EventTracker.getInstance().getEventManager().getDtApiUrl()).append("protected/promotions");
        if (promotionId != null) {
            builder.append("/").append(promotionId);
        }

        String url = builder.toString();

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.logDebug("getPromotions httpCallCompletedWithOk");
                parsePromotions(jsonObject);
                callback.onPromotionsLoaded(promotions);
            }

            @Override
            public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                callback.onError(error);
            }
        };
        // clear old promotions
        promotions = new ArrayList<>();

        sendRequest(url, appId, auth, responseCallback);
    }

    /**
     * Same flow as getPromotions, but a failure reaches the caller only as onFailure with no error
     * detail.
     */
    public void getLabels(@Nullable String appId, @Nullable String auth, @NonNull final LabelsCallback callback) {
        String url = EventTracker.getInstance().getEventManager().getDtApiUrl() + "protected/campaignlabels";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.logDebug("getLabels httpCallCompletedWithOk");
                parseLabels(jsonObject);
                callback.onLabelsLoaded(labels);
            }

            @Override
            public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                callback.onFailure();
            }
        };

        // clear old labels
        labels = new ArrayList<>();

        sendRequest(url, appId, auth, responseCallback);
    }

    /**
     * Same flow as getPromotions; the success callback receives the languages map, filled from a
     * top-level languages array.
     */
    public void getLanguages(@Nullable String appId, @Nullable String auth, @NonNull final LanguagesCallback callback) {
        String url = EventTracker.getInstance().getEventManager().getDtApiUrl() + "protected/languages";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.logDebug("getLanguages httpCallCompletedWithOk");
                parseLanguages(jsonObject);
                callback.onLanguagesLoaded(languages);
            }

            @Override
            public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                callback.onError(error);
            }
        };

        // clear old languages
        languages = new HashMap<>();

        sendRequest(url, appId, auth, responseCallback);
    }

    /**
     * Reads data[0].promotions, and when that key is absent treats the data array itself as the
     * promotion list: {"data":[{"promotions":[p1,p2]}]} and {"data":[p1,p2]} both add p1 and p2. A
     * missing or empty data array throws inside the try, which is logged and leaves the list
     * empty.
     */
    private void parsePromotions(@Nullable JSONObject response) {
        try {
            if (response != null) {
                Logger.logDebug("==========getAllCampaigns Success.");

                JSONArray dataArray = response.optJSONArray("data");
                JSONArray promotionArray = dataArray.getJSONObject(0).optJSONArray("promotions");
                if (promotionArray == null) {
                    promotionArray = response.optJSONArray("data");
                }
                for (int i = 0; i < promotionArray.length(); i++) {
                    JSONObject item = promotionArray.getJSONObject(i);
                    // toPromotionObject returns null on failure and that null is still added, so
                    // the list can hold null entries.
                    WMPromotionObject object = toPromotionObject(item);
                    promotions.add(object);
                }

                // Dispatched with no payload, and only once every entry has been converted; an
                // exception part-way skips it while keeping the entries already added.
                BroadcastBus.getInstance().dispatch("walkme.sdk.START_POWER_USER_MODE", null);
            } else {
                Logger.logError("content promotion of id %s returned empty.");
            }
        } catch (Exception e) {
            Logger.logError("===ERR getAllCampaigns " + e.getLocalizedMessage());
        }
    }

    /**
     * Only the first object of data[0].campaignLabels is read; each of its keys becomes a label
     * holding that key's value, or null when the value is not an object, in the order
     * JSONObject.keys yields them.
     */
    private void parseLabels(@Nullable JSONObject response) {
        try {
            if (response != null) {
                Logger.logDebug("==========getAllLabels Success.");

                JSONArray dataArray = response.optJSONArray("data");

                if (dataArray != null) {
                    JSONArray labelsArray = dataArray.getJSONObject(0).optJSONArray("campaignLabels");
                    // A missing campaignLabels key makes labelsArray null and throws here, which
                    // the catch logs; an empty array adds nothing.
                    if (labelsArray.length() > 0) {
                        JSONObject item = labelsArray.getJSONObject(0);
                        if (item != null) {
                            Iterator<String> keys = item.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                labels.add(new BubbleLabel(key, item.optJSONObject(key)));
                            }
                        }
                    }
                }


            } else {
                Logger.logError("content promotion of id %s returned empty.");
            }
        } catch (Exception e) {
            Logger.logError("===ERR getAllCampaigns " + e.getLocalizedMessage());
        }
    }

    /**
     * Unlike the other parsers, this one reads a top-level languages array rather than one nested
     * under data.
     */
    private void parseLanguages(@Nullable JSONObject response) {
        try {
            if (response != null) {
                Logger.logDebug("==========GetAllLanguages Success.");

                JSONArray languageArray = response.optJSONArray("languages");

                if (languageArray != null) {
                    for (int i = 0; i < languageArray.length(); i++) {
                        // An entry that is not a JSON object makes this cast throw; the catch
                        // stops the loop and keeps the languages already put.
                        JSONObject language = (JSONObject) languageArray.get(i);
                        if (language != null) {
                            languages.put(language.optString("name"), language.optString("url"));
                        }
                    }
                }
            } else {
                Logger.logError("languages returned empty.");
            }
        } catch (Exception e) {
            Logger.logError("===ERR getAllLanguages " + e.getLocalizedMessage());
        }
    }

    /**
     * The content field holds Base64-encoded JSON; when it decodes to null an empty object is used
     * so mergeMetaData still runs with the promotion's own fields. Returns null when the merge
     * gives null or any step throws, so callers must allow a null result.
     */
    @Nullable
    public static WMPromotionObject toPromotionObject(@NonNull JSONObject promotion) {
        try {
            JSONObject content = JsonUtils.decodeBase64ToJson(promotion.optString("content"));
            if (content == null) {
                content = new JSONObject();
            }
            JSONObject handledPromotion = PromotionLoader.mergeMetaData(promotion, content);
            if (handledPromotion != null) {
                // org.json's put with a null value removes the key, so missing campaign_labels or
                // context leave those keys absent, while optString makes campaign_revision_id
                // always present, as "" when revision_id is missing.
                handledPromotion.put("campaign_labels", promotion.optJSONArray("campaign_labels"));
                handledPromotion.put("context", promotion.optJSONObject("context"));
                handledPromotion.put("campaign_revision_id", promotion.optString("revision_id"));
            }

            return handledPromotion != null ? WMPromotionObject.promotionWithData(handledPromotion) : null;
        } catch (Exception e) {
            Logger.logError("failed to create WMPromotionObject " + e.getMessage());
            return null;
        }
    }

    /**
     * Posts the payload as given to the caller's URL, without the user-data body and auth fields
     * that sendRequest adds.
     */
    public void sendCaptureResult(String url, JSONObject payload, @NonNull final CaptureResultCallback callback) {
        // Passes false to sendPost, as sendRequest and the other result senders do.
        EventTracker.getInstance().getEventManager().sendPost(payload, url, false, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.logDebug("sendCaptureResult Success");
                callback.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                Logger.logError("sendCaptureResult FAILED");
                callback.onError(error);

            }

        });
    }

    public void sendReCaptureResult(String url, JSONObject payload, @NonNull final CaptureResultCallback callback) {
        EventTracker.getInstance().getEventManager().sendPost(payload, url, false, new ResponseCallback() {
            @Override
            public void onSuccess(@Nullable JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.logDebug("sendReCaptureResult Success");
                // A reply that succeeds at HTTP level but carries status 101 is reported through
                // onError with the message "101"; a missing status reads as 0 through optInt and
                // goes to onSuccess.
                if(jsonObject != null && jsonObject.optInt("status") == 101) {
                    callback.onError(new Error("101"));
                } else {
                    callback.onSuccess(jsonObject);
                }
            }

            @Override
            public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                Logger.logError("sendReCaptureResult FAILED");
                callback.onError(error);

            }

        });
    }

    public void sendPromotionResult(@NonNull String url, JSONObject payload, @NonNull final CaptureResultCallback callback) {
        // Replaces every occurrence of segmentations, so a URL ending in apps/7/segmentations/3 is
        // posted to apps/7/promotions/3.
        url = url.replace("segmentations","promotions");

        EventTracker.getInstance().getEventManager().sendPost(payload, url, false, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.logDebug("sendCaptureResult Success");
                callback.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                Logger.logError("sendCaptureResult FAILED");
                callback.onError(error);

            }

        });
    }

    /**
     * Requests the element and view categories for the app, with appId in the path (an empty
     * segment when null). sendRequest gets null appId, so the body carries no x-abbi-key. Both
     * lists are parsed from the same reply and delivered together.
     */
    public void getSegmentations(@Nullable String appId, @Nullable String auth, @NonNull final SegmentationsCallback callback) {

        String url = EventTracker.getInstance().getEventManager().getDtApiUrl() + "private/apps/" + (appId != null ? appId : "") + "/segmentations?qsrc=sdk&categories=[\"element\",\"view\"]";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.logDebug("getPromotions httpCallCompletedWithOk");
                // Each parser catches its own exceptions and returns a non-null list, so
                // onSegmentationsLoaded always receives two lists, possibly empty.
                List<CampaignRecord> elements = parseElements(jsonObject);
                List<TrackingKeys> views = parseViews(jsonObject);
                callback.onSegmentationsLoaded(elements, views);
            }

            @Override
            public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                Logger.logDebug("getPromotions httpCallCompletedWithOk");
                callback.onError(error);
            }
        };

        // clear old promotions
        promotions = new ArrayList<>();

        sendRequest(url, null, auth, responseCallback);
    }

    /**
     * data[0].elements is an object keyed by element id; each value becomes a CampaignRecord in
     * key iteration order, and a value that is not an object is passed as null. A missing data
     * array throws and is logged, returning an empty list.
     */
    @NonNull
    private List<CampaignRecord> parseElements(@NonNull JSONObject response) {

        List<CampaignRecord> records = new LinkedList<>();

        try {
            JSONObject data = response.optJSONArray("data").optJSONObject(0);
            JSONObject elements = data.optJSONObject("elements");

            if (elements != null) {
                Iterator<String> keys = elements.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    JSONObject element = elements.optJSONObject(next);
                    records.add(new CampaignRecord(element));

                }

            }


        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }


        return records;
    }

    /**
     * Maps each views entry as id to the tertiary key, name to the key and data to the secondary
     * key, with missing fields as "". A non-object entry throws and is logged, returning the views
     * built before it.
     */
    @NonNull
    private List<TrackingKeys> parseViews(@NonNull JSONObject data) {
        List<TrackingKeys> views = new LinkedList<>();
        try {

            JSONArray dataJsonArr = data.optJSONArray("data").optJSONObject(0).optJSONArray("views");
            if (dataJsonArr != null && dataJsonArr.length() != 0) {

                for (int i = 0; i < dataJsonArr.length(); i++) {
                    TrackingKeys item = new TrackingKeys();
                    item.setTertiaryKey(dataJsonArr.optJSONObject(i).optString("id"));
                    item.setKey(dataJsonArr.optJSONObject(i).optString("name"));
                    item.setSecondaryKey(dataJsonArr.optJSONObject(i).optString("data"));
                    views.add(item);
                }
            }

        } catch (Exception e) {
            Logger.logError("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return views;
    }

    /**
     * Requests only the goal category; the reply is converted by parseGoals and, like
     * getSegmentations, the body carries no x-abbi-key.
     */
    public void getGoals(String appId, @Nullable String auth, @NonNull final GoalsCallback callback) {
        String url = EventTracker.getInstance().getEventManager().getDtApiUrl() + "private/apps/" +
                appId + "/segmentations?qsrc=sdk&categories=[\"goal\"]";

        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(@NonNull JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.logDebug("getPromotions httpCallCompletedWithOk");
                List<GoalRecord> goalList = parseGoals(jsonObject);
                callback.onGoalsLoaded(goalList);
            }

            @Override
            public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                Logger.logDebug("getPromotions httpCallCompletedWithOk");
                callback.onError(error);
            }
        };

        // clear old promotions
        promotions = new ArrayList<>();

        sendRequest(url, null, auth, responseCallback);
    }

    /**
     * Starts from the user data JSON; put with a null auth removes the key, qsrc is always set to
     * sdk, and x-abbi-key is added only for a non-null appId. If a put throws, the error is logged
     * and the request is still sent with the keys set so far; a null body is posted as null.
     */
    private void sendRequest(String url, @Nullable String appId, @Nullable String auth, @NonNull ResponseCallback callback) {
        UserData userData = UserData.getInstance();
        JSONObject body = userData.toJson();
        try {
            if (body != null) {
                body.put("auth", auth);
                body.put("qsrc", "sdk");
                if (appId != null) {
                    body.put("x-abbi-key", appId);
                }
            }
        } catch (Exception ex) {
            Logger.logError(ex.toString());
        }
        EventTracker.getInstance().getEventManager().sendPost(body, url, false, callback);
    }

    /**
     * Sends a GET with an empty JSON body, using appId both in the path and as the auth query
     * parameter; the reply body is ignored and only success or failure reaches the callback.
     */
    public void checkWhoAmI(@NonNull final AuthCallback callback, String appId) {
        String url = EventTracker.getInstance().getEventManager().getDtApiUrl() + "private/whoAmI/" + appId + "?auth=" + appId;
        EventTracker.getInstance().getEventManager().sendGet(new JSONObject(), url, false, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                callback.onWhoAmISuccess();
            }

            @Override
            public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                callback.onWhoAmIFailure();
            }
        });
    }

    /**
     * Power mode login.
     *
     * @param payload  login payload
     * @param callback implementation for login result.
     * @param url      url to use instead of the default auth url - use null for the default
     */
    public void powerModeLogin(@Nullable JSONObject payload, @NonNull final CaptureResultCallback callback, @Nullable String url) {
        // Default login endpoint is the API base URL followed by auth; a non-null url argument
        // replaces it entirely.
        String loginUrl = EventTracker.getInstance().getEventManager().getDtApiUrl() + "auth";
        if (url != null) {
            loginUrl = url;
        }
        // Only this call passes true to sendPost; the others pass false.
        EventTracker.getInstance().getEventManager().sendPost(payload, loginUrl, true, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject, Map<String, List<String>> responseHeaders) {
                Logger.logDebug("getPowerModeLogin Success");
                callback.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(@Nullable JSONObject jsonObject, @Nullable Error error) {
                Logger.logError("getPowerModeLogin FAILED");
                String msg = "";
                try {
                    // Takes the message from data.msg: a null reply gives "", a reply without msg
                    // gives "", and a reply without a data object throws, which falls back to the
                    // connection-failed text below.
                    msg = jsonObject != null ? jsonObject.optJSONObject("data").optString("msg") : "";
                } catch (Exception ex) {
                    msg = "connection failed please try again";
                }

                callback.onError(new Error(msg));

            }

        });
    }

    /**
     * Maps each goal as id to id, name to goalId and type to tag. The enabled flag is read as
     * text, so a JSON true becomes "true" and sets consumed, while a missing flag becomes "" and
     * parses as false. A malformed entry stops the loop with earlier goals kept.
     */
    @NonNull
    public List<GoalRecord> parseGoals(@NonNull JSONObject response) {

        List<GoalRecord> records = new LinkedList<>();

        try {
            JSONArray goals = response.optJSONArray("data").optJSONObject(0).optJSONArray("goals");
            if (goals != null && goals.length() != 0) {
                for (int i = 0; i < goals.length(); i++) {
                    GoalRecord record = new GoalRecord();
                    record.setId(goals.optJSONObject(i).optString("id"));
                    record.setGoalId(goals.optJSONObject(i).optString("name"));
                    record.setTag(goals.optJSONObject(i).optString("type"));
                    record.setConsumed(Boolean.parseBoolean(goals.optJSONObject(i).optString("enabled")));
                    records.add(record);
                }
            }
        } catch (Exception e) {
            Logger.logError("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return records;
    }


    /**
     * Returns silently when server or file is null; the file is decoded at full size and its
     * description is sent in the slot where uploadBytes sends its uuid.
     */
    public void uploadFile(@Nullable String server, @Nullable File imageFile, @Nullable String description, @Nullable String auth) {
        if (server == null || imageFile == null) {
            return;
        }
        EventTracker.getInstance().getEventManager().uploadScreenshot(server, BitmapFactory.decodeFile(imageFile.getAbsolutePath()), description, null, auth);

    }

    /**
     * Same upload path as uploadFile, but the bytes are decoded by JsonUtils.decodeSampledBitmap
     * and the alias is forwarded.
     */
    public void uploadBytes(@Nullable String server, @Nullable byte[] imageFile, String uuid, @Nullable String auth, @Nullable String alias) {
        if (server == null || imageFile == null) {
            return;
        }

        EventTracker.getInstance().getEventManager().uploadScreenshot(server, JsonUtils.decodeSampledBitmap(imageFile), uuid, alias, auth);
    }

    public interface PromotionsCallback {
        /**
         * Receives the service's own promotions field rather than a copy made here, and it may
         * contain null entries.
         */
        void onPromotionsLoaded(ArrayList<WMPromotionObject> promotionObjects);
        void onError(@Nullable Error error);
    }

    public interface LabelsCallback {
        void onLabelsLoaded(ArrayList<BubbleLabel> labels);
        void onFailure();
    }

    public interface LanguagesCallback {
        void onLanguagesLoaded(HashMap<String, String> languages);
        void onError(@Nullable Error error);
    }

    /**
     * Shared by the capture, recapture and promotion result senders and by powerModeLogin; onError
     * may receive null.
     */
    public interface CaptureResultCallback {
        void onSuccess(@Nullable JSONObject response);
        void onError(@Nullable Error error);
    }

    public interface SegmentationsCallback {
        /**
         * Both lists are built as LinkedLists by the parsers and are never null.
         */
        void onSegmentationsLoaded( List<CampaignRecord> elements,  List<TrackingKeys> views);
        void onError(@Nullable Error error);
    }

    public interface GoalsCallback {
        void onGoalsLoaded(List<GoalRecord> goalList);
        void onError(@Nullable Error error);
    }

    /**
     * Carries no detail: success means any reply the event manager accepted, failure means any
     * reported error.
     */
    public interface AuthCallback {
        void onWhoAmISuccess();
        void onWhoAmIFailure();
    }
}
