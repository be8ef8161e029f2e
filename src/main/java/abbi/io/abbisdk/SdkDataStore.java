/*
 * Process-wide singleton holding SDK data shared between screens: the step list, primary and
 * secondary power mode groups, promotions, and a pending queue of bubble labels. Getters return
 * the stored list objects themselves and setters replace them, so the lookup helpers read whatever
 * list was last set. Every list except the pending queue starts as null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SdkDataStore {

    @Nullable
    private static SdkDataStore instance = null;

    @Nullable
    private List<ElementListItem> stepList;

    @Nullable
    private List<PowerModeItem> primaryGroups;
    @Nullable
    private List<PowerModeItem> secondaryGroups;

    @Nullable
    private ArrayList<WMPromotionObject> promotions;

    private ArrayList<BubbleLabel> pendingQueue = new ArrayList<>();

    /**
     * Created on the first call, with no locking.
     */
    @NonNull
    public static SdkDataStore getInstance() {
        if (instance == null) {
            instance = new SdkDataStore();
        }
        return instance;
    }


    @Nullable
    public ArrayList<WMPromotionObject> getPromotions() {
        return this.promotions;
    }

    public void setPromotions(@Nullable ArrayList<WMPromotionObject> promotions) {
        this.promotions = promotions;
    }

    /**
     * Linear scan returning the first promotion with a matching id, or null when none matches or
     * no list is set.
     */
    @Nullable
    public WMPromotionObject findPromotion(long promoId) {
        if (this.promotions == null) {
            return null;
        }

        for (WMPromotionObject promo : this.promotions) {
            if (promo.getPromotionId() == promoId) {
                return promo;
            }
        }

        return null;
    }

    /**
     * Replaces the first promotion with the same id in place; an unknown id or a null list leaves
     * the store unchanged, and nothing is appended.
     */
    public void updatePromotion(WMPromotionObject promo) {
        if (this.promotions == null) {
            return;
        }

        for (int i = 0; i < this.promotions.size(); i++) {
            if (this.promotions.get(i).getPromotionId() == promo.getPromotionId()) {
                this.promotions.set(i, promo);
                break;
            }
        }
    }

    @Nullable
    public List<ElementListItem> getStepList() {
        return this.stepList;
    }

    public void setStepList(@Nullable List<ElementListItem> stepList1) {
        this.stepList = stepList1;
    }

    @Nullable
    public List<PowerModeItem> getSecondaryGroups() {
        return this.secondaryGroups;
    }

    public void setSecondaryGroups(List<PowerModeItem> secondaryGroups) {
        this.secondaryGroups = secondaryGroups;
    }

    @Nullable
    public List<PowerModeItem> getPrimaryGroups() {
        return this.primaryGroups;
    }

    public void setPrimaryGroups(List<PowerModeItem> primaryGroups) {
        this.primaryGroups = primaryGroups;
    }

    /**
     * Matches on row id and skips null entries and entries without a row id; a null id or an unset
     * list yields null.
     */
    @Nullable
    public ElementListItem findStepById(@Nullable String stepId) {

        if (stepId == null) {
            return null;
        }

        if (this.stepList != null) {
            for (int i = 0; i < this.stepList.size(); i++) {
                ElementListItem item = this.stepList.get(i);
                if (item != null && item.getRowId() != null && item.getRowId().equals(stepId)) {
                    return this.stepList.get(i);
                }
            }
        }

        return null;

    }


    /**
     * Replaces the queue object itself; callers holding the previous list keep the old one.
     */
    public void setPendingQueue(ArrayList<BubbleLabel> pendingStack) {
        this.pendingQueue = pendingStack;
    }

    public ArrayList<BubbleLabel> getPendingQueue() {
        return pendingQueue;
    }

}
