package abbi.io.abbisdk;

/**
 * The presenter's onClosed reports onHidden only while its callback is still set.
 */
public interface PromotionListener2 {
    /**
     * Called when the view is closed.
     */
    void onClosed();
}
