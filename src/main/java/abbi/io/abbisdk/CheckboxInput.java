/*
 * Groups a set of checkboxes into one form input whose value is a comma-separated list of
 * booleans, one per box in the order added. Every added box reports to onCheckedChanged. That
 * handler rebuilds the value array and the any-box-checked flag, notifies the promotion listener,
 * then pushes the new value to the attached InputWidget. setValue only ticks the boxes, so state
 * always flows back through that same handler.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CheckboxInput extends LinearLayout implements FormInput , CompoundButton.OnCheckedChangeListener {


    private boolean mandatory = false;

    private  boolean checked = false;

    private List<CheckBox> checkBoxes;

    private long ctaId;
    /**
     * One boolean per box, index-aligned with checkBoxes; null until the first box is added.
     */
    @Nullable private JSONArray values;
    @Nullable private WeakReference<PromotionListener> listener;
    @Nullable private WeakReference<InputWidget> widget;

    public CheckboxInput(Context context) {
        super(context);
        this.checkBoxes = new ArrayList<>();
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void addCheckBox(CheckBox checkBox) {
        checkBoxes.add(checkBox);
        checkBox.setOnCheckedChangeListener(this);
        this.addView(checkBox);
        if (values == null) {
            values = new JSONArray();
        }
        // A new box is recorded as unchecked, so three fresh boxes read "false,false,false".
        values.put(false);
    }

    @Override
    public void setValue(@Nullable Object value) {
        try {
            if (value == null) {
                return;
            }

            // Accepts the form getValue produces: "true,false" is wrapped to "[true,false]" before
            // parsing, while bracketed text passes through unchanged.
            String test = value.toString();
            if (!test.startsWith("[")) {
                test = "[" + test;
            }

            if (!test.endsWith("]")) {
                test = test + "]";
            }

            JSONArray array = new JSONArray(test);
            for (int i = 0; i < array.length(); i++) {
                CheckBox checkBox = checkBoxes.get(i);
                // setChecked calls onCheckedChanged only when the box's state actually changes,
                // and that call refreshes values and checked.
                checkBox.setChecked(array.getBoolean(i));
            }

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public String getValue() {
        // Removes every bracket from the JSON text, so [true,false] becomes "true,false"; before
        // any box is added the value is an empty string.
        return values != null ? values.toString().replace("[","").replace("]","") : "";
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public boolean isValid() {
        // Only a mandatory input needs a ticked box, and the flag is refreshed solely in
        // onCheckedChanged.
        return !mandatory || checked;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        checked = false;
        values = new JSONArray();

        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                checked = true;
            }
            values.put(checkBox.isChecked());
        }

        if (listener != null && listener.get() != null) {
            listener.get().onViewHidden(this);
        }
        if(widget != null && widget.get() != null){
            widget.get().setValue((Object) getValue());
        }
    }

    @Override
    public void setListener(PromotionListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public String getType() {
        return "checkbox";
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}
