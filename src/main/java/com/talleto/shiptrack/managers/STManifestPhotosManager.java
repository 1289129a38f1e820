/*
 * Holds shared in-memory photo state for a manifest in one lazily created instance: the manifest's
 * existing photos, photos added during the current session, and the currently selected photo.
 * Screens reach it through getInstance, and nothing is persisted here.
 */
package com.talleto.shiptrack.managers;

import com.talleto.shiptrack.object_models.Photo;

import java.util.ArrayList;

public class STManifestPhotosManager {

    /**
     * Volatile, for the double-checked locking in getInstance.
     */
    private static volatile STManifestPhotosManager ManifestPhotosManager;

    // list of manifest photos
    private ArrayList<Photo> manifestPhotos = new ArrayList<>();

    // list of newly added photos
    private ArrayList<Photo> newPhotos = new ArrayList<>();

    // currently selected photo
    private Photo selectedPhoto;

    public static STManifestPhotosManager getInstance() {
        if (STManifestPhotosManager.ManifestPhotosManager == null) {
            synchronized (STManifestPhotosManager.class) {
                if (STManifestPhotosManager.ManifestPhotosManager == null)
                    STManifestPhotosManager.ManifestPhotosManager = new STManifestPhotosManager();
            }
        }
        return STManifestPhotosManager.ManifestPhotosManager;
    }

    private STManifestPhotosManager() {

    }

    /**
     * Stores the caller's list itself, not a copy, so later addNewManifestPhoto calls also change
     * the caller's list, and the getters return this live list.
     */
    public void setManifestPhotos(ArrayList<Photo> manifestPhotos){
        this.manifestPhotos = manifestPhotos;
    }

    public void addNewManifestPhoto(Photo photo){
        this.manifestPhotos.add(photo);
    }

    public ArrayList<Photo> getManifestPhotos() {
        return manifestPhotos;
    }

    /**
     * Like setManifestPhotos, this keeps the passed reference; passing null makes the next
     * addNewPhoto fail.
     */
    public void setNewPhotos(ArrayList<Photo> newPhotos){
        this.newPhotos = newPhotos;
    }

    public void addNewPhoto(Photo photo){
        this.newPhotos.add(photo);
    }

    public ArrayList<Photo> getNewPhotos() {
        return newPhotos;
    }

    public void setSelectedPhoto(Photo selectedPhoto)   { this.selectedPhoto = selectedPhoto; }

    public Photo getSelectedPhoto() {return selectedPhoto; }
}
