/*
 * Contract for rating views: an int value and a RatingBar change listener.
 */
package abbi.io.abbisdk;

import android.widget.RatingBar;

public interface RatingWidget {

    void setValue(int value);

    int getValue();

    void setListener(RatingBar.OnRatingBarChangeListener listener);
}
