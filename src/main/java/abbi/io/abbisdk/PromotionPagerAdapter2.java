/*
 * PagerAdapter that shows one promotion widget per page, building each page view through
 * PromotionViewFactory2 with the shared promotion, layout parameters and CTA listener. Pages are
 * added to and removed from the pager container directly, and each page view is itself the key the
 * pager tracks.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

public class PromotionPagerAdapter2 extends PagerAdapter {
    private Context context;
    private List<Widget> items;
    private WMPromotionObject promotion;
    private RelativeLayout.LayoutParams layoutParams;

    @Nullable
    private Cta.CtaListener listener;
    private String direction;


    public PromotionPagerAdapter2(Context context, List<Widget> items, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, @Nullable Cta.CtaListener listener, String direction) {
        this.context = context;
        this.items = items;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.direction = direction;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        View view = null;

        view = PromotionViewFactory2.createView(context, promotion, items.get(position), layoutParams, listener);

        if (view != null) {
            // For "rtl" each page is turned 180° about its vertical axis, mirroring it
            // horizontally.
            if (direction != null && direction.equals("rtl")) {
                view.setRotationY(180);
            }
            collection.addView(view);
        }

        // When the factory returns null, an empty View that was never added to the container
        // stands in as the page key.
        return (view != null) ? view : new View(context);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Identity comparison suffices because instantiateItem returns the page view itself as its
        // key.
        return arg0 == arg1;
    }
}
