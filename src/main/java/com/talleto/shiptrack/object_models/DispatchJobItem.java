/*
 * Holds one dispatch item: its item number, barcode, weight, weight unit and carrier reference.
 * The object is filled either by Gson, which uses the SerializedName keys, or by the constructors
 * and setters. It is passed between Android components as a Parcelable, where writeToParcel and
 * readFromParcel must list the fields in the same order.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DispatchJobItem implements Parcelable {

    /**
     * Gson reads and writes these fields under the names given in the annotations, such as
     * "ItemNo" and "WGT", not under the Java field names.
     */
    @SerializedName("ItemNo")
    private int itemNo;

    @SerializedName("Barcode")
    private String barcode;

    @SerializedName("WGT")
    private double wgt;

    @SerializedName("UOMW")
    private String uomw;

    /**
     * Has no SerializedName annotation, so Gson matches it by its own field name, carrierRef.
     */
    private String carrierRef;

    /**
     * Leaves every field at its Java default, meaning null strings and zero numbers, until Gson or
     * the setters assign values.
     */
    public DispatchJobItem() {

    }

    public DispatchJobItem(String carrierRef, String barcode, int itemNo, String uomw, double wgt) {
        this.carrierRef = carrierRef;
        this.barcode = barcode;
        this.itemNo = itemNo;
        this.uomw = uomw;
        this.wgt = wgt;
    }

    public String getCarrierRef() {
        return carrierRef;
    }

    public void setCarrierRef(String carrierRef) {
        this.carrierRef = carrierRef;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public int getItemNo() {
        return itemNo;
    }

    public void setItemNo(int itemNo) {
        this.itemNo = itemNo;
    }

    public double getWgt() {
        return wgt;
    }

    public void setWgt(double wgt) {
        this.wgt = wgt;
    }

    public String getUomw() {
        return uomw;
    }

    public void setUomw(String uomw) {
        this.uomw = uomw;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public DispatchJobItem createFromParcel(Parcel parcel) {
            return new DispatchJobItem(parcel);
        }

        @Override
        public DispatchJobItem[] newArray(int size) {
            return new DispatchJobItem[size];
        }
    };

    public DispatchJobItem(Parcel parcel) {
        readFromParcel(parcel);
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order carrierRef, barcode, itemNo, uomw, wgt; this order differs from the
     * constructor's argument order, and it must match readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.carrierRef);
        parcel.writeString(this.barcode);
        parcel.writeInt(this.itemNo);
        parcel.writeString(this.uomw);
        parcel.writeDouble(this.wgt);
    }

    /**
     * Reads the fields back in the same sequence in which writeToParcel wrote them; changing the
     * order on either side would shift every later field.
     */
    private void readFromParcel(Parcel parcel) {
        this.carrierRef = parcel.readString();
        this.barcode = parcel.readString();
        this.itemNo = parcel.readInt();
        this.uomw = parcel.readString();
        this.wgt = parcel.readDouble();
    }
}
