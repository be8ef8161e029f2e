/*
 * Shows WebView full-screen video by laying the page's custom view over the current activity's
 * whole decor view. On show, it saves the decor view's system UI visibility and the requested
 * orientation, hides the system bars and lets the user rotate. On hide, it removes the view,
 * restores both saved values and notifies WebView through the stored callback, so a show must come
 * before a hide for the restore to carry real values. It also supplies a blank video poster and
 * answers permission requests, and each callback catches and logs its exceptions.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.util.Arrays;

public class PromotionChromeClient extends WebChromeClient {
    /**
     * Built once in the static block and reused whenever the system bars must be hidden, both on
     * show and after the bars come back.
     */
    private static final int flags;
    @Nullable
    private View customView;
    @Nullable private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Captured in onShowCustomView before anything is changed, and restored in onHideCustomView;
     * stays 0 until the first capture.
     */
    private int uiVisibility;
    private int orientation;

    static {
        int prev = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        try {
            // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so older devices get just the five
            // base flags.
            if (Build.VERSION.SDK_INT >= 19) {
                prev |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
        } catch (Exception e) {
            Logger.logInfo("Failed applying view flag");
        }
        flags = prev;
    }

    @Override
    public void onHideCustomView() {
        try {
            Activity activity = SdkManager.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }

            ViewGroup view = DisplayUtils.getDecorView(activity);
            if (view == null) {
                return;
            }

            view.removeView(this.customView);
            this.customView = null;

            // Uses the values saved by the last show that reached the capture step, or 0 if none
            // did.
            view.setSystemUiVisibility(uiVisibility);
            activity.setRequestedOrientation(orientation);

            if (this.customViewCallback != null) {
                // Lets WebView know the full-screen view is gone so the page can leave full-screen
                // mode.
                this.customViewCallback.onCustomViewHidden();
            }
            this.customViewCallback = null;

            activity.setRequestedOrientation(orientation);
        } catch (Exception e) {
            Logger.logInfo("Failed hide webview custom view");
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            // A second show while one is already displayed only hides the current view; the new
            // view and its callback are not kept.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }

            Activity activity = SdkManager.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }
            // Set before the decor view check, so if that check returns early the field stays set
            // and the next show takes the hide path above.
            this.customView = view;

            ViewGroup contentView = DisplayUtils.getDecorView(activity);
            if (contentView == null || this.customView == null) {
                return;
            }

            // Read before the flags and orientation are changed below, so the hide step can put
            // the originals back.
            uiVisibility = contentView.getSystemUiVisibility();
            orientation = activity.getRequestedOrientation();

            this.customViewCallback = callback;

            contentView.addView(this.customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contentView.setSystemUiVisibility(flags);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            // When the system bars change visibility, for example reappearing after a tap, the
            // layout is reset and the flags are applied again.
            this.customView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int v) {
                    updateVideoControls();
                }
            });
        } catch (Exception e) {
            Logger.logInfo("Failed show webview custom view");
        }
    }

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        try {
            // A new ARGB_8888 bitmap starts fully transparent, so this 10x10 image stands in for
            // WebView's default poster.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            Logger.logInfo("Failed generating video poster");
        }
        return null;
    }

    private void updateVideoControls() {
        try {
            Activity activity = SdkManager.getInstance().getCurrentActivity();

            if (this.customView == null || activity == null) {
                return;
            }

            // The cast relies on the FrameLayout params given in onShowCustomView; any other type
            // throws, and the catch below logs it.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.customView.getLayoutParams();
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.customView.setLayoutParams(layoutParams);

            ViewGroup view = DisplayUtils.getDecorView(activity);
            if (view != null) {
                view.setSystemUiVisibility(flags);
            }
        } catch (Exception e) {
            Logger.logInfo("Failed updating video controls");
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        try {
            // Below Android M, the request is neither granted nor denied here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Uri origin = request.getOrigin();
                // Only protected media (DRM video) is granted; camera, microphone and other
                // device resources are denied.
                if (origin != null && "https".equalsIgnoreCase(origin.getScheme())
                        && Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                    // Only protected media is granted, even when it is asked for together with
                    // other resources such as the camera.
                    request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                } else {
                    request.deny();
                }
            }
        } catch (Exception e) {
            Logger.logInfo("Failed permission request");
        }
    }
}
