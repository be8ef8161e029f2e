package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Represents a {@link Cta} that is built within a {@link SpannableString}.
 */
public class SpannableCta implements Cta {

  @Nullable
  private String cta;
  @Nullable
  private Cta.CtaListener listener;
  private long ctaId;
  private long promotionId;

  /**
   * Creates a attachment to the encapsulating {@link SpannableString}
   *
   * @param text the actual text value
   */
  public SpannableCta(@NonNull final SpannableString text) {
    attachClickSpan(text);
  }

  private void attachClickSpan(@NonNull final SpannableString text) {
    text.setSpan(new ClickableSpan() {
      @Override
      public void onClick(@NonNull View textView) {
        if (listener != null) {
          listener.onCtaClicked(SpannableCta.this);
        }
      }

      @Override
      public void updateDrawState(@NonNull TextPaint ds) {
        super.updateDrawState(ds);
        // Keeps the link coloring from the default draw state but removes the underline.
        ds.setUnderlineText(false);
      }
    }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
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
}
