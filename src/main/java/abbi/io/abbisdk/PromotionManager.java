/*
 * Holds the current promotion data and the launcher and interstitial promos waiting to be shown,
 * as one process-wide instance. setPromoData2 stores the raw JSON, builds a PromotionLoader from
 * it and persists it; getPromo, dismissPromo and restartPromoData2 then work through that loader.
 * Display is gated by two pending flags that start true: markPending clears them, and the show
 * methods then present each stored promo and set its flag again, so each markPending allows at
 * most one display of each promo.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class PromotionManager {

    private static final PromotionManager INSTANCE = new PromotionManager();

    @NonNull
    public static PromotionManager getInstance() {
        return INSTANCE;
    }

    private PromotionManager() {
    }

    private JSONObject promoJson = new JSONObject();

    @Nullable
    private PromotionLoader promoSnapshot;

    @Nullable
    private AppConfig promoConfig;

    private boolean simulateMode = false;

    private boolean launcherPending = true;

    private boolean promoLocked = false;

    private boolean interstitialPending = true;

    @Nullable
    private WMPromotionObject interstitialPromo;

    @Nullable
    private WMPromotionObject launcherPromo;

    /**
     * The only synchronized method. The raw JSON is kept so restartPromoData2 can rebuild the
     * loader, and it is written to SecureStorage under PROMOTION_DATA except in recovery state. If
     * the loader constructor throws, promoJson already holds the new data while snapshot and
     * config keep the old ones.
     */
    public synchronized void setPromoData2(@NonNull JSONObject jsonArray, boolean isNew) {

        try {
            this.promoJson = jsonArray;
            this.promoSnapshot = new PromotionLoader(jsonArray, isNew);
            this.promoConfig = this.promoSnapshot.getContext();

            if (!SessionStateManager.getInstance().isRecoveryState())
                SecureStorage.getInstance().save("PROMOTION_DATA", jsonArray.toString());

        } catch (Exception ex) {
            Logger.logError("setPromoData() crashed. error: " + ex.getMessage());
        }
    }

    /**
     * Clears only the in-memory data; nothing here removes the copy in SecureStorage.
     */
    public void clearPromoData() {
        this.promoJson = new JSONObject();
        this.promoSnapshot = null;
        this.promoConfig = null;
    }

    public void restartPromoData2() {
        try {
            // Rebuilds the loader from the kept JSON with isNew false and leaves promoConfig as it
            // was; with no prior data it builds from an empty object.
            this.promoSnapshot = new PromotionLoader(promoJson, false);
        } catch (Exception ex) {
            Logger.logError("restartPromoData() crashed. error: " + ex.getMessage());
        }
    }

    @Nullable
    public WMPromotionObject getPromo(long promoId) {
        return promoSnapshot != null ? promoSnapshot.getPromotionById(promoId) : null;
    }

    public void dismissPromo(long promoId) {
        if (promoSnapshot != null)
            promoSnapshot.recordDisplay(promoId);
    }

    public void onDataFetched(AppConfig appConfig) {

        // Order: evaluator context first, then impression sampling, then the DATA_FETCHED
        // broadcast with no payload.
        PromotionFilterEvaluator.getInstance().setPromotionContext(appConfig);

        Logger.logInfo("====================== DEFAULT  MODE ====================");

        if (SessionStateManager.getInstance().isRecoveryState()) {
            Logger.logInfo("====================== SIMULATE  MODE ====================");
        }

        refreshUi();
        BroadcastBus.getInstance().dispatch("walkme.sdk.DATA_FETCHED", null);
    }

    private void refreshUi() {
        ImpressionSampler.getInstance().startSampling();
    }

    /**
     * Acts only after markPending cleared the flag, then sets it again even if showPromo skipped
     * the promo or it was null, so one markPending gives one attempt.
     */
    public void showLauncherPromo() {
        if (launcherPending) {
            return;
        }

        showPromo(launcherPromo);
        launcherPending = true;
    }

    public void showInterstitialPromo() {
        if (interstitialPending) {
            return;
        }

        showPromo(interstitialPromo);
        interstitialPending = true;
    }

    private void showPromo(@Nullable WMPromotionObject promo) {
        if (promo != null) {
            // A launcher promo is dropped when the runner already has one; other promos are
            // presented with the start mode from their event data.
            if (promo.isLauncher() && PromotionRunner.getInstance().hasLauncher())
                return;

            PromotionRunner.getInstance().presentPromotion(promo, promo.getPromotionEventsData().getStartMode());
        }

    }

    @Nullable
    public PromotionLoader getPromoSnapshot() {
        return this.promoSnapshot;
    }

    public boolean hasPromoData() {
        return this.promoSnapshot != null;
    }

    private boolean isLauncherPending() {
        return launcherPending;
    }

    private boolean isSimulateMode() {
        return simulateMode;
    }

    private boolean isInterstitialPending() {
        return interstitialPending;
    }

    private boolean isPromoLocked() {
        return promoLocked;
    }

    public void setLauncherPromo(@Nullable WMPromotionObject promoData) {
        this.launcherPromo = promoData;
    }

    public void setInterstitialPromo(@Nullable WMPromotionObject promoData) {
        // Passing null has the same effect as calling clearInterstitialPromo.
        if (promoData == null)
            clearInterstitialPromo();
        else
            this.interstitialPromo = promoData;
    }

    public void clearInterstitialPromo() {
        this.interstitialPromo = null;
    }

    public void clearLauncherPromo() {
        this.launcherPromo = null;
    }

    @Nullable
    public WMPromotionObject getInterstitialPromo() {
        return this.interstitialPromo;
    }

    public void setSimulateFlag(boolean enable) {
        this.simulateMode = enable;

    }

    public void setPromoLocked(boolean locked) {
        this.promoLocked = locked;

    }

    /**
     * Presents whichever promos markPending has released; the show methods repeat the same pending
     * checks.
     */
    public void showPendingPromos() {
        if (!isLauncherPending()) {
            showLauncherPromo();
        }

        if (!isInterstitialPending()) {
            showInterstitialPromo();
        }
    }

    public void markPending() {
        // In simulate mode the launcher flag stays true and launcher display remains blocked; a
        // promo lock does the same for the interstitial.
        if (!isSimulateMode())
            this.launcherPending = false;

        if (!isPromoLocked())
            this.interstitialPending = false;
    }

}
