/*
 * A RelativeLayout that acts as a call-to-action target. The click listener installed in the
 * constructor reports each tap to the registered CtaListener. The action string, CTA ID and
 * promotion ID are only stored for callers to read back. When the app flag is set, an
 * accessibility click on newer Android versions is reported the same way.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

public class CtaRelativeLayout extends RelativeLayout implements Cta, Enableable {

  private long ctaId;
  private long promotionId;
  @Nullable
  private String cta;
  @Nullable
  private CtaListener listener;
  /**
   * Set from outside and false by default; it gates the accessibility click path below.
   */
  private boolean appAccessibilityEnabled;

  public CtaRelativeLayout(Context context) {
    super(context);
    setupClickListener();
  }

  private void setupClickListener() {
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onCtaClicked(CtaRelativeLayout.this);
        }
      }
    });
  }

  @Override
  @Nullable
  public String getCta() {
    return cta;
  }

  public void setCta(String cta) {
    this.cta = cta;
  }

  @Override
  public long getCtaId() {
    return ctaId;
  }

  public void setCtaId(long ctaId) {
    this.ctaId = ctaId;
  }

  public long getPromotionId() {
    return promotionId;
  }

  /**
   * Set the promotion ID.
   *
   * @param promotionId promotion ID
   */
  public void setPromotionId(long promotionId) {
    this.promotionId = promotionId;
  }

  public void setCtaListener(CtaListener listener) {
    this.listener = listener;
  }

  public void setAppAccessibilityEnabled(boolean enabled) {
    this.appAccessibilityEnabled = enabled;
  }

  @Override
  public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
    super.dispatchPopulateAccessibilityEvent(event);
    // All four conditions must hold: the flag is on, a listener exists, the event is a view click
    // and the API level is above N (25 or later). Then the click is reported and true marks the
    // event as handled; in every other case false is returned, whatever super reported.
    if (appAccessibilityEnabled
        && listener != null
        && event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED &&
        android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
      listener.onCtaClicked(this);
      return true;
    }

    return false;
  }

  @Override
  public void setIsEnabled(boolean enabled) {
    this.setEnabled(enabled);
    // Disabled views are drawn at 40 percent opacity and enabled ones fully opaque.
    this.setAlpha(enabled ? 1f : 0.4f);
  }
}
