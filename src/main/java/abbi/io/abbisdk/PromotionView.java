/*
 * A full-screen container shows a promotion's web content in a pooled WebView and dismisses itself
 * when the page reaches a URL matching the widget's redirect-dismiss pattern. The constructor
 * sizes the view to the screen and applies the style background. It then fetches a WebView for the
 * promotion URL from WebViewPool, loads it, and registers for the promotion-destroyed broadcast.
 * When that broadcast names this promotion's id, the WebView goes back to the pool detached rather
 * than destroyed, so a later view for the same URL can reuse it.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PromotionView extends RelativeLayout implements BroadcastBus.BroadcastListener {
    @Nullable
    private WeakReference<Cta.CtaListener> callbackRef;
    private PromotionStep promotion;
    @Nullable
    private Widget action;
    @Nullable
    private WebView webView;
    /**
     * Set once a dismissing URL has been reached, so later page loads cannot report or dispatch
     * the dismissal again.
     */
    private boolean dismissed;

    public PromotionView(Context context, PromotionStep promotion, @NonNull PromotionStyle config, @Nullable Widget widget, @Nullable Cta.CtaListener listener) {
        super(context);
        try {
            this.promotion = promotion;
            this.dismissed = false;
            this.action = widget;
            // Held weakly so this view does not keep the listener alive; a null listener just
            // yields an empty reference.
            this.callbackRef = new WeakReference<Cta.CtaListener>(listener);

            LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Point point = DisplayUtils.getScreenSize();
            params.width = point.x;
            params.height = point.y;
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            setLayoutParams(params);

            PromotionViewFactory2.applyBackground(this, (RelativeLayout.LayoutParams) getLayoutParams(), config);
            // Clickable so that touches on the overlay are consumed instead of reaching the views
            // underneath.
            setClickable(true);

            createWebView(context);
            loadPromotionUrl();

            BroadcastBus.getInstance().register(this, "walkme.sdk.PROMOTION_DESTROYED");
        } catch (Exception e) {
            Logger.logError("Failed to create promotion");
        }
    }

    @Override
    public void onBroadcast(String type, @Nullable Bundle args) {
        if ("walkme.sdk.PROMOTION_DESTROYED".equals(type)) {
            // Promotion ids are compared so that only the view whose promotion was destroyed
            // releases its WebView; a null bundle is ignored.
            if (args != null && args.getLong("promotion_id") == this.promotion.getPromotionId()) {
                releaseWebView();
            }
        }
    }

    private void loadPromotionUrl() {
        String uri = getUrl();
        if (uri != null) {
            if (!uri.contains("http")) {
                uri = "http://" + uri;
            }
            // A pooled WebView that already shows this URL is not reloaded, so its existing page
            // state is kept.
            if (this.webView != null && !uri.equals(this.webView.getOriginalUrl())) {
                this.webView.loadUrl(uri);
            }
        }
    }

    @Nullable
    private String getUrl() {
        // The bound widget's URI wins. Otherwise the first widget of type url found in the canvas
        // layouts is used, and because HashMap order is unspecified, which of several such widgets
        // comes first is not fixed.
        if (this.action != null) {
            return this.action.getUri();
        }
        HashMap<Integer, WidgetLayout> widgetLayouts = this.promotion.getCanvas();
        for (WidgetLayout layout : widgetLayouts.values()) {
            if (layout.getWidgets() != null) {
                for (Widget widget : layout.getWidgets()) {
                    String type = widget.getType();
                    if (type.equals("url")) {
                        return widget.getUri();
                    }
                }
            }
        }
        return null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView(Context context) {
        String url = getUrl();
        // Runs once: later calls, or a promotion with no URL, leave webView unchanged, and
        // loadPromotionUrl then has nothing to load.
        if (this.webView == null && url != null) {
            this.webView = WebViewPool.getInstance().getWebView(url, context);

            WebViewClient wvc = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, @NonNull String url) {
                    super.onPageFinished(view, url);
                    if (PromotionView.this.dismissed) {
                        return;
                    }
                    Logger.logDebug("did finish loading url " + url);
                    if (PromotionView.this.action != null) {
                        String regex = PromotionView.this.action.getRedirectDismissRegex();
                        if (regex != null) {
                            if (url.matches(regex)) {
                                long extraId = PromotionView.this.promotion.getPromotionId();
                                if (PromotionView.this.callbackRef != null && PromotionView.this.callbackRef.get() != null) {
                                    PromotionView.this.callbackRef.get().onCtaTracked(PromotionView.this.action.getCtaId(), "abbi://ok", extraId);
                                }
                                BroadcastBus.getInstance().dispatch("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                                PromotionView.this.dismissed = true;
                            }
                        }
                    }
                }
            };

            // Setting the settings and clients here overwrites whatever an earlier view left on a
            // reused pooled WebView.
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.setWebViewClient(wvc);
            this.webView.setWebChromeClient(new PromotionChromeClient());
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.webView.setLayoutParams(params);

            addView(this.webView);
        }
    }

    private void releaseWebView() {
        if (this.webView != null) {
            WebViewPool.getInstance().detachWebView(this.webView);
        }
        // Cleared even when already null, so later loadPromotionUrl calls skip loading.
        this.webView = null;
    }
}
