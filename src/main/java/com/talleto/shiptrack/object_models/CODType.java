/*
 * Holds one COD code record as eight strings: a code, company and top-level company ids, a
 * description and Description_fr, its own id, a recorded-on value and a scan code id. Setters and
 * getters give plain access to each string. Instances are carried through an Android Parcel;
 * BatchShipmentItem rebuilds its list of them with CREATOR. writeToParcel and readFromParcel must
 * handle the strings in the same order.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

public class CODType implements Parcelable {
    private String Code;
    private String CompanyID;
    private String Description;
    private String Description_fr;
    private String ID;
    private String RecordedOn;
    private String ScanCodeID;
    private String TopLevelCompanyID;

    /**
     * Leaves every field null until the setters fill them.
     */
    public CODType() {}

    public CODType(
            final String code,
            final String companyID,
            final String description,
            final String description_fr,
            final String ID,
            final String recordedOn,
            final String scanCodeID,
            final String topLevelCompanyID
    ) {
        this.Code = code;
        this.CompanyID = companyID;
        this.Description = description;
        this.Description_fr = description_fr;
        this.ID = ID;
        this.RecordedOn = recordedOn;
        this.ScanCodeID = scanCodeID;
        this.TopLevelCompanyID = topLevelCompanyID;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }

    public String getCompanyID() {
        return CompanyID;
    }

    public void setCompanyID(String companyID) {
        CompanyID = companyID;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getDescription_fr() {
        return Description_fr;
    }

    public void setDescription_fr(String description_fr) {
        Description_fr = description_fr;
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

    public void setRecordedOn(String recordedOn) {
        RecordedOn = recordedOn;
    }

    public String getScanCodeID() {
        return ScanCodeID;
    }

    public void setScanCodeID(String scanCodeID) {
        ScanCodeID = scanCodeID;
    }

    public String getTopLevelCompanyID() {
        return TopLevelCompanyID;
    }

    public void setTopLevelCompanyID(String topLevelCompanyID) {
        TopLevelCompanyID = topLevelCompanyID;
    }



    //region Parcelable implementation
    public CODType(Parcel in) {
        // Does not chain to another constructor; all eight fields come from the parcel.
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (Description, Code, Description_fr, CompanyID, TopLevelCompanyID,
        // ScanCodeID, ID, RecordedOn) is not the declaration order and is the parcel format;
        // readFromParcel must keep it, or values land in the wrong fields, e.g. Code holding the
        // description.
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
     * BatchShipmentItem passes this to readTypedList to rebuild its CODs list.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public CODType createFromParcel(Parcel source) {
            return new CODType(source);
        }

        @Override
        public CODType[] newArray(int size) {
            return new CODType[size];
        }
    };

    private void readFromParcel(final Parcel source) {
        // Mirrors writeToParcel one for one; since all fields are strings, swapping two lines here
        // exchanges those two fields without any error.
        Description = source.readString();
        Code = source.readString();
        Description_fr = source.readString();
        CompanyID = source.readString();
        TopLevelCompanyID = source.readString();
        ScanCodeID = source.readString();
        ID = source.readString();
        RecordedOn = source.readString();
    }
    //endregion
}
