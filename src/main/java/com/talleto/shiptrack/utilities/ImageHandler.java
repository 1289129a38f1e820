package com.talleto.shiptrack.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.talleto.shiptrack.managers.STLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Manages image handling/conversion between android data types and recognizable
 * formats
 *
 */
public class ImageHandler {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "ImageHandler";
    /**
     * 22 characters long. base64Decode skips exactly this many.
     */
    public static final String BASE_64_PREFIX = "data:image/png;base64,";
    private final Context context;

    /**
     * Computes number of bytes required to represent image data
     * @param bitmap image
     * @return bitmap bytes representation
     */
    public static int getBitmapByteCount(Bitmap bitmap) {
        if (bitmap == null) {
            // Returns -1 for null, which no real bitmap size can equal.
            return -1;
        }

        // getAllocationByteCount needs API 19. It can exceed getByteCount when a bitmap reuses a
        // larger buffer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                bitmap.getAllocationByteCount() : bitmap.getByteCount();
    }

    public ImageHandler(Context aContext) {
        context = aContext;
    }

    /**
     * Create a File for saving an image. Application Specific path returned by
     * getFilesDir because it is private to shiptrack and will be deleted when
     * application is uninstalled.
     *
     * @return media file
     */
    public File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        if (Environment.getExternalStorageState() == null) {
            return null;
        }

        // For application specific file
        File appFileDir = context.getFilesDir();
        if (!appFileDir.exists() && !appFileDir.mkdirs()) {
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date());
        // Names have one-second resolution, so two calls within the same second return the same
        // file.
        return new File(appFileDir, "IMG_" + timeStamp + ".png");
    }

    public Uri getUriForOutputMediaFile(Context c, File f) {
        if (f == null) {
            return null;
        }

        // Must match the FileProvider authority declared for the app, or getUriForFile throws.
        String fileAuthority = "com.talleto.shiptrack.fileprovider";
        return FileProvider.getUriForFile(c, fileAuthority, f);
    }

    /**
     * Tries three sources in order: the stream, then MediaStore, then the file path. Each fallback
     * runs only when the previous one threw, so a null decode without an exception is returned as
     * is. Returns null if all three fail.
     */
    public Bitmap getBitmapFromUri(Uri i) {
        Bitmap bitmap = null;
        STLogger logger = STLogger.getInstance();
        try (InputStream stream = context
                    .getContentResolver().openInputStream(i)) {
            bitmap = BitmapFactoryInstrumentation.decodeStream(stream);
        } catch (Exception streamException) {
            logger.logToConsole(LOG_TAG, "Failed to decode bitmap from input stream :\n" +
                streamException.toString() + "\nTrying to load bitmap from MediaStore");
            try {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), i);
            } catch (Exception mediaException) {
                logger.logToConsole(LOG_TAG, "Failed to load bitmap from MediaStore :\n" +
                        mediaException.toString() + "\nTrying to load bitmap from absolutePath");
                try {
                    bitmap = BitmapFactoryInstrumentation.decodeFile(getAbsolutePathFromUri(i), new BitmapFactory.Options());
                } catch (Exception fileException) {
                    logger.logToConsole(LOG_TAG, "Failed to load bitmap from absolute path :\n" +
                            fileException.toString() + "\nCould not load bitmap");
                }

            }
        }

        return bitmap;
    }

    /**
     * Resizes Bitmap to fit width and height in zoom mode ensuring that aspect ratio is maintained.
     * @param base image to be resized
     * @param width of new Bitmap
     * @param height of new Bitmap
     * @param filter  applied to sampled pixels
     * @return resized bitmap
     */
    public Bitmap resizeBitmap(Bitmap base, int width, int height,
                                      boolean filter) {

        if(base == null) { return null; }

        // set new height and width
        int baseWidth = base.getWidth();
        int baseHeight = base.getHeight();

        double aspectRatioToFit = (double) width / (double) height;
        double baseAspectRatio = (double) baseWidth / (double) baseHeight;
        double baseAspectRatioInv = (double) baseHeight / (double) baseWidth;
        double aspectRatioInFitInv = (double) height / (double) width;
        // Swaps the target box when its orientation differs from the base. Square bases never
        // swap. Example: base 400x300 with box 100x200 becomes box 200x100 with ratio 2.0.
        if ((baseAspectRatio > baseAspectRatioInv && aspectRatioInFitInv > aspectRatioToFit)
                || (baseAspectRatio < baseAspectRatioInv && aspectRatioInFitInv < aspectRatioToFit)) {
            aspectRatioToFit = aspectRatioInFitInv;
            int swp = width;
            width = height;
            height = swp;
        }

        // adjust target dimensions to keep aspect ratio, whether the base is larger or smaller
        if (baseAspectRatio < aspectRatioToFit) {
            // Continuing the example: 400x300 into 200x100 gives width (100 / 300) * 400 =
            // 133, so the result is 133x100.
            width = (int) ((height / (double) baseHeight) * baseWidth);
        } else if (baseAspectRatio > aspectRatioToFit) {
            height = (int) ((width / (double) baseWidth) * baseHeight);
        }

        return Bitmap.createScaledBitmap(base, width, height, filter);
    }

    /**
     * Encodes bitmap to base 64
     *
     * @param bitmap    image part to be converted
     * @param format    image compression format
     * @param quality   image compression quality [0-100]
     * @return image as base 64 string format
     */
    public String base64Encode(Bitmap bitmap,
                                      Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so quality has no effect for that format.
        bitmap.compress(format, quality, baos);
        // The data URI prefix always names PNG, whatever format was used.
        return BASE_64_PREFIX
                + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes base 64 encoded image to bitmap
     * @param data bitmap string in base 64 format to be decoded
     * @return bitmap -> decoded base64Encoded image
     */
    public Bitmap base64Decode(String data) {
        // Expects input produced by base64Encode. The prefix is not checked, and a string shorter
        // than 22 characters throws.
        int offset = 22;// size of base64 prefix
        byte[] bitmapBytes = Base64.decode(data.substring(offset),
                Base64.NO_WRAP);
        // Returns null if the decoded bytes are not an image.
        return BitmapFactoryInstrumentation.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
    }

    // ********************************************************************************** Private

    private String getAbsolutePathFromUri(Uri aContentUri) {
        if (aContentUri == null) { return null; }

        String absoluteFilePath = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(aContentUri, proj,
                null, null, null);
        // Returns null when the provider gives no cursor.
        if (cursor == null) {
            return absoluteFilePath;
        }
        try {
            int columnIndex = cursor.getColumnIndex(proj[0]);
            cursor.moveToFirst();
            absoluteFilePath = cursor.getString(columnIndex);
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return absoluteFilePath;
    }

}
