/*
 * Feeds a fixed list of widgets to a RecyclerView, building each row's view once through
 * PromotionViewFactory2 with the shared promotion, layout params and CTA listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {

    private Context context;
    private WMPromotionObject promotion;
    private List<Widget> items;
    private RelativeLayout.LayoutParams layoutParams;
    @Nullable
    private Cta.CtaListener listener;

    public ItemListAdapter(Context context, List<Widget> items, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, @Nullable Cta.CtaListener listener) {
        this.context = context;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView never reuses a holder built for one
        // item at another position. That is why creation can index items by viewType and binding
        // does nothing.
        return position;
    }

    @NonNull
    public ItemViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = PromotionViewFactory2.createView(context, promotion, items.get(viewType), layoutParams, listener);
        return new ItemViewHolder(view);
    }

    public void bindItemViewHolder(@NonNull ItemViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    @Override
    @NonNull
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }


    /**
     * Holds only the factory-built view; no other per-row state is kept.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        @Nullable
        public View view;

        public ItemViewHolder(@Nullable View view) {
            super(view);
            this.view = view;
        }
    }
}
