/*
 * Builds Android view trees for group widgets. createView parses the group's style and switches on
 * its group type. Lists become DividedRecyclerViews with item adapters. Onboarding lists are
 * wrapped in a RelativeLayout with an optional progress bar and text. Item types become
 * RelativeLayouts whose children come from PromotionViewFactory2.createView, and carousels become
 * a PromotionViewPager in a wrapper. Each builder first calls
 * PromotionViewFactory2.applyBackground, then casts the view's layout params to
 * RelativeLayout.LayoutParams. Any exception raised inside createView, including one from the
 * builders, is logged, and createView returns null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class ViewFactory {
    @Nullable
    public static View createView(@NonNull Context context, @NonNull WMPromotionObject promotionObject, Widget widget, RelativeLayout.LayoutParams params, @Nullable Cta.CtaListener handler) {
try {
    // The widget must be a WidgetGroup. Otherwise the cast throws, the catch below logs it, and
    // null is returned.
    WidgetGroup groupWidget = (WidgetGroup) widget;


    PromotionStyle promotionStyle = StyleParser.parseStyle(groupWidget.getStyle());

    // A null group type is treated as empty and so falls through to the generic container.
    String groupType = groupWidget.getGroupType()!=null?groupWidget.getGroupType():"";
    switch (groupType) {
        case "list":
            return createList(context, promotionObject, groupWidget, params, handler, promotionStyle);
        case "onboarding-list":
            return createOnboardingList(context, promotionObject, groupWidget, params, handler, promotionStyle);
        // Headers and both kinds of list item share one builder.
        case "list-header":
        case "onboarding-list-item":
        case "list-item":
            return createListItem(context, promotionObject, groupWidget, params, handler, promotionStyle);
        case "survey-item":
            return createSurveyItem(context, promotionObject, groupWidget, params, handler, promotionStyle);
        case "carousel":
            return createCarousel(context, promotionObject, groupWidget, params, handler, promotionStyle);
        default:
            // Any other type gets a plain RelativeLayout holding one child view per sub-widget, in
            // order.
            RelativeLayout rl=new RelativeLayout(context);
            PromotionViewFactory2.applyBackground(rl, params,promotionStyle);
            if (groupWidget.getWidgets() != null) {
                for (Widget wrapperWidget : groupWidget.getWidgets()) {

                    RelativeLayout.LayoutParams paramsRelativeLayout = (RelativeLayout.LayoutParams) rl.getLayoutParams();
                    // Each child is built with the container's own params after applyBackground,
                    // so that call must leave RelativeLayout.LayoutParams on it.
                    View v = PromotionViewFactory2.createView(context, promotionObject, wrapperWidget,paramsRelativeLayout, handler);
                    rl.addView(v);

                }

            }
            return rl;
    }

}catch(Exception e)
{
    Logger.logError(e.getMessage());
}
        return null;

    }

    @NonNull
    private static View createOnboardingList(Context context, @NonNull WMPromotionObject promotionObject, @NonNull WidgetGroup groupWidget, RelativeLayout.LayoutParams params, @Nullable Cta.CtaListener handler, @NonNull PromotionStyle promotionStyle) {
        // The wrapper stacks an optional progress text and bar above a recycler view of onboarding
        // items.
        RelativeLayout surveyWrapper=new RelativeLayout(context);

        PromotionViewFactory2.applyBackground(surveyWrapper, params, promotionStyle);

        RelativeLayout.LayoutParams paramsRelativeLayout = (RelativeLayout.LayoutParams) surveyWrapper.getLayoutParams();

        surveyWrapper.setLayoutParams(paramsRelativeLayout);

        ProgressBar progressBar=null;
        TextView progressText=null;

        boolean showProgress=false,showText=false;
        int margin= 0;
        try {
            // If the style has no "progressBar" object, or reading it throws, both progress views
            // stay hidden and the offset stays 0.
            JSONObject progressJson=groupWidget.getStyle().optJSONObject("progressBar");
            if (progressJson != null) {

                showProgress = progressJson.optBoolean("show");
                showText = progressJson.optBoolean("showText");
                margin = progressJson.optInt("bar_offset");
            }
        }
        catch(Exception e)
        {
            Logger.logError("failed to get progress Bar params " + e.getMessage());
        }

        if (showText)
        {
            progressText=new TextView(context);
            // Fixed ids let the recycler be placed BELOW these views with a layout rule.
            progressText.setId(R.id.abbi_walk_onBoarding_text);
            surveyWrapper.addView(progressText);
        }

        if (showProgress)
        {
            progressBar=new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(R.id.abbi_walk_onBoarding_progressBar);
            surveyWrapper.addView(progressBar);
        }

        // The recycler sits below the progress bar when it is shown, else below the text, else at
        // the top. Its top margin is the bar_offset; for example 12 puts it 12 pixels lower.
        RelativeLayout.LayoutParams paramsRecycler = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsRecycler.topMargin=margin;
        if (progressBar != null)
        {
            paramsRecycler.addRule(RelativeLayout.BELOW, progressBar.getId());
        }
        else
        {
            if (progressText != null)
            {
                paramsRecycler.addRule(RelativeLayout.BELOW, progressText.getId());
            }
        }

        DividedRecyclerView recyclerView = new DividedRecyclerView(context);


        try {

            if (promotionStyle.getBackCover() != null ) {
                recyclerView.setDivider(promotionStyle.getBackCover());
            }

            recyclerView.setVerticalScrollBarEnabled(true);
            // "rtl" puts the scrollbar on the left. A null direction throws here, which is logged;
            // the divider set earlier stays.
            recyclerView.setVerticalScrollbarPosition(promotionObject.getDirection().equals("rtl")?View.SCROLLBAR_POSITION_LEFT:View.SCROLLBAR_POSITION_RIGHT);
        }
        catch (Throwable t)  {
            Logger.logError(t.getMessage());
        }

        PromotionViewFactory2.applyBackground(recyclerView, params,promotionStyle);
        // adapter
        if (groupWidget.getWidgets() != null) {
            // The adapter is handed the params object that applyBackground left on the recycler,
            // along with the progress views, which may be null. It is also given the raw style
            // JSON.
            ProgressItemAdapter progressItemAdapter = new ProgressItemAdapter(context, groupWidget.getWidgets(), promotionObject,(RelativeLayout.LayoutParams)recyclerView.getLayoutParams(),handler,progressText,progressBar,groupWidget.getStyle());
            recyclerView.setAdapter(progressItemAdapter);
        }
        // This replaces the recycler's layout params only after the adapter holds its reference,
        // so the adapter keeps the object it received.
        recyclerView.setLayoutParams(paramsRecycler);

        surveyWrapper.addView(recyclerView);

        return surveyWrapper;
    }

    @NonNull
    private static View createList(Context context, @NonNull WMPromotionObject promotionObject, @NonNull WidgetGroup groupWidget, RelativeLayout.LayoutParams params, @Nullable Cta.CtaListener handler, @NonNull PromotionStyle promotionStyle) {
        // Builds the same recycler setup as the onboarding list, but without a wrapper or progress
        // views, using ItemListAdapter.
        DividedRecyclerView recyclerView = new DividedRecyclerView(context);
        try {

            if (promotionStyle.getBackCover() != null ) {
                recyclerView.setDivider(promotionStyle.getBackCover());
            }
            recyclerView.setVerticalScrollBarEnabled(true);
            recyclerView.setVerticalScrollbarPosition(promotionObject.getDirection().equals("rtl")?View.SCROLLBAR_POSITION_LEFT:View.SCROLLBAR_POSITION_RIGHT);

        }
        catch (Throwable t)  {
            Logger.logError(t.getMessage());
        }

        PromotionViewFactory2.applyBackground(recyclerView, params,promotionStyle);
        // adapter
        if (groupWidget.getWidgets() != null) {
            ItemListAdapter itemListAdapter = new ItemListAdapter(context, groupWidget.getWidgets(), promotionObject,(RelativeLayout.LayoutParams)recyclerView.getLayoutParams(),handler);
            recyclerView.setAdapter(itemListAdapter);
        }
        return recyclerView;
    }

    @NonNull
    private static View createListItem(Context context, WMPromotionObject promotionObject, @NonNull WidgetGroup groupWidget, RelativeLayout.LayoutParams params, @Nullable Cta.CtaListener handler, @NonNull PromotionStyle promotionStyle) {
        RelativeLayout rl=new RelativeLayout(context);
        PromotionViewFactory2.applyBackground(rl, params,promotionStyle);

        RelativeLayout.LayoutParams paramsRelativeLayout = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        // The container's margins are cleared before its params are shared with every child.
        paramsRelativeLayout.setMargins(0,0,0,0);
        rl.setLayoutParams(paramsRelativeLayout);
        if (groupWidget.getWidgets() != null) {
            for (Widget wrapperWidget : groupWidget.getWidgets()) {
                // Each child's own style is parsed here so its background can be applied again
                // after the child is built. Children that come back null are skipped.
                PromotionStyle promotionStyle2 = StyleParser.parseStyle(wrapperWidget.getStyle());
                View v = PromotionViewFactory2.createView(context, promotionObject, wrapperWidget, (RelativeLayout.LayoutParams) rl.getLayoutParams(), handler);
                if (v != null) {
                    PromotionViewFactory2.applyBackground(v, (RelativeLayout.LayoutParams) rl.getLayoutParams(), promotionStyle2);
                    rl.addView(v);
                }
            }
        }
        return rl;
    }

    @NonNull
    private static View createSurveyItem(Context context, WMPromotionObject promotionObject, @NonNull WidgetGroup groupWidget, RelativeLayout.LayoutParams params, @Nullable Cta.CtaListener handler, @NonNull PromotionStyle promotionStyle) {
        RelativeLayout rl=new RelativeLayout(context);
        PromotionViewFactory2.applyBackground(rl, params,promotionStyle);

        if (groupWidget.getWidgets() != null) {
            for (Widget wrapperWidget : groupWidget.getWidgets()) {
                // Input children take the group's CTA id, so every input in the item carries the
                // same CTA id as its group.
                if(wrapperWidget instanceof InputWidget)
                {

                    wrapperWidget.setCtaId(groupWidget.getCtaId());
                }

                View v = PromotionViewFactory2.createView(context, promotionObject, wrapperWidget, (RelativeLayout.LayoutParams) rl.getLayoutParams(), handler);
                rl.addView(v);
            }
        }
        return rl;
    }

    @NonNull
    private static View createCarousel(@NonNull Context context, @NonNull WMPromotionObject promotionObject, WidgetGroup groupWidget, RelativeLayout.LayoutParams params, @Nullable Cta.CtaListener handler, @NonNull PromotionStyle promotionStyle) {

        // create wrapper

        RelativeLayout wrapper=new RelativeLayout(context);
        PromotionViewFactory2.applyBackground(wrapper, params,promotionStyle);

        // A "carousel" group must be a CarouselWidget. Otherwise the cast throws, and createView
        // returns null.
        CarouselWidget sliderWidget = (CarouselWidget) groupWidget;
        PromotionViewPager promotionViewPager=new PromotionViewPager(context,promotionObject.getDirection(), sliderWidget, handler);
        wrapper.addView(promotionViewPager);
        // The pager is always added, but it gets an adapter only when the carousel has
        // sub-widgets. The adapter uses the wrapper's params and the promotion's text direction.
        if (sliderWidget.getWidgets() != null) {
            PromotionPagerAdapter2 adapter = new PromotionPagerAdapter2(context, sliderWidget.getWidgets(), promotionObject, (RelativeLayout.LayoutParams) wrapper.getLayoutParams(), handler,promotionObject.getDirection());
            promotionViewPager.setAdapter(adapter);

        }
        return wrapper;
    }

}
