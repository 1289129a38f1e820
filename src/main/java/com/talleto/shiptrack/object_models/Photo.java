/*
 * Holds a photo as a Bitmap, as base64 text, or both, and converts between the two forms with
 * ImageHandler. encode resizes the bitmap and stores the JPEG base64 result; decode replaces the
 * bitmap with one decoded from the stored base64. equals compares only the base64 text.
 */
package com.talleto.shiptrack.object_models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.talleto.shiptrack.utilities.ImageHandler;

import java.util.Locale;

public class Photo {

    private static final String LOG_TAG = "Photo";

    private Bitmap bitmap;
    private String base64;

    public Photo() {
        this.bitmap = null;
        this.base64 = null;
    }

    public Photo(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.base64 = null;
    }

    public Photo(String base64) {
        this.bitmap = null;
        this.base64 = base64;
    }

    /**
     * The original bitmap is never altered. Only the resized copy is compressed to JPEG, with
     * targetSizeKB passed on to base64Encode, and the result is both stored and returned.
     */
    public String encode(Context context, int targetWidth, int targetHeight, int targetSizeKB) {
        // Without a usable bitmap, any earlier base64 is cleared, so encode returns null instead
        // of stale text.
        if (this.bitmap == null || this.bitmap.isRecycled()) {
            base64 = null;
            return base64;
        }

        long initialTime = SystemClock.elapsedRealtime();

        Log.d(LOG_TAG, String.format(Locale.CANADA, "bitmap = Bitmap{width = %d, height = %d, sizeInKB = %f}", this.bitmap.getWidth(), this.bitmap.getHeight(), ((double) ImageHandler.getBitmapByteCount(this.bitmap)) / 1024.0));

        ImageHandler ih = new ImageHandler(context);
        // The last argument to resizeBitmap is false; the value is passed through as it stands.
        Bitmap reBm = ih.resizeBitmap(this.bitmap, targetWidth, targetHeight, false);
        base64 = ih.base64Encode(reBm, Bitmap.CompressFormat.JPEG, targetSizeKB);

        long finalTime = SystemClock.elapsedRealtime();
        Log.d(LOG_TAG, String.format(Locale.CANADA, "resizedBitmap = Bitmap{width = %d, height = %d, sizeInKB = %f}; base64SizeInKB = %f; totalRuntimeMillis = %d", reBm.getWidth(), reBm.getHeight(), ((double) ImageHandler.getBitmapByteCount(reBm)) / 1024.0, ((double)base64.getBytes().length) / 1024.0, finalTime - initialTime));

        // Recycles the resized copy only after the log line above has read its dimensions and
        // size.
        reBm.recycle();

        return base64;
    }

    /**
     * Drops the current bitmap before decoding. If base64 is null or empty, the result is null,
     * and the earlier bitmap is gone as well.
     */
    public Bitmap decode(Context context) {
        // Recycling first releases the old pixel memory before the new bitmap is allocated.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
        }

        if (this.base64 != null && !this.base64.isEmpty()) {
            this.bitmap = new ImageHandler(context).base64Decode(this.base64);
        }

        return this.bitmap;
    }

    public boolean hasBitmap() {
        return this.bitmap != null && !this.bitmap.isRecycled();
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Recycles the bitmap but keeps the reference, so hasBitmap returns false afterwards while
     * getBitmap still returns the recycled object.
     */
    public void recycle() {
        if (hasBitmap()) {
            bitmap.recycle();
        }

        if (hasBase64()) {
            base64 = null;
        }
    }

    public boolean hasBase64() {
        return this.base64 != null && !this.base64.isEmpty();
    }

    public String getBase64() {
        return this.base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    /**
     * Bitmaps are ignored here, so two photos whose base64 is null are equal even if their bitmaps
     * differ.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Photo)) {
            return false;
        }

        Photo other = (Photo) object;
        if (this.base64 == null) {
            return other.base64 == null;
        }

        return this.base64.equals(other.base64);
    }
}
