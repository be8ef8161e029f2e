/*
 * Checks the simulated power mode UserData builds from the ids stored under SIMULATE_ENTRY, and
 * that clearGoalNames empties the stored goal names. pmodeFor writes both id lists, then clears
 * and rebuilds the UserData instance so it reads them afresh. A non-null result is Base64 of a
 * JSON object.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** How the ids Simulate stores become the next start's x-abbi-pmode, and what stopping clears. */
@RunWith(RobolectricTestRunner.class)
public class PowerModeSimulateIdsTest {

    /** The pmode a start built now would send, with the given stored ids (null: none stored). */
    private static String pmodeFor(String promotions, String goals) {
        SdkPreferences.getInstance().putDefaultValue(PowerModeScreens.SIMULATE_ENTRY, "POWER_MODE_SIMULATE_PROMOTIONS", promotions);
        SdkPreferences.getInstance().putDefaultValue(PowerModeScreens.SIMULATE_ENTRY, "POWER_MODE_SIMULATE_GOALS_IDS", goals);
        // clearInstance comes before getInstance so that the value is built from the ids just
        // stored.
        UserData.clearInstance();
        return UserData.getInstance().getSimulatedPowerMode();
    }

    @Test
    public void storedIdListsBecomeThePmodeIds() throws Exception {
        // A trailing comma is accepted: 1000,1001, gives [1000,1001], and an empty goals string
        // gives [].
        JSONObject pmode = new JSONObject(new String(Base64.decode(pmodeFor("1000,1001,", ""), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("[1000,1001]", pmode.getJSONArray("promotion_ids").toString());
        assertEquals("[]", pmode.getJSONArray("action_ids").toString());
        assertEquals("simulate", pmode.getString("mode"));
    }

    @Test
    public void noOrMalformedStoredIdsSendNoPmode() {
        assertNull(pmodeFor(null, null));
        // A space after a comma makes the list malformed: with 1000, 1001, no pmode is built at
        // all, even though the goals list 1090, is well formed.
        assertNull(pmodeFor("1000, 1001,", "1090,"));
    }

    @Test
    public void clearingGoalNamesForgetsTheLastSimulationsGoals() {
        HashMap<Long, String> names = new HashMap<>();
        names.put(1090L, "signed_up");
        SdkPreferences.getInstance().saveToPrefsAsync(SdkPreferences.defaultPrefsName, SdkPreferences.sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES", names);
        // The names are saved through saveToPrefsAsync, so the test polls getGoalNames for up to
        // 5000 ms instead of reading once.
        assertTrue(HostApp.await(() -> names.equals(SdkPreferences.getInstance().getGoalNames()), 5000));
        SdkPreferences.getInstance().clearGoalNames();
        assertTrue(SdkPreferences.getInstance().getGoalNames().isEmpty());
    }
}
