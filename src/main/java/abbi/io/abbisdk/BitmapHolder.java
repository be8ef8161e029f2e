/*
 * Holds one replaceable bitmap, starting as a blank 100 by 100 ARGB_8888 bitmap.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

public class BitmapHolder {
    private Bitmap mBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

}
