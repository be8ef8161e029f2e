/*
 * Captures a screen element, from either a native view or an element inside a WebView, for
 * recording a walkthrough step, and serializes it to JSON. The constructors describe the view and
 * record the current screen id, the action, a label, the on-screen position and a screen title.
 * Setters add skippable, tap and swipe options afterwards, and toJson combines everything,
 * deriving an id and a fallback label from the element description. Failures during construction
 * are logged and leave the remaining fields at their defaults.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * describes a walkthrough element
 **/
public class WalkthroughElement {
	@Nullable
	private ElementDescription element = null;
	@Nullable
	private String webElementDescription;
	@Nullable
	private String artifactLabel;
	/**
	 * Screen id from EventTracker. It stays empty if construction fails before it is read, and it
	 * is also the source of the fallback title.
	 */
	private String currentScreen = "";
	@NonNull
	private String screenTitle = "";
	@Nullable
	private String action;
	private String position = "";
	private boolean skippable;
	private boolean dismissOnAnyTap;
	@Nullable
	private String swipeDirection;
	private int swipeSensitivity;

	/**
	 * Constructor used for web elements.
	 */
	public WalkthroughElement(@NonNull WebView view, @NonNull Activity referer, @NonNull ElementInfo element, @Nullable String action, @Nullable String elementLabel) {
		try {
			// Describes the WebView itself, then attaches the web element's description so the
			// JSON marks the element as hybrid.
			this.element = ViewDescriber.describeView(view, true);
			this.webElementDescription = element.getDescription();
			if (this.element != null) {
				this.element.setWebElemDesc(element);
			}
			currentScreen = EventTracker.getInstance().getCurrentView();
			this.action = action;
			this.artifactLabel = elementLabel;
			computePosition(view, referer);
			setScreenTitle(referer);
		} catch (Exception e) {
			Logger.logError("failed to build WT element " + e.getMessage());
		}
	}

	/**
	 * returns JSON object describing the element
	 */
	@NonNull
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		try {
			if (element != null) {
				JSONObject elementJson = element.toJson();
				elementJson.put("web_element_description", webElementDescription);
				String elementDataString = elementJson.toString();
				obj.put("artifact_data", elementDataString);
				// The id is the CRC32 of the exact string stored as artifact_data, so identical
				// descriptions get identical ids.
				obj.put("artifact_id", Crc32Util.checksum(elementDataString));

				// When no label was given, the first path entry with a non-empty idName is used.
				// For a path [{idName:""},{idName:"btn_ok"}] the loop sets "" and then "btn_ok"
				// and stops. With no match, the label ends as "".
				if (artifactLabel == null || artifactLabel.equals("")) {
					JSONArray pathArray = elementJson.optJSONArray("path");
					if (pathArray != null && pathArray.length() > 0) {
						for (int i = 0; i < pathArray.length(); i++) {
							JSONObject pathItem = pathArray.getJSONObject(i);
                            String idName = pathItem.optString("idName");
                            if (idName != null && !idName.isEmpty()) {
                                artifactLabel = idName;
                                break;
                            }
                            artifactLabel = "";
                        }
                    }
                }

				obj.put("artifact_label", artifactLabel);
			}

			obj.put("view_id", currentScreen);
			obj.put("view_name", screenTitle);
			obj.put("action", action);
			obj.put("position", position);
			obj.put("type", "element");
			if (element != null) {
				obj.put("is_hybrid", element.hasWebElemDesc());
			}
			obj.put("skippable", skippable);
			obj.put("dismiss_on_any_tap", dismissOnAnyTap);

			if ("swipe".equals(action)) {
				obj.put("swipe_direction", swipeDirection);
				// The stored sensitivity is inverted on output: a sensitivity of 30 is sent as
				// "70".
				obj.put("swipe_sensitivity", Integer.toString(100 - swipeSensitivity));
			}

		} catch (Exception e) {
			Logger.logError("failed to create json object " + e.getMessage());
		}
		return obj;
	}

	/**
	 * new WalkthroughElement from android resource View
	 */
	public WalkthroughElement(View androidView, @NonNull Activity referer) {
		try {
			this.element = ViewDescriber.describeView(androidView, true);
			this.currentScreen = EventTracker.getInstance().getCurrentView();
			// Text fields are recorded as input actions, and every other view as a click.
			if (androidView instanceof EditText) {
				this.action = "input";
			} else {
				this.action = "click";
			}
			this.artifactLabel = DisplayUtils.getViewLabel(androidView);
			computePosition(androidView, referer);
			setScreenTitle(referer);
		} catch (Exception e) {
			Logger.logError("failed to create WalkthroughElement " + e.getMessage());
		}
	}

	/**
	 * computes the position of the element in the screen
	 */
	private void computePosition(@NonNull View androidView, @NonNull Activity screen) {
		try {
			// Position is stored as a JSON string holding the screen size, the element size and
			// the x and y reported by SpotlightTarget. On failure it stays empty.
			SpotlightTarget target = new SpotlightTarget(screen, androidView);
			JSONObject position = new JSONObject();
			position.put("screenWidth", target.getScreenWidth());
			position.put("screenHeight", target.getScreenHeight());
			position.put("elementWidth", target.getWidth());
			position.put("elementHeight", target.getHeight());
			position.put("x", target.getX());
			position.put("y", target.getY());
			this.position = position.toString();
		} catch (Exception e) {
			Logger.logError(e.getMessage());
		}
	}

	/**
	 * sets the screen title based on Actionbar title
	 */
	private void setScreenTitle(Activity referer) {
		try {
			String actionBarTitle = "";

			// Throwable is caught so that any failure reading the action bar, including a null
			// title in the platform branch, falls through to the screen-name fallback.
			try {
				if (referer instanceof AppCompatActivity) {
					AppCompatActivity activity = (AppCompatActivity) referer;
					ActionBar bar = activity.getSupportActionBar();
					if (bar != null && bar.getTitle() != null) {
						actionBarTitle = bar.getTitle().toString();
					}
				} else {
					android.app.ActionBar bar = referer.getActionBar();
					if (bar != null) {
						actionBarTitle = bar.getTitle().toString();
					}
				}
			} catch (Throwable e) {
				Logger.logError(e.toString());
			}

			if (actionBarTitle.isEmpty()) {
				// Fallback title from the screen id: MainSettingsActivity becomes MainSettings and
				// then Main Settings. Every occurrence of Activity and Fragment is removed, not
				// only a suffix.
				actionBarTitle = currentScreen.replace("Activity", "").replace("Fragment", "");
				actionBarTitle = splitCamelCase(actionBarTitle);
			}
			this.screenTitle = actionBarTitle;

		} catch (Exception e) {
			Logger.logError(e.toString());
		}
	}

	@NonNull
	private String splitCamelCase(@NonNull String s) {
		// Inserts a space only between a lowercase letter and an uppercase letter right after it,
		// so runs of capitals stay joined: MyURLPage becomes My URLPage.
		return s.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
	}

	@NonNull
	@Override
	public String toString() {
		return "WalkthroughElement{" +
				"mElementJson=" + element +
				", mElementLabel='" + artifactLabel + '\'' +
				", mCurrentScreen='" + currentScreen + '\'' +
				", mAction='" + action + '\'' +
				", mPosition='" + position + '\'' +
				'}';
	}

	@Nullable
	public ElementDescription getElement() {
		return element;
	}

	@Nullable
	public String getAction() {
		return action;
	}

	public String getPosition() {
		return position;
	}


	public void setAction(String action) {
		this.action = action;
	}

	public void setSkippable(boolean skippable) {
		this.skippable = skippable;
	}

	public void setDismissOnAnyTap(boolean dismissOnAnyTap) {
		this.dismissOnAnyTap = dismissOnAnyTap;
	}

	public void setSwipeSensitivity(int swipeSensitivity) {
		this.swipeSensitivity = swipeSensitivity;
	}

	public void setSwipeDirection(String swipeDirection) {
		this.swipeDirection = swipeDirection;
	}
}
