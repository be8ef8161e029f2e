/*
 * A process-wide cache of WebViews keyed by URL gives a promotion reopened for the same URL the
 * same instance with its loaded page. getWebView hands out or creates the view, and detachWebView
 * only removes it from its parent while keeping it pooled. destroyWebView and destroyAll remove
 * entries and tear them down.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

public class WebViewPool {
    @Nullable
    private static WebViewPool instance = null;

    private HashMap<String, WebView> webViews = new HashMap<>();

    private WebViewPool() {}

    @NonNull
    public static WebViewPool getInstance() {
        // Created on first use and then kept for the life of the process.
        if (WebViewPool.instance == null) {
            WebViewPool.instance = new WebViewPool();
        }
        return WebViewPool.instance;
    }

    @NonNull
    public WebView getWebView(@NonNull String url, @NonNull Context context) {
        WebView webView = this.webViews.get(url);
        if (webView == null) {
            webView = new WebView(context);
            this.webViews.put(url, webView);
        } else {
            // A cached view is first detached from its old parent, because Android refuses to add
            // a view that already has a parent.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
        }
        return webView;
    }

    public void detachWebView(@NonNull final WebView webView) {
        if (webView.getParent() != null) {
            // Removal is posted to the main thread, and the parent is checked again when it runs
            // because the view may have been moved in the meantime.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (webView.getParent() != null) {
                        ((ViewGroup)webView.getParent()).removeView(webView);
                    }
                }
            });
        }
    }

    public void destroyAll() {
        // Teardown is posted to the main thread, where WebView calls must run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Iterate over a copy, destroyWebView removes entries from the map
                for (String uri : new ArrayList<>(WebViewPool.this.webViews.keySet())) {
                    WebViewPool.this.destroyWebView(uri);
                }
            }
        });
    }

    public void destroyWebView(@NonNull String url) {
        // Removed from the map first, so an unknown or already destroyed URL does nothing and the
        // next getWebView call for it creates a fresh view.
        WebView view = this.webViews.remove(url);
        if (view != null) {
            try {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // Blanks the page and pauses it before destroy; any failure is logged, and the
                // view stays out of the pool.
                view.loadUrl("about:blank");
                view.onPause();
                view.removeAllViews();
                view.destroyDrawingCache();
                view.destroy();
            } catch (Exception ex) {
                Logger.logError(ex.getMessage());
            }
        }
    }
}
