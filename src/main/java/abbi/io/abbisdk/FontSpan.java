/*
 * Text span that draws with a typeface resolved through FontCache, using the activity current when
 * the span is created. Both draw and measure set that typeface on the paint. When the style of the
 * paint's old typeface is missing from the new one, bold and italic are simulated.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class FontSpan extends TypefaceSpan {

    @Nullable
    private Typeface typeface;


    /**
     * Resolved once here; with no current activity or a failed lookup it stays null, and both
     * state updates then leave the paint unchanged.
     */
    public FontSpan(String family) {
        super(family);

        Activity activity = SdkManager.getInstance().getCurrentActivity();
        if (activity != null) {
            this.typeface = FontCache.getInstance().loadTypeface(activity, family);
        }

    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    private static void applyTypeface(@Nullable Paint paint, @Nullable Typeface tf) {
        if (paint == null || tf == null) return;

        int oldStyle = 0;
        Typeface old = paint.getTypeface();
        if (old != null) {
            oldStyle = old.getStyle();
        }

        // fake the styles the old typeface had but the new one lacks
        int need = ~tf.getStyle() & oldStyle;
        // For example, an old BOLD_ITALIC paint (3) getting a NORMAL typeface (0) gives need = ~0
        // & 3 = 3, so both fake bold and a -0.25 skew are applied.
        if ((need & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((need & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }


}
