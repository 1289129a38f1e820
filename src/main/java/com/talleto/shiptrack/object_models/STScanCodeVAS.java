/*
 * Holds one entry linked to a scan code by ScanCodeID: a code, English and French descriptions,
 * company and top-level company ids, its own id and a recording time kept as plain text. It moves
 * through Android Parcels as eight strings in an order of its own.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

public class STScanCodeVAS implements Parcelable {

    private String Code;
    private String CompanyID;
    private String Description;
    private String Description_fr;
    private String ID;
    /**
     * Kept as a string; no date parsing happens here, so its format is whatever the caller
     * supplied.
     */
    private String RecordedOn;
    private String ScanCodeID;
    private String TopLevelCompanyID;

    public STScanCodeVAS() {
    }

    /**
     * All eight parameters are strings, so passing them in the wrong order still compiles; the
     * order is Code, CompanyID, Description, Description_fr, ID, RecordedOn, ScanCodeID,
     * TopLevelCompanyID.
     */
    public STScanCodeVAS(String Code, String CompanyID, String Description, String Description_fr, String ID, String RecordedOn, String ScanCodeID, String TopLevelCompanyID) {
        this.Code = Code;
        this.CompanyID = CompanyID;
        this.Description = Description;
        this.Description_fr = Description_fr;
        this.ID = ID;
        this.RecordedOn = RecordedOn;
        this.ScanCodeID = ScanCodeID;
        this.TopLevelCompanyID = TopLevelCompanyID;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String Code) {
        this.Code = Code;
    }

    public String getCompanyID() {
        return CompanyID;
    }

    public void setCompanyID(String CompanyID) {
        this.CompanyID = CompanyID;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }

    public String getDescription_fr() {
        return Description_fr;
    }

    public void setDescription_fr(String Description_fr) {
        this.Description_fr = Description_fr;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getRecordedOn() {
        return RecordedOn;
    }

    public void setRecordedOn(String RecordedOn) {
        this.RecordedOn = RecordedOn;
    }

    public String getScanCodeID() {
        return ScanCodeID;
    }

    public void setScanCodeID(String ScanCodeID) {
        this.ScanCodeID = ScanCodeID;
    }

    public String getTopLevelCompanyID() {
        return TopLevelCompanyID;
    }

    public void setTopLevelCompanyID(String TopLevelCompanyID) {
        this.TopLevelCompanyID = TopLevelCompanyID;
    }

    /**
     * Calls the empty constructor, then reads every field from the parcel.
     */
    public STScanCodeVAS(Parcel in){
        this();
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The parcel order differs from the field and constructor order, starting with Description
     * then Code. readFromParcel mirrors it exactly; changing one without the other swaps values
     * silently, since every field is a string.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Description);
        dest.writeString(Code);
        dest.writeString(Description_fr);
        dest.writeString(CompanyID);
        dest.writeString(TopLevelCompanyID);
        dest.writeString(ScanCodeID);
        dest.writeString(ID);
        dest.writeString(RecordedOn);
    }

    /**
     * Must stay in lockstep with writeToParcel.
     */
    private void readFromParcel(Parcel in){
        Description = in.readString();
        Code = in.readString();
        Description_fr = in.readString();
        CompanyID = in.readString();
        TopLevelCompanyID = in.readString();
        ScanCodeID = in.readString();
        ID = in.readString();
        RecordedOn = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public STScanCodeVAS createFromParcel(Parcel in) {
            return new STScanCodeVAS(in);
        }

        public STScanCodeVAS[] newArray(int size) {
            return new STScanCodeVAS[size];
        }
    };
}
