/*
 * Opens the camera app as soon as it is created and has it write the full picture into a file from
 * ImageHandler. On return it reads that file back as a bitmap and looks for a barcode in it with
 * ZXing. The picture field ties the two callbacks together: onCreate sets it, and onActivityResult
 * reads it and deletes it before finishing.
 */
package com.talleto.shiptrack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.talleto.shiptrack.utilities.ImageHandler;

import java.io.File;
import java.util.Collections;

/**
 * Camera scanner: takes a picture through the camera app and returns the barcode found in it as
 * the "barcode" extra with RESULT_OK, or RESULT_CANCELED when there is none.
 */
public class STScanner extends Activity {
    private ImageHandler imageHandler;
    private File picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageHandler = new ImageHandler(this);
        picture = imageHandler.getOutputMediaFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app save the picture into that file, and the write grant
        // lets it write through the content URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageHandler.getUriForOutputMediaFile(this, picture));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String barcode = null;
        if (resultCode == RESULT_OK) {
            // The picture is read from the file it was written to, not from data.
            Uri uri = imageHandler.getUriForOutputMediaFile(this, picture);
            barcode = decode(imageHandler.getBitmapFromUri(uri));
        }
        picture.delete();
        // A cancelled capture and a picture with no readable barcode both give RESULT_CANCELED,
        // and in either case the extra is null.
        setResult(barcode == null ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra("barcode", barcode));
        finish();
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    }

    private static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // TRY_HARDER trades speed for accuracy; a ReaderException means nothing was decoded,
            // which becomes null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
