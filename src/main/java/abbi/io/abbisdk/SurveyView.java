/*
 * Shows a survey step whose content is built from the inherited component, with an optional close
 * button and shadow. Form inputs report when they are shown and hidden: their validity is kept per
 * CTA id and enables or disables every registered button together, and their answers are gathered
 * as survey attributes. A submit CTA sends those attributes through ABBI.setUserAttributes when
 * the session is not connected, before the CTA is passed on. EditText inputs switch the window to
 * resize mode and register for keyboard toggles, which scroll the view so the focused field stays
 * above the keyboard, and the CTA click restores the previous mode.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class SurveyView extends WaitStepPromotionView implements PromotionListener, PromotionCloser.KeyboardToggleListener {

    /**
     * Created on the first answer; keys are built by putSurveyAttribute.
     */
    @Nullable
    private HashMap<String, Object> surveyAttributes = null;

    /**
     * Buttons whose enabled state follows the form's validity; references that have been cleared
     * are skipped.
     */
    @Nullable
    private List<WeakReference<Enableable>> inputs;
    /**
     * Validity of each form input by CTA id; created in onViewShown, so onViewHidden updates it
     * only after some input has been shown.
     */
    @Nullable
    private Map<Long, Boolean> ctaValidity;

    /**
     * Soft input mode to restore on CTA click; while it still equals ADJUST_RESIZE, no restore
     * happens.
     */
    private int savedSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    /**
     * How far the view was moved up for the keyboard, undone when the keyboard hides.
     */
    private int scrollOffset = 0;

    public SurveyView(@NonNull Context context, RelativeLayout.LayoutParams params, @NonNull WMPromotionObject promotion, Cta.CtaListener listener) {
        super(context, params, promotion, listener, false);

        // With no component, nothing is added and the view stays empty.
        if (component != null) {
            contentView = new PromotionLayout(context, this.promotion, component, params, this);

            if (component != null && component.isCloseBtnShown()) {
                CtaView closeBtn = PromotionViewFactory2.createCloseButton(context, promotion.getPromotionId(), this);
                contentView.addView(closeBtn);
            }

            try {
                // The shadow is added before the content, so it is drawn beneath it.
                if (component!=null && component.getShadow() != null) {
                    shadowView = new FrameLayout(context);
                    PromotionViewFactory2.applyShadow(shadowView,layoutParams,component);
                    addView(shadowView);
                }
            } catch (Exception ex) {
                Logger.logError("failed to add shadow "+ex.getMessage());
            }
            addView(contentView);
            animateIn(this.promotion.getAnimation());
        }
    }

    /**
     * This and the next two callbacks only forward to the outer listener when there is one.
     */
    @Override
    public void onCtaTracked(long ctaId, @Nullable String ctaValue, long promotionId) {
        if (listener != null) {
            listener.onCtaTracked(ctaId, ctaValue, promotionId);
        }
    }

    @Override
    public void onCtaStyleChanged(int endOpacity, Integer color, int strokeWidth) {
        if (listener != null) {
            listener.onCtaStyleChanged(endOpacity, color, strokeWidth);
        }
    }

    @Override
    public void onCtaLayoutChanged(int left, Integer right, int width) {
        if (listener != null) {
            listener.onCtaLayoutChanged(left, right, width);
        }
    }

    /**
     * A new button immediately takes the form's current validity, which counts as valid when no
     * input has reported yet.
     */
    @Override
    public void onButtonReady(Enableable button) {
        if (inputs == null) {
            inputs = new ArrayList<>();
        }

        inputs.add(new WeakReference<>(button));
        setInputsEnabled(allInputsValid());
    }

    /**
     * Records the input's validity, and an invalid input disables the buttons at once. Only
     * EditText inputs change the window's soft input mode and register for keyboard toggles.
     */
    @Override
    public void onViewShown(@NonNull FormInput formInput) {
        formInput.setListener(this);

        if (ctaValidity == null) {
            ctaValidity = new HashMap<>();
        }

        ctaValidity.put(formInput.getCtaId(), formInput.isValid());

        if (!formInput.isValid()) {
            setInputsEnabled(false);
        }

        if (formInput instanceof EditText) {
            try {
                Activity activity = SdkManager.getInstance().getCurrentActivity();

                if (activity != null) {
                    int currentSoftInputMode = activity.getWindow().getAttributes().softInputMode;

                    if (currentSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                        savedSoftInputMode = currentSoftInputMode;
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            } catch (Exception ex) {
                Logger.logError("failed to get and modify SoftInputMode "+ ex.getMessage());
            }

            WeakReference<Activity> w = new WeakReference<>(SdkManager.getInstance().getCurrentActivity());
            PromotionCloser.register(w, this);
        }
    }

    /**
     * Example: promotion 42, CTA 7 and type "text" give the key "survey_42_7_text"; a later answer
     * for the same input replaces the earlier one.
     */
    private void putSurveyAttribute(long ctaId, Object value, String type) {
        if (surveyAttributes == null) {
            surveyAttributes = new HashMap<>();
        }

        String key = String.format("survey_%d_%d_%s", promotion.getPromotionId(), ctaId, type);
        surveyAttributes.put(key, value);
    }

    /**
     * Stops keyboard tracking and restores the saved soft input mode before acting on the CTA.
     */
    @Override
    public void onCtaClicked(@NonNull Cta c) {
        try {
            PromotionCloser.reset();
            PromotionCloser.unregister(this);
            Activity activity = SdkManager.getInstance().getCurrentActivity();

            if (activity != null && savedSoftInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                activity.getWindow().setSoftInputMode(savedSoftInputMode);
            }
        } catch (Exception e) {
            Logger.logError("failed to initialize KeyboardUtils "+e.getMessage());
        }

        if (c.getCta() != null && c.getCta().startsWith("abbi://submit") && !SessionStateManager.getInstance().isConnected()) {
            if (surveyAttributes != null && !surveyAttributes.isEmpty()) {
                ABBI.setUserAttributes(surveyAttributes);
            }
        }
        if (listener != null) {
            listener.onCtaTracked(c.getCtaId(), c.getCta(), promotion.getPromotionId());
        }
    }

    /**
     * Inputs with no recorded value count as valid, so a null or empty map gives true.
     */
    private boolean allInputsValid() {
        boolean isValid = true;

        if (ctaValidity != null) {
            Iterator<Long> iterator = ctaValidity.keySet().iterator();

            while (iterator.hasNext()) {
                Long k = iterator.next();
                Boolean b = ctaValidity.get(k);

                if (b != null && !b) {
                    isValid = false;
                    break;
                }
            }
        }

        return isValid;
    }

    /**
     * A null value returns early, so neither the answer nor the input's validity is updated.
     */
    @Override
    public void onViewHidden(@NonNull FormInput formInput) {
        if (formInput.getValue() == null) {
            return;
        }

        putSurveyAttribute(formInput.getCtaId(), formInput.getValue(), formInput.getType());

        if (ctaValidity != null) {
            ctaValidity.put(formInput.getCtaId(), formInput.isValid());
            setInputsEnabled(allInputsValid());
        }
    }

    private void setInputsEnabled(boolean enable) {
        if (inputs != null) {
            for (WeakReference<Enableable> i : inputs) {
                if (i.get() != null) {
                    ((Enableable) i.get()).setIsEnabled(enable);
                }
            }
        }
    }

    /**
     * Example: screen height 2000, keyboard 800 and a focused field whose bottom is at 1500 give
     * an offset of 300, and the view slides up by 300 over 200 ms. On hide it jumps back by the
     * same offset.
     */
    @Override
    public void onToggle(boolean shown) {
        try {
            if (shown) {
                Rect rect = new Rect();
                EditText edit = findFocusedEditText(this);

                if (edit != null) {
                    edit.getGlobalVisibleRect(rect);

                    if (rect.bottom > DisplayUtils.getScreenSize().y - PromotionCloser.getKeyboardHeight()) {
                        scrollOffset = rect.bottom - (DisplayUtils.getScreenSize().y - PromotionCloser.getKeyboardHeight());
                        animate().y(getY() - scrollOffset).setDuration(200).start();
                    }
                }
            } else {
                setY(getY() + scrollOffset);
                scrollOffset = 0;
            }
        } catch (Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    /**
     * Depth-first search for the focused EditText; it stops at the first match, and errors give
     * null.
     */
    @Nullable
    private static EditText findFocusedEditText(@NonNull ViewGroup parent) {
        EditText editText = null;

        try {
            for (int i = 0; i < parent.getChildCount() && editText == null; ++i) {
                View child = parent.getChildAt(i);

                if (child instanceof EditText && child.isFocused()) {
                    editText = (EditText) child;
                    break;
                }

                if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                    editText = findFocusedEditText((ViewGroup) child);
                }
            }
        } catch (Exception ex) {
            Logger.logError("failed to getEditTextView"+ex.getMessage());
        }

        return editText;
    }
}
