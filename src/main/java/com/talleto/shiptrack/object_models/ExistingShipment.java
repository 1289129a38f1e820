/*
 * Gson target for a shipment already known to the server: its carrier reference, its status, its
 * items, and the barcodes already scanned for it. Each field is bound to a capitalised JSON key.
 * Nested Items entries carry each item's barcode, status ID, COD amount, options and container
 * flag. No constructor initialises the lists, so they stay null unless the JSON supplies them or a
 * setter assigns them.
 */
package com.talleto.shiptrack.object_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ExistingShipment {

    @SerializedName("CarrierRef")
    private String carrierRef;

    @SerializedName("Status")
    private String status;

    /**
     * Null when the JSON has no "Items" key, so callers must check before iterating over it.
     */
    @SerializedName("Items")
    private ArrayList<Items> items;

    @SerializedName("ScannedBarcodes")
    private ArrayList<String> scannedBarcodes;

    public ExistingShipment() {

    }

    public String getCarrierRef() {
        return carrierRef;
    }

    public void setCarrierRef(String carrierRef) {
        this.carrierRef = carrierRef;
    }

    public ArrayList<Items> getItems() {
        return items;
    }

    public void setItems(ArrayList<Items> items) {
        this.items = items;
    }

    public ArrayList<String> getScannedBarcodes() {
        return scannedBarcodes;
    }

    public void setScannedBarcodes(ArrayList<String> scannedBarcodes) {
        this.scannedBarcodes = scannedBarcodes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * An inner class, not a static one, so every instance is tied to an enclosing
     * ExistingShipment; its accessor names differ from the JSON field names.
     */
    public class Items {

        /**
         * These four fields have no annotations, so Gson matches them by their exact field names:
         * Barcode, ItemStatusID, CODAmount and Options.
         */
        String Barcode;
        String ItemStatusID;
        double CODAmount;
        ArrayList<ShipmentOptions> Options;

        @SerializedName("IsContainer")
        private boolean isContainer;

        public String getBarcode() {
            return Barcode;
        }

        public void setBarcode(String barcode) {
            this.Barcode = barcode;
        }

        public String getItemStatusId() {
            return ItemStatusID;
        }

        public void setItemStatusId(String itemStatusId) {
            this.ItemStatusID = itemStatusId;
        }

        public double getCODAmount() {
            return CODAmount;
        }

        public void setCODAmount(double CODAmount) {
            this.CODAmount = CODAmount;
        }

        public ArrayList<ShipmentOptions> getShipmentOptions() {
            return Options;
        }

        public void setShipmentOptions(ArrayList<ShipmentOptions> options) {
            this.Options = options;
        }

        public boolean isContainer() {
            return isContainer;
        }

        public void setContainer(boolean container) {
            this.isContainer = container;
        }
    }
}
