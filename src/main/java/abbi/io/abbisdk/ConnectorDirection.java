/*
 * Merges direction strings into one value. The first call stores its argument. A later call that
 * pairs "horizontal" with "left" or "right" gives a combined label, and any other later call keeps
 * only the newest value.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

import java.util.ArrayList;

public class ConnectorDirection {

    @Nullable
    private String direction;

    public void addDirection(String value) {
        if (direction == null) {
            direction = value;
        } else {
            ArrayList<String> list = new ArrayList<>();
            list.add(direction);
            list.add(value);
            // Only the stored value and the new one are compared, in either order. So "left" then
            // "horizontal" gives "left_horizontal", but "left_horizontal" then "left" gives plain
            // "left".
            if (list.contains("horizontal") && list.contains("left")) {
                direction = "left_horizontal";
            } else if (list.contains("horizontal") && list.contains("right")) {
                direction = "right_horizontal";
            } else {
                direction = value;
            }
        }
    }

    @Nullable
    public String getDirection() {
        return direction;
    }
}
