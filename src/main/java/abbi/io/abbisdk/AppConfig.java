/*
 * Wraps the configuration JSON and offers read-only lookups into it: a promotion by id, the user's
 * session count, the app element map and the element conditions used by all promotion filters.
 * Each lookup catches its own errors and logs them. It then returns an empty object, null or a
 * partial list instead of throwing.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AppConfig {
	private final JSONObject json;
	@Nullable
	private String sessionCount;

	public AppConfig(JSONObject config) {
		this.json = config;
	}

	@Override
	public String toString() {
		return json.toString();
	}

	public JSONObject getPromotionById(long promotionId) {
		try {
			return json.getJSONObject("promotions").getJSONObject(String.valueOf(promotionId));
		} catch (Exception e) {

			Logger.logError("getPromotionDataById() Exception error: %s", e.getMessage());
			return new JSONObject();
		}
	}

	@Nullable
	public String getSessionCount() {
		// The first successful read is cached. A failed read leaves the cache null, so the next
		// call tries again.
		if (sessionCount == null) {
			try {
				sessionCount = json.getJSONObject("user").getString("SESSION_CNT");
				return sessionCount;
			} catch (Exception e) {
				Logger.logError("getSessionCNT() Exception error: %s", e.getMessage());
			}
		} else {
			return sessionCount;
		}

		return null;
	}

	@Nullable
	public JSONObject getElements() {
		try {
			return json.getJSONObject("app").optJSONObject("elements") == null ? null
				: json.getJSONObject("app").optJSONObject("elements");
		} catch (Exception e) {

			Logger.logError("getElements() Exception error: %s", e.getMessage());
			return null;
		}
	}

	@NonNull
	public List getFilterConditions() {
		List conditions = new ArrayList<>();
		try {
			JSONObject promotions = json.getJSONObject("promotions");
			// Collects conditions from every promotion. An entry that is not an object makes item
			// null, and the resulting exception ends the loop, so the list gathered so far is
			// returned.
			Iterator i = promotions.keys();
			JSONObject item;
			String key;
			JSONObject filter;
			while (i.hasNext()) {
				key = (String) i.next();
				item = promotions.optJSONObject(key);
				filter = item.optJSONObject("filter");
				if (filter != null) {
					conditions.addAll(JsonUtils.extractInteractedElements(filter.optString("expression")));
				}
			}
		} catch (Exception e) {
			Logger.logError("getPromotionDataById() Exception error: %s", e.getMessage());
		}

		return conditions;
	}
}
