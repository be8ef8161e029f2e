/*
 * Downloads an image over a URLConnection on a background thread, decodes it into a Bitmap with a
 * sample size picked from the response length, can save it as a PNG in app-private storage, and
 * hands the result to the one target the task was built with. The parameter array is read by
 * position: index 0 is the image URL, or the origin URL sent as a header when index 2 holds the
 * image URL, and index 1, when present, is the file name to save under. Targets are held through
 * weak references so a pending task does not keep them alive.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloadTask extends AsyncTask<Object, Void, Bitmap> {
    @Nullable
    private WeakReference<ImageView> imageViewRef;
    @Nullable
    private WeakReference<CtaButton> iconRef;
    @Nullable
    private WeakReference<BitmapHolder> bitmapRef;

    ImageDownloadTask(ImageView iv) {
        imageViewRef = new WeakReference<>(iv);
    }

    ImageDownloadTask(CtaButton button) {
        iconRef = new WeakReference<>(button);
    }

    ImageDownloadTask(BitmapHolder bitmapHolder) {
        bitmapRef = new WeakReference<>(bitmapHolder);
    }

    @Nullable
    @Override
    protected Bitmap doInBackground(@NonNull Object[] urls) {
        return downloadBitmap(urls);
    }

    @Nullable
    protected Bitmap downloadBitmap(@NonNull Object[] urls) {
        Bitmap bmp = null;
        try {
            URL url;
            String referer = null;

            // Index 2 is read unconditionally, so callers must pass at least three entries; when
            // it is set it is the image address and index 0 becomes the value of the WM-Origin-Url
            // header.
            if (urls[2] != null) {
                url = new URL(urls[2].toString());
                referer = urls[0].toString();
            } else {
                url = new URL(urls[0].toString());
            }
            URLConnection connection = url.openConnection();
            if (!TextUtils.isEmpty(referer)) {
                connection.setRequestProperty("WM-Origin-Url", referer);
            }
            connection.connect();
            int originalLength = connection.getContentLength();
            InputStream dataInputStream = connection.getInputStream();
            // -1 means the server gave no length; available() then reports only the bytes readable
            // without blocking, which can be far below the real size.
            if (originalLength == -1) {
                originalLength = dataInputStream.available();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();

            // 2MB
            if (originalLength > 2097152) {
                // 8MB
                if (originalLength < 8388608) {
                    // Example: a 5 MB response decodes with inSampleSize 2, halving width and
                    // height (a quarter of the pixels); 8 MB or more uses 4; 2 MB or less decodes
                    // at full size.
                    options.inSampleSize = 2;
                } else {
                    options.inSampleSize = 4;
                }
            }
            BufferedInputStream bis = new BufferedInputStream(dataInputStream);
            bmp = BitmapFactory.decodeStream(bis, null, options);
            bis.close();
            dataInputStream.close();
            // Only a successful decode is saved, and only when index 1 supplies a file name.
            if (bmp != null && urls.length > 1) {
                saveBitmap(bmp, urls[1].toString());
            }
        } catch (IOException e) {
            // Any IOException, including a malformed URL, ends here and the method returns null.
            Logger.logError("Failed to retrieve image from S3");
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        deliverBitmap(bitmap);
    }

    /**
     * Only the reference set by the constructor that built the task is non-null; if its target has
     * been collected the bitmap is dropped, and a null bitmap is passed on unchanged.
     */
    protected void deliverBitmap(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (imageViewRef != null && imageViewRef.get() != null) {
            imageViewRef.get().setImageBitmap(bitmap);
        } else if (iconRef != null && iconRef.get() != null) {
            iconRef.get().setIcon(bitmap);
        } else if (bitmapRef != null && bitmapRef.get() != null) {
            bitmapRef.get().setBitmap(bitmap);
        }
    }


    /**
     * PNG is lossless, so the quality of 90 has no effect; MODE_PRIVATE replaces any earlier file
     * of the same name, and nothing is written while no cached Application exists.
     */
    private void saveBitmap(@NonNull Bitmap bitmap, String fileName) {
        try {
            Application app = SdkCore.getCachedApplication();
            if (app != null) {
                FileOutputStream fileOutputStream = app.openFileOutput(fileName, Context.MODE_PRIVATE);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.close();
            }
        } catch (Exception e) {
            Logger.logError("===ERR saveImage FAILED save image " + fileName + " , err " + e.getLocalizedMessage());
        }
    }
}
