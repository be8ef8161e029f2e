/*
 * Background task that reads an image from the app's private file storage and hands it to one UI
 * target: an ImageView, a CtaButton or a BitmapHolder. doInBackground passes the execute arguments
 * to loadBitmap. That method decodes the file at full size, or shrunk toward a requested width and
 * height. onPostExecute passes the result to applyBitmap on the main thread. Each constructor sets
 * exactly one target reference and leaves the other two null, and all of them are weak, so the
 * task does not keep the target alive. When decoding yields nothing, a download is started for the
 * same target.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class BitmapLoader extends AsyncTask<String, Void, Bitmap> {
    @Nullable
    private WeakReference<ImageView> imageViewRef;
    @Nullable
    private WeakReference<CtaButton> holderRef;
    @Nullable
    private WeakReference<BitmapHolder> bitmapHolderRef;
    /**
     * Needed for openFileInput; if the context has been collected, loading returns null, which
     * applyBitmap treats like a missing file and so starts a download.
     */
    private WeakReference<Context> contextRef;
    /**
     * fileName and key are not used to read the disk; the path comes from the execute arguments,
     * and these two are only forwarded to ImageDownloadTask.
     */
    private String fileName;
    private String key;

    BitmapLoader(@Nullable ImageView imageViewRef, Context context, String fileName, String key) {
        this.contextRef = new WeakReference<>(context);
        this.imageViewRef = new WeakReference<>(imageViewRef);
        this.fileName = fileName;
        this.key = key;
    }

    BitmapLoader(@Nullable CtaButton holderRef, Context context, String fileName, String key) {
        this.contextRef = new WeakReference<>(context);
        this.holderRef = new WeakReference<>(holderRef);
        this.fileName = fileName;
        this.key = key;
    }

    BitmapLoader(@Nullable BitmapHolder holderRef, Context context, String fileName, String key) {
        this.contextRef = new WeakReference<>(context);
        this.bitmapHolderRef = new WeakReference<>(holderRef);
        this.fileName = fileName;
        this.key = key;
    }

    /**
     * One argument decodes params[0] at full size; otherwise params[1] and params[2] are parsed as
     * required width and height. A non-numeric size or an empty array throws inside the try and
     * ends as null.
     */
    @Nullable
    protected Bitmap loadBitmap(@NonNull String... params) {
        try {
            if (contextRef != null && contextRef.get() != null) {
                if (params.length == 1) {
                    return BitmapLoader.this.loadFromDisk(params[0]);
                } else {
                    return loadFromDiskScaled(params[0], Integer.parseInt(params[1]), Integer.parseInt(params[2]));
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            Logger.logError("failed to get ImageBitmap " + ex.getMessage());
            return null;
        }
    }

    /**
     * Targets are checked in a fixed order, ImageView, CtaButton, then BitmapHolder, and only the
     * one that was set can be non-null. If that target has been collected, nothing is applied and
     * no download is started.
     */
    protected void applyBitmap(@Nullable Bitmap result) {
        super.onPostExecute(result);
        try {
            if (result != null) {

                if (imageViewRef != null && imageViewRef.get() != null) {
                    imageViewRef.get().setImageBitmap(result);
                } else if (holderRef != null && holderRef.get() != null) {
                    holderRef.get().setIcon(result);
                } else if (bitmapHolderRef != null && bitmapHolderRef.get() != null) {
                    bitmapHolderRef.get().setBitmap(result);

                }
            } else {
                // not on disk: download it
                if (imageViewRef != null && imageViewRef.get() != null) {

                    // The download gets the file name, the key and the proxy gateway URL from the
                    // event tracker's event manager.
                    new ImageDownloadTask(imageViewRef.get()).
                            execute(fileName, key, EventTracker.getInstance().getEventManager().getProxyGatewayUrl());
                } else if (holderRef != null && holderRef.get() != null) {
                    new ImageDownloadTask(holderRef.get()).
                            execute(fileName, key, EventTracker.getInstance().getEventManager().getProxyGatewayUrl());
                } else if (bitmapHolderRef != null && bitmapHolderRef.get() != null) {
                    new ImageDownloadTask(bitmapHolderRef.get()).
                            execute(fileName, key, EventTracker.getInstance().getEventManager().getProxyGatewayUrl());
                }
            }
        } catch (Exception e) {
            Logger.logError("failed to set bitmap " + e.getMessage());
        }
    }

    /**
     * Opens the name relative to the app's private files directory; a missing file throws and is
     * logged, and an undecodable stream yields null from decodeStream.
     */
    @Nullable
    private Bitmap loadFromDisk(String path) {
        try {
            if (contextRef.get() == null) {
                return null;
            }
            FileInputStream fis = contextRef.get().openFileInput(path);
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            fis.close();
            return bmp;

        } catch (Exception e) {
            Logger.logError("===ERR getImageBitmapFromDisk " + path + " , err " + e.getLocalizedMessage());
        }
        return null;
    }

    @Nullable
    private Bitmap loadFromDiskScaled(String path, int reqWidth, int reqHeight) {
        try {
            if (contextRef.get() == null) {
                return null;
            }
            // Two passes: the first reads only the image dimensions into options without
            // allocating pixels, and the second decodes at the computed sample size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            FileInputStream fis = contextRef.get().openFileInput(path);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, options);
            // A fresh Options object for the second pass, so the bounds-only flag and the out
            // fields from the first pass do not carry over.
            BitmapFactory.Options bfo = new BitmapFactory.Options();

            bfo.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            fis.close();

            bfo.inJustDecodeBounds = false;
            // The first decode consumed the stream, so the file is opened again for the real
            // decode.
            fis = contextRef.get().openFileInput(path);

            Bitmap bmp = BitmapFactory.decodeStream(fis, null, bfo);
            fis.close();
            return bmp;

        } catch (Exception e) {
            Logger.logError("===ERR getImageBitmapFromDiskWithReqSize " + path + " , err " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Returns the largest power of two that still keeps both dimensions at or above the request.
     * For example, 2000 wide by 1000 high with a request of 500 by 250 gives halves of 1000 and
     * 500: size 1 passes, 2 passes (500 and 250), and 4 fails (250 below 500), so 4 is returned
     * and the result is 500 by 250. An image no larger than the request gets 1.
     */
    private static int calculateInSampleSize(
            @NonNull BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;


            // Comparing the halved sizes ensures the doubling stops before either side drops below
            // the requested size.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    protected void onPostExecute(@Nullable Bitmap result) {
        this.applyBitmap(result);
    }

    @Nullable
    @Override
    protected Bitmap doInBackground(@NonNull String... args) {
        return loadBitmap(args);
    }
}
