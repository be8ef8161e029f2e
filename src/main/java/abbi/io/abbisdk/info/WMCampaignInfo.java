/*
 * Holds one campaign's id, optional call-to-action text and call-to-action id, and a WMUserData
 * snapshot built from a JSON object plus the private and public attribute maps; values are set in
 * the constructor and read through getters.
 */
package abbi.io.abbisdk.info;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

import org.json.JSONObject;

/**
 * Campaign information object.
 */
public class WMCampaignInfo {

    @Nullable private String mCampaignCta;
    private String mCampaignId;
    @Nullable private String mCampaignCtaId;
    private WMUserData mUserData;
    @Nullable private Map<String, Object> mCampaignData;

    public WMCampaignInfo(@NonNull JSONObject userDataObj,
                          @Nullable String campaignCta,
                          @Nullable String campaignCtaId,
                          String campaignId,
                          Map<String, Object> privateAttributes,
                          Map<String, Object> userAttributes) {
        this.mCampaignCta = campaignCta;
        this.mCampaignId = campaignId;
        this.mCampaignCtaId = campaignCtaId;
        // Built eagerly, so userDataObj must be non-null; the private map is passed before the
        // public one, matching WMUserData's parameter order.
        this.mUserData = new WMUserData(userDataObj, privateAttributes, userAttributes);
    }

    @Nullable
    public String getCampaignCta() {
        return mCampaignCta;
    }

    public String getCampaignId() {
        return mCampaignId;
    }

    @Nullable
    public String getCampaignCtaId() {
        return mCampaignCtaId;
    }

    public WMUserData getUserData() {
        return this.mUserData;
    }

    @Nullable
    public Map<String, Object> getCampaignData() {
        return mCampaignData;
    }
}
