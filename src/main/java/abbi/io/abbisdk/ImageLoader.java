/*
 * Shared, lazily created object that starts image loads and expires cached image files. Each load
 * method reduces the URL to its last path segment as the cache file name and runs a BitmapLoader
 * for an image view, CTA button or bitmap holder, passing that name and, for scaled loads, the
 * width and height as strings. init deletes cached files whose recorded timestamp is more than two
 * weeks old, reading the timestamps from a JSON map kept in user preferences. Loads are skipped
 * silently while ABBI.getApp() returns null.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import java.util.Iterator;

import org.json.JSONObject;

public class ImageLoader {
    private static final Object lock = new Object();

    @Nullable
    private static volatile ImageLoader instance = null;

    @NonNull
    public static ImageLoader getInstance() {
        // Double-checked locking: the volatile field is read once without the lock and again under
        // it, so threads racing here create only one instance.
        ImageLoader localInstance = instance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ImageLoader();
                }
            }
        }

        return localInstance;
    }

    @NonNull
    private String cacheDirName = SdkPreferences.appPrefix + ".assets.cache";

    public void init() {
        initAssetsCache();
    }

    public void loadImage(@NonNull String url, @Nullable ImageView imageView) {
        String fileName = fileNameOf(url);
        Application app = ABBI.getApp();
        if (app != null) {
            BitmapLoader imageTask = new BitmapLoader(imageView, app, url, fileName);
            imageTask.execute(new String[]{fileName});
        }
    }

    public void loadImageScaled(@NonNull String url, ImageView imageView, int width, int height) {
        String fileName = fileNameOf(url);
        Application app = ABBI.getApp();
        if (app != null) {
            BitmapLoader imageTask = new BitmapLoader(imageView, app, url, fileName);
            // Width and height follow the file name as strings because the task takes a String
            // array.
            imageTask.execute(new String[]{fileName, Integer.toString(width), Integer.toString(height)});
        }
    }

    public void loadIntoIconTarget(@NonNull String url, CtaButton ctaButton) {
        String fileName = fileNameOf(url);
        Application app = ABBI.getApp();
        if (app != null) {
            BitmapLoader imageTask = new BitmapLoader(ctaButton, app, url, fileName);
            imageTask.execute(new String[]{fileName});
        }
    }

    public void loadIntoBitmapTarget(@NonNull String url, @Nullable BitmapHolder bitmapHolder) {
        String fileName = fileNameOf(url);

        Application app = ABBI.getApp();
        if (app != null) {
            BitmapLoader imageTask = new BitmapLoader(bitmapHolder, app, url, fileName);
            imageTask.execute(new String[]{fileName});
        }
    }

    private void initAssetsCache() {
        try {
            // The stored value is a JSON object mapping each asset URL to a time in milliseconds;
            // when nothing is stored there is nothing to expire.
            Object assetsObj = SdkPreferences.getInstance().getUserValue(cacheDirName, "assets.key");
            if (assetsObj == null) {
                return;
            }

            JSONObject assets = new JSONObject(assetsObj.toString());
            Logger.logInfo("initAssetsCache - assets found " + assets.toString());

            // two weeks
            final long ttl = 1209600000L;
            // Example: an entry stamped at T is deleted once the clock passes T + 1,209,600,000
            // ms, that is 14 × 24 × 3600 × 1000.
            for (Iterator<String> iter = assets.keys(); iter.hasNext(); ) {
                String key = iter.next();
                try {
                    String fileName = fileNameOf(key);
                    // A missing or non-numeric timestamp reads as 0, so that file is deleted at
                    // once.
                    long timestamp = assets.optLong(key, 0);
                    timestamp += ttl;
                    if (timestamp < System.currentTimeMillis()) {
                        // Only the file is removed; the entry stays in the stored map.
                        deleteFile(fileName);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            Logger.logError("===== ERR initAssetsCache  , err " + e.getLocalizedMessage());
        }
    }

    /**
     * Example: "x/y/a.png" gives "a.png"; "img/" gives "img" because split drops trailing empty
     * strings; "/" splits to nothing, index -1 throws and the whole path is returned. URLs sharing
     * a last segment share one cache file.
     */
    private String fileNameOf(@NonNull String path) {
        try {
            String[] tokens = path.split("/");
            return tokens[tokens.length - 1];
        } catch (Exception e) {
            return path;
        }
    }

    private void deleteFile(@NonNull String fileName) {
        try {
            // Cached images are app-private files (openFileOutput), so the name is resolved in the
            // app's files folder.
            ABBI.getApp().deleteFile(fileName);
        } catch (Exception e) {
            // If ABBI.getApp() returns null, the resulting exception is logged here rather than
            // thrown.
            Logger.logError("===ERR deleteImage FAILED " + fileName + " , err " + e.getLocalizedMessage());
        }
    }
}
