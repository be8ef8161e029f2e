/*
 * Keeps the CTAs triggered for each promotion in two sets, one for the current session and one for
 * all earlier sessions, and persists both through SdkPreferences under STORE_NAME. The constructor
 * reloads both sets, markTriggered adds to the current one, and saveCtas folds the current set
 * into the previous one. The query methods then read whichever set they need.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CtaManager {
    @NonNull
    public static String STORE_NAME = "CTA_MANAGER";
    @NonNull
    private static String CURRENT_SESSION_KEY = "CTA_TRIGGERED_CURRENT_SESSION";
    @NonNull
    private static String PREVIOUS_SESSION_KEY = "CTA_TRIGGERED_PREVIOUS_SESSION";
    @Nullable
    private static CtaManager instance = null;
    /**
     * Entries are promotionId,cta strings; the previous set accumulates everything merged in by
     * saveCtas.
     */
    private Set<String> previousSessionCtas = new HashSet<>();
    private Set<String> currentSessionCtas = new HashSet<>();

    private CtaManager() {
        try {
            Object prevCtas = SdkPreferences.getInstance().getUserValue(STORE_NAME, PREVIOUS_SESSION_KEY);
            if (prevCtas != null) {
                // Stored values come back as plain objects, so they are rebuilt from their text;
                // any failure leaves the set empty.
                previousSessionCtas = toStringSet(prevCtas);
            }
            Object currentCtas = SdkPreferences.getInstance().getUserValue(STORE_NAME, CURRENT_SESSION_KEY);
            if (currentCtas != null) {
                currentSessionCtas = toStringSet(currentCtas);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @NonNull
    private HashSet<String> toStringSet(@NonNull Object value) {
        try {
            String curString = value.toString().substring(1, value.toString().length() - 1);
            if (!TextUtils.isEmpty(curString)) {
                String[] ctaArray = curString.split(", ");
                return new HashSet<>(Arrays.asList(ctaArray));
            }
        } catch (Exception ex) {
            Logger.logError("failed to convert Object to hashSet " + ex.getMessage());
        }
        return new HashSet<>();
    }

    @NonNull
    public static CtaManager getInstance() {
        if (instance == null) {
            instance = new CtaManager();
        }
        return instance;
    }

    /**
     * Moves the current session's CTAs into the previous set, clears the current set and persists
     * both. After this call, isTriggeredThisSession is false for every CTA.
     */
    public void saveCtas() {
        if (currentSessionCtas != null) {
            previousSessionCtas.addAll(currentSessionCtas);
            currentSessionCtas.clear();
        }

        SdkPreferences.getInstance().putUserValue(STORE_NAME, CURRENT_SESSION_KEY, currentSessionCtas);
        SdkPreferences.getInstance().putUserValue(STORE_NAME, PREVIOUS_SESSION_KEY, previousSessionCtas);
    }

    public void markTriggered(long promotionId, String cta) {
        try {
            final String campaignCta = String.format("%d,%s", promotionId, cta);
            final String allCampaignCTas = String.format("%d,%s", promotionId, "ANY");
            currentSessionCtas.add(campaignCta);
            currentSessionCtas.add(allCampaignCTas);
            SdkPreferences.getInstance().putUserValue(STORE_NAME, CURRENT_SESSION_KEY, currentSessionCtas);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    public boolean isTriggeredThisSession(String cta) {
        return currentSessionCtas != null && currentSessionCtas.contains(cta);
    }

    public boolean isTriggeredPreviousSession(String cta) {
        return previousSessionCtas != null && previousSessionCtas.contains(cta);
    }

    @NonNull
    public ArrayList<String> getTriggeredCtas(long promotionId) {
        ArrayList<String> actualCtas = new ArrayList<>();
        for (String key : previousSessionCtas) {
            if (key.startsWith(String.valueOf(promotionId) + ",")) {
                String[] splitVal = key.split(",");
                if (splitVal.length > 1 && !splitVal[1].equals("ANY")) {
                    actualCtas.add(splitVal[1]);
                }
            }
        }
        return actualCtas;
    }
}
