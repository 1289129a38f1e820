/*
 * Holds a preset reference number: a code, a French description, an English description, and
 * whether it is the default preset. Gson fills it from the annotated keys. As a Parcelable, it
 * writes the flag as a byte followed by three strings and reads them back in the same order.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PresetReferenceNumber implements Parcelable {

    /**
     * The JSON key "IsDefaultPreset" is bound to defaultValue, and "Description" and
     * "Description_fr" are bound to englishDesc and frenchDesc respectively.
     */
    @SerializedName("IsDefaultPreset")
    private boolean defaultValue;

    @SerializedName("Code")
    private String code;

    @SerializedName("Description_fr")
    private String frenchDesc;

    @SerializedName("Description")
    private String englishDesc;

    public PresetReferenceNumber() {
    }

    /**
     * Reads the flag byte first, where any nonzero value means true, followed by code, French and
     * English text; this must match the order in writeToParcel.
     */
    protected PresetReferenceNumber(Parcel in) {
        defaultValue = in.readByte() != 0;
        code = in.readString();
        frenchDesc = in.readString();
        englishDesc = in.readString();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFrenchDesc() {
        return frenchDesc;
    }

    public void setFrenchDesc(String frenchDesc) {
        this.frenchDesc = frenchDesc;
    }

    public String getEnglishDesc() {
        return englishDesc;
    }

    public void setEnglishDesc(String englishDesc) {
        this.englishDesc = englishDesc;
    }

    public static final Creator<PresetReferenceNumber> CREATOR = new Creator<PresetReferenceNumber>() {
        @Override
        public PresetReferenceNumber createFromParcel(Parcel in) {
            return new PresetReferenceNumber(in);
        }

        @Override
        public PresetReferenceNumber[] newArray(int size) {
            return new PresetReferenceNumber[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the boolean as a single byte, 1 or 0, followed by code, frenchDesc and englishDesc in
     * the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte((byte) (defaultValue ? 1 : 0));
        parcel.writeString(code);
        parcel.writeString(frenchDesc);
        parcel.writeString(englishDesc);
    }
}
