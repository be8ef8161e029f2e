package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view for a GIF url. The file is fetched and decoded off the main thread through
 * ImageLoader, whose platform decoder gives the GIF's first frame, so the view shows that frame
 * still. With a style, the frame gets the style's rounded corners and border, as CtaView does.
 */
public class GifView extends AppCompatImageView {

    @Nullable
    private final PromotionStyle style;

    public GifView(Context context, @Nullable AttributeSet attrs, @Nullable PromotionStyle style, @NonNull String url) {
        super(context, attrs);
        this.style = style;
        // The load starts in the constructor, so the style must be set above for the arriving
        // frame to be rounded.
        ImageLoader.getInstance().loadImage(url, this);
    }

    @Override
    public void setImageBitmap(@Nullable Bitmap bitmap) {
        // A null bitmap, or no style, passes through unchanged.
        super.setImageBitmap(style != null && bitmap != null ? PromotionViewFactory2.roundCornersBitmap(bitmap, style) : bitmap);
    }
}
