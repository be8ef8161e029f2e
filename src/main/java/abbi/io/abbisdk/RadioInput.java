/*
 * Wraps a RadioGroup as a form input whose value is the index of the checked child, or -1 when
 * none is checked. The group listens to itself, so any check, by the user or through setValue,
 * takes the same path. It marks the input as answered, notifies the promotion listener and pushes
 * the index to the attached InputWidget.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.ref.WeakReference;

public class RadioInput extends RadioGroup implements FormInput, RadioGroup.OnCheckedChangeListener {


    private boolean mandatory = false;
    private  boolean checked = false;
    private long ctaId;

    @Nullable private WeakReference<InputWidget> widget;

    @Nullable private WeakReference<PromotionListener> listener;

    public RadioInput(Context context) {
        super(context);
        setOnCheckedChangeListener(this);
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(@Nullable Object value) {
        if (value == null) {
            return;
        }

        // Expects an integer string such as "2". A value of -1 leaves the current selection, and
        // checking a child fires onCheckedChanged.
        int index = Integer.parseInt(value.toString());
        if (index != -1) {
            ((RadioButton) getChildAt(index)).setChecked(true);
        }
    }

    @Override
    public Object getValue() {
        if (getCheckedRadioButtonId() == -1) {
            return -1;
        }
        try {
            // Converts the checked button's view id into its position among the group's children,
            // so the third button gives 2.
            return indexOfChild(findViewById(getCheckedRadioButtonId()));
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return -1;
        }

    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public boolean isValid() {
        return !mandatory || checked;
    }

    @Override
    public void setListener(PromotionListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Once set, checked stays true, so a mandatory group is valid after its first selection.
        checked = true;
        if (listener != null && listener.get() != null) {
            listener.get().onViewHidden(this);
        }
        if(widget != null && widget.get() != null){
            widget.get().setValue(getValue());
        }
    }

    @NonNull
    @Override
    public String getType() {
        return "radio";
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}
