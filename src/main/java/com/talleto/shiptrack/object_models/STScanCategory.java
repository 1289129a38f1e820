/*
 * Groups scan codes under a category id with English and French names, and travels through Android
 * Parcels with its codes as a typed list. The full list is split into views by flags on each
 * STScanCode: general codes, item codes, ungroup-container codes and unscanned codes. Each view is
 * a new list, so changing it does not change the category, though its elements are the same
 * objects.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class STScanCategory implements Parcelable {

    private String ID;
    private String Name;
    private String Name_fr;
    /**
     * Every filtering getter iterates this list, so it must be non-null; the no-arg and Parcel
     * constructors start it empty.
     */
    private ArrayList<STScanCode> Codes;

    public STScanCategory() {
        Codes = new ArrayList<STScanCode>();
    }

    public STScanCategory(String ID, String Name, ArrayList<STScanCode> codes, String Name_fr){
        this.ID = ID;
        this.Name = Name;
        this.Codes = codes;
        this.Name_fr = Name_fr;
    }

    /**
     * Runs the no-arg constructor first so Codes exists before readTypedList appends the parcelled
     * codes into it.
     */
    public STScanCategory(Parcel in){
        this();
        readFromParcel(in);
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getName_fr() {
        return Name_fr;
    }

    public void setName_fr(String Name_fr) {
        this.Name_fr = Name_fr;
    }

    public ArrayList<STScanCode> getAllCodes() {
        return Codes;
    }

    public void setAllCodes(ArrayList<STScanCode> codes) {
        this.Codes = codes;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Write order ID, Name, Codes, Name_fr must match readFromParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(Name);
        dest.writeTypedList(Codes);
        dest.writeString(Name_fr);
    }

    private void readFromParcel(Parcel in){
        ID = in.readString();
        Name = in.readString();
        in.readTypedList(Codes, STScanCode.CREATOR);
        Name_fr = in.readString();
    }

    /**
     * Keeps codes that apply neither to items nor only to ungrouping containers; a code with both
     * flags false lands here and in no other of these two views.
     */
    public ArrayList<STScanCode> getCodes() {
        ArrayList<STScanCode> codes = new ArrayList<STScanCode>();
        for(STScanCode code : Codes){
            if(!code.isApplicableToItems() && !code.isUngroupContainerOptionOnly()){
                codes.add(code);
            }
        }
        return codes;
    }

    /**
     * The item and ungroup views are not exclusive: a code flagged for both appears in each.
     */
    public ArrayList<STScanCode> getItemCodes() {
        ArrayList<STScanCode> itemCodes = new ArrayList<STScanCode>();
        for(STScanCode code : Codes){
            if(code.isApplicableToItems()){
                itemCodes.add(code);
            }
        }
        return itemCodes;
    }

    public ArrayList<STScanCode> getUngroupContainerCodes() {
        ArrayList<STScanCode> codes = new ArrayList<STScanCode>();
        for(STScanCode code : Codes){
            if(code.isUngroupContainerOptionOnly()){
                codes.add(code);
            }
        }
        return codes;
    }

    /**
     * Uses a separate flag, so these codes may also appear in any of the other views.
     */
    public ArrayList<STScanCode> getUnscannedCodes() {
        ArrayList<STScanCode> codes = new ArrayList<STScanCode>();
        for(STScanCode code : Codes){
            if(code.isApplicableToUnscanned()){
                codes.add(code);
            }
        }
        return codes;
    }

    /**
     * Raw Creator type; createFromParcel rebuilds through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public STScanCategory createFromParcel(Parcel in) {
            return new STScanCategory(in);
        }

        public STScanCategory[] newArray(int size) {
            return new STScanCategory[size];
        }
    };
}
