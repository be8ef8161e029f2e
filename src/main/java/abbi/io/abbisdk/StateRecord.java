/*
 * A serializable record of a nullable state string and a nullable time, which converts to and from
 * a JSONObject using the keys "state" and "time".
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

import org.json.JSONObject;

public class StateRecord implements Serializable {

    @Nullable
    private String  state;
    @Nullable
    private Long    time;

    @Nullable
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Nullable
    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
             jsonObj.put("state", state);
             // With org.json, putting a null value removes the key, so a null state or time is
             // left out of the output.
             jsonObj.put("time",  time);
        } catch (Exception e){
            Logger.logError("" + e.getMessage());
        }
        return jsonObj;
    }

    public void fromJson(@NonNull JSONObject json) {
        try {
            // optString falls back to "" and optLong to 0 when a key is missing, so neither field
            // is null after this call.
            this.state  = json.optString("state");
            this.time   = json.optLong("time");
        } catch (Exception e) {
            Logger.logError("" + e.getMessage());
        }
    }
}
