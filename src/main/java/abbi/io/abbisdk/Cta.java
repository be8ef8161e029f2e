/*
 * Contract for a view that carries call-to-action text and a numeric id, with a nested listener
 * that reports clicks, tracking, and per-promotion style or layout changes.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

public interface Cta {

    @Nullable
    String getCta();

    long getCtaId();

    interface CtaListener {

        void onCtaClicked(Cta cta);

        void onCtaTracked(long nodeId, @Nullable String text, long promotionId);

        void onCtaStyleChanged(int coordinateX, Integer coordinateY, int promotionId);

        void onCtaLayoutChanged(int coordinateX, Integer coordinateY, int promotionId);
    }

}
