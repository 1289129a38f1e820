/*
 * Models one item of a shipment batch, identified by its item number, with scan state, COD
 * entries, shipment options and item details. Gson annotations map "Barcode" to itemNo and
 * "IsContainer" to isContainer. writeToParcel and readFromParcel carry the item through an Android
 * Parcel and must handle its fields in exactly the same order. equals treats two items with the
 * same item number as the same, and also accepts a bare string; mergeWith relies on it to fold
 * data from a matching item into this one when their scanned flags differ.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.talleto.shiptrack.object_models.enums.ScanType;

import java.util.ArrayList;

public class BatchShipmentItem implements Parcelable {
    /**
     * Gson reads and writes the item number under the key "Barcode".
     */
    @SerializedName("Barcode")
    private String itemNo;
    private String carrierRef;
    private int itemStatus;
    private Boolean itemScanned;
    private ArrayList<CODType> CODs;
    private double codValue;
    private ItemDetails itemDetails;
    private ArrayList<ShipmentOptions> Options;
    private String additionalBarcode;
    private ScanType scanType;
    private int jobItemNo;
    private Boolean createItemFromScan;

    public boolean isContainer() {
        return isContainer;
    }

    public void setContainer(boolean container) {
        isContainer = container;
    }

    /**
     * Declared below its accessors but serialized by Gson as "IsContainer".
     */
    @SerializedName("IsContainer")
    private boolean isContainer;
    private boolean isASR;

    /**
     * Lists start empty so readFromParcel can fill them in place; itemDetails is left null and
     * scanType starts as ASSUMED.
     */
    public BatchShipmentItem() {
        itemNo = "";
        carrierRef = "";
        itemStatus = 0;
        itemScanned = false;
        codValue = 0;
        CODs = new ArrayList<>();
        createItemFromScan = false;
        Options = new ArrayList<>();
        additionalBarcode = null;
        scanType = ScanType.ASSUMED;
        jobItemNo = 0;
        isContainer = false;
        isASR = false;
    }

    /**
     * additionalBarcode, jobItemNo, isContainer and isASR are not taken as arguments and are set
     * to null, 0, false and false.
     */
    public BatchShipmentItem(final String itemNo,
                             final String carrierRef,
                             final int itemStatus,
                             final Boolean itemScanned,
                             final double codValue,
                             final ArrayList<CODType> CODs,
                             final Boolean createItemFromScan,
                             final ItemDetails itemDetails,
                             final ArrayList<ShipmentOptions> options,
                             final ScanType scanType) {
        this.itemNo = itemNo;
        this.carrierRef = carrierRef;
        this.itemStatus = itemStatus;
        this.itemScanned = itemScanned;
        this.codValue = codValue;
        this.createItemFromScan = createItemFromScan;
        this.itemDetails = itemDetails;
        // A null list argument becomes a new empty list; a non-null one is kept by reference, so
        // the caller's later changes to it show here.
        if (CODs == null) {
            this.CODs = new ArrayList<>();
        } else {
            this.CODs = CODs;
        }
        if (options == null) {
            this.Options = new ArrayList<>();
        } else {
            this.Options = options;
        }
        this.additionalBarcode = null;
        this.scanType = scanType;
        this.jobItemNo = 0;
        isContainer = false;
        isASR = false;
    }


    public String getItemNo() {
        return itemNo;
    }

    public void setItemNo(String itemNo) {
        this.itemNo = itemNo;
    }

    public String getCarrierRef() {
        return carrierRef;
    }

    public void setCarrierRef(String carrierRef) {
        this.carrierRef = carrierRef;
    }

    public int getItemStatus() {
        return itemStatus;
    }

    public void setItemStatus(int itemStatus) {
        this.itemStatus = itemStatus;
    }

    public Boolean getItemScanned() {
        return itemScanned;
    }

    public void setItemScanned(Boolean itemScanned) {
        this.itemScanned = itemScanned;
    }

    public double getCodValue() {
        return codValue;
    }

    public void setCodValue(double codValue) {
        this.codValue = codValue;
    }

    public ArrayList<CODType> getCODs() {
        return CODs;
    }

    public void setCODs(ArrayList<CODType> CODs) {
        this.CODs = CODs;
    }

    public Boolean getCreateItemFromScan() {
        return createItemFromScan;
    }

    public void setCreateItemFromScan(Boolean createItemFromScan) {
        this.createItemFromScan = createItemFromScan;
    }

    public ItemDetails getItemDetails() {
        return itemDetails;
    }

    public void setItemDetails(ItemDetails itemDetails) {
        this.itemDetails = itemDetails;
    }

    public ScanType getScanType() {
        return scanType;
    }

    public void setScanType(ScanType scanType) {
        this.scanType = scanType;
    }

    public ArrayList<ShipmentOptions> getShipmentOptions() {
        return Options;
    }

    public void setShipmentOptions(ArrayList<ShipmentOptions> options) {
        this.Options = options;
    }

    public String getAdditionalBarcode() {
        // Both null and the empty string come back as null, so callers test only one case.
        if (this.additionalBarcode == null || this.additionalBarcode.equals("")) {
            return null;
        } else {
            return this.additionalBarcode;
        }
    }

    public void setAdditionalBarcode(String additionalBarcode) {
        this.additionalBarcode = additionalBarcode;
    }

    public int getJobItemNo() {
        return jobItemNo;
    }

    public void setJobItemNo(int jobItemNo) {
        this.jobItemNo = jobItemNo;
    }

    public boolean isASR() {
        return isASR;
    }

    public void setASR(boolean ASR) {
        isASR = ASR;
    }


    //region Parcelable implementation

    public BatchShipmentItem(Parcel in) {
        // this() must run first, because readTypedList fills the CODs and Options lists that it
        // creates.
        this();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format: readFromParcel reads the same thirteen values in
        // the same order, so a new field must go at the same position in both. createItemFromScan
        // is not written, so a parcelled copy gets false from this().
        dest.writeString(itemNo);
        dest.writeString(carrierRef);
        dest.writeInt(itemStatus);
        // Booleans travel as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (itemScanned ? 1 : 0));
        dest.writeTypedList(CODs);
        dest.writeDouble(codValue);
        dest.writeValue(itemDetails);
        dest.writeTypedList(Options);
        dest.writeString(additionalBarcode);
        // The scan type goes as its string form and is parsed back by ScanType.fromString.
        dest.writeString(scanType.toString());
        dest.writeInt(jobItemNo);
        dest.writeByte((byte) (isContainer ? 1 : 0));
        dest.writeByte((byte) (isASR ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public BatchShipmentItem createFromParcel(Parcel source) {
            return new BatchShipmentItem(source);
        }

        @Override
        public BatchShipmentItem[] newArray(int size) {
            return new BatchShipmentItem[size];
        }
    };

    private void readFromParcel(final Parcel source) {
        itemNo = source.readString();
        carrierRef = source.readString();
        itemStatus = source.readInt();
        itemScanned = (source.readByte() != 0);
        source.readTypedList(CODs, CODType.CREATOR);
        codValue = source.readDouble();
        itemDetails = (ItemDetails) source.readValue(ItemDetails.class.getClassLoader());
        source.readTypedList(Options, ShipmentOptions.CREATOR);
        additionalBarcode = source.readString();

        try {
            // If fromString rejects the text with IllegalArgumentException, the item falls back to
            // ASSUMED and the rest of the read goes on.
            scanType = ScanType.fromString(source.readString());
        } catch (IllegalArgumentException exception) {
            scanType = ScanType.ASSUMED;
        }

        jobItemNo = source.readInt();
        isContainer = (source.readByte() != 0);
        isASR = (source.readByte() != 0);
    }
    //endregion


    @Override
    public boolean equals(final Object o) {
        // A String argument is matched against itemNo ignoring case, so equals("abc123") is true
        // for item "ABC123"; null or any other type is false.
        if (o == null || !(o instanceof BatchShipmentItem)) {
            if (o == null || !(o instanceof String)) {
                return false;
            } else {
                return itemNo.equalsIgnoreCase((String) o);
            }
        }

        // Two items with null item numbers are equal; otherwise item numbers compare
        // case-sensitively, unlike the String branch.
        if (itemNo == null) {
            return ((BatchShipmentItem) o).itemNo == null;
        }

        return itemNo.equals(((BatchShipmentItem) o).itemNo);

    }

    /*
    This function update the running batch with the scanned one if it is required
     */
    public void mergeWith(final BatchShipmentItem itemFromJob) {
        // Merges only an item with the same item number.
        if (this.equals(itemFromJob)) {
            // Copies only when the scanned flags differ, and the result is always marked scanned;
            // e.g. this item unscanned and the incoming one scanned takes carrierRef, status,
            // details, COD data, options, additional barcode and scan type from it. itemNo,
            // jobItemNo, isContainer, isASR and createItemFromScan keep this item's values.
            if (itemScanned != itemFromJob.getItemScanned()) {
                carrierRef = itemFromJob.carrierRef;
                this.setItemStatus(itemFromJob.getItemStatus());
                itemDetails = itemFromJob.itemDetails;
                codValue = itemFromJob.codValue;
                // The lists are shared with itemFromJob, not copied.
                CODs = itemFromJob.CODs;
                Options = itemFromJob.Options;
                additionalBarcode = itemFromJob.additionalBarcode;
                itemScanned = true;
                scanType = itemFromJob.scanType;
            }
        }
    }
}
