/*
 * Adds button-readiness and form-input shown or hidden notices to the call-to-action callbacks.
 */
package abbi.io.abbisdk;

public interface PromotionListener extends Cta.CtaListener {

    void onButtonReady(Enableable view);

    void onViewShown(FormInput promotionFormElementLayoutPublicApi);

    void onViewHidden(FormInput promotionFormElementLayoutPublicApi);
}
