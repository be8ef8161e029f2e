/*
 * Pairs a weakly held view with its CampaignRecord and a visibility flag set by package code.
 * getView returns null once the view is collected.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Represents a single touchable element with various states
 */
public class ViewState implements StepResult {

    private WeakReference<View> viewRef;
    private CampaignRecord state;
    private boolean visible;

    public ViewState(@Nullable View view, CampaignRecord state) {
        viewRef = new WeakReference<>(view);
        this.state = state;
    }

    @Nullable
    public View getView() {
        return viewRef.get();
    }

    /**
     *
     * @return the state of this view
     */
    public CampaignRecord getState() {
        return state;
    }

    /**
     * Active only when the record's data has a web element description. Any exception, such as a
     * null state, yields false.
     */
    public boolean isActive() {
        try {
            ElementDescription data = state.getData();
            return data != null && data.hasWebElemDesc();
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    void setVisible(boolean  visible) {
        this.visible = visible;
    }
}
