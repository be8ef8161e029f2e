/*
 * Tracks one campaign's runtime state: an integer state code, an enabled flag, and visible, seen,
 * dismissed, sticky and pending-trigger flags that callers set. update merges a fresh server state
 * into it, and markTriggered paired with consumePending forms a short-lived trigger check.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

import org.json.JSONObject;

public class CampaignState {
  private int state;
  private CampaignRecord campaign;
  private boolean enabled = false;
  private boolean visible = false;
  private boolean sticky = false;

  public CampaignState(CampaignRecord data, boolean enabled, int state) {
    try {
      campaign = data;
      this.enabled = enabled;
      this.state = state;
    } catch (Exception err) {
      Logger.logError(err.getMessage());
    }
  }

  public @Nullable ElementDescription getData() {
    return campaign.getData();
  }

  public CampaignRecord getCampaign() {
    return campaign;
  }

  public boolean isDataActive() {
    return campaign.getData() != null && campaign.getData().hasWebElemDesc();
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void update(int state, JSONObject data, boolean enabled) {
    // Incoming 0 while holding 1, or incoming 1 while holding 0, moves the state to 2; any other
    // incoming value leaves the stored state as it was.
    if ((state == 0 && this.state == 1) ||
        (state == 1 && this.state == 0)) {
      this.state = 2;
    }
    // An update carrying state 1 leaves enabled unchanged.
    if (state != 1) {
      this.enabled = enabled;
    }
    campaign.fillMissingFields(data);
  }

  public boolean isVisible() {
    return visible;
  }

  private boolean seen = false;

  public boolean isSeen() {
    return seen;
  }

  private boolean dismissed = false;

  public boolean isDismissed() {
    return dismissed;
  }

  private boolean pending = false;
  private long triggeredAt = -1;

  public boolean consumePending() {
    // True if a trigger is still pending or one happened under 1000 ms ago. For example, with a
    // mark at t, consuming at t+400 returns true twice in a row, since only pending is cleared.
    // Before any markTriggered, triggeredAt is -1, so the time test fails.
    boolean consumed = pending || System.currentTimeMillis() - triggeredAt < 1000;
    pending = false;
    return consumed;
  }

  public void setVisible(boolean value) {
    visible = value;
  }

  public void setSeen(boolean value) {
    seen = value;
  }

  public void setDismissed(boolean value) {
    dismissed = value;
  }

  public void markTriggered() {
    pending = true;
    triggeredAt = System.currentTimeMillis();
  }

  public boolean isSticky() {
    return sticky;
  }

  public void setSticky(boolean sticky) {
    this.sticky = sticky;
  }
}
