package abbi.io.abbisdk;

import android.support.annotation.Nullable;

/**
 * A form field with a value, a validity check, a change listener and a linked widget.
 */
public interface FormInput {


    /**
     * Set input's value
     */
    void setValue(@Nullable Object value);

    /**
     * Get input's value
     */
    @Nullable
    Object getValue();


    /**
     * get the id of the cta associated with this input
     */
    long getCtaId();

    /**
     * check if the field is valid
     */
    boolean isValid();

    void setListener(PromotionListener listener);

    String getType();

    void setWidget(InputWidget widget);

}
