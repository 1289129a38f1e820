/*
 * Shows the bitmaps of the manifest photos in a grid. Each picture taken through the camera app is
 * added to both photo lists of STManifestPhotosManager and to the grid. photoFile carries the file
 * from the button's click to onActivityResult, which reads it into memory and deletes it.
 */
package com.talleto.shiptrack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import com.talleto.shiptrack.managers.STManifestPhotosManager;
import com.talleto.shiptrack.object_models.Photo;
import com.talleto.shiptrack.utilities.ImageHandler;
import com.talleto.shiptrack.views.GridViewAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Shipment photos: shows the manifest photos in a grid and takes new ones through the camera app.
 * New photos join both the manifest photos and the new photos of STManifestPhotosManager; leaving
 * the screen returns RESULT_OK.
 */
public class STShipmentPhotoManager extends Activity {
    private ImageHandler imageHandler;
    private GridViewAdapter adapter;
    private GridView gridView;
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stshipment_photo_manager);
        imageHandler = new ImageHandler(this);
        // The new-photo list is emptied each time the screen is created, so it only holds photos
        // taken during this visit.
        STManifestPhotosManager.getInstance().setNewPhotos(new ArrayList<>());
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (Photo photo : STManifestPhotosManager.getInstance().getManifestPhotos()) {
            // Photos without a bitmap get no cell, so grid positions need not match manifest list
            // positions.
            if (photo.hasBitmap()) bitmaps.add(photo.getBitmap());
        }
        adapter = new GridViewAdapter(this, R.layout.grid_item_photo, bitmaps);
        gridView = findViewById(R.id.photo_grid);
        gridView.setAdapter(adapter);
        findViewById(R.id.photo_btn_take).setOnClickListener(v -> {
            // Each tap makes a fresh file, and only the latest one is read back.
            photoFile = imageHandler.getOutputMediaFile();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageHandler.getUriForOutputMediaFile(this, photoFile));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 0);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;
        Bitmap bitmap = imageHandler.getBitmapFromUri(imageHandler.getUriForOutputMediaFile(this, photoFile));
        // The file is removed once read, and the photo lives on only as the in-memory bitmap.
        photoFile.delete();
        if (bitmap == null) return;
        Photo photo = new Photo(bitmap);
        STManifestPhotosManager.getInstance().addNewPhoto(photo);
        STManifestPhotosManager.getInstance().addNewManifestPhoto(photo);
        // The grid gets a new adapter built from the old one and the new bitmap.
        adapter = new GridViewAdapter(adapter, bitmap);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
