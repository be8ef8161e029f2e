/*
 * Makes an editable text field a form input whose value is its current text. It watches its own
 * edits. Every change, typed or set through setValue, notifies the promotion listener and pushes
 * the new text to the attached InputWidget.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.lang.ref.WeakReference;

public class TextInput extends AppCompatEditText implements  FormInput,TextWatcher {

    private boolean mandatory = false;
    private long ctaId;

    @Nullable private WeakReference<InputWidget> widget;

    @Nullable private  WeakReference<PromotionListener> listener;

    public TextInput(Context context) {
        super(context);
        // Registered here so afterTextChanged sees every edit; until setListener and setWidget are
        // called, changes notify nobody.
        this.addTextChangedListener(this);
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(@Nullable Object value) {
        if (value != null) {
            // setText counts as an edit, so it also reaches afterTextChanged and the InputWidget.
            setText(value.toString());
        }
    }

    @Override
    public String getValue() {
        return getText().toString();
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public boolean isValid() {
        // Only length is checked, so text of just spaces satisfies a mandatory field.
        return !mandatory || !TextUtils.isEmpty(getText().toString());
    }

    @Override
    public void setListener(PromotionListener listener) {
        this.listener = new WeakReference<>(listener);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        if (listener!= null && listener.get() != null ) {
            listener.get().onViewHidden(this);
        }

        if(widget != null && widget.get() != null){
            widget.get().setValue((Object) getValue());
        }
    }

    @Override
    public String getType() {
        return "text";
    }


    @Override
    public void setWidget(InputWidget widget) {
        this.widget = new WeakReference<>(widget);
    }
}
