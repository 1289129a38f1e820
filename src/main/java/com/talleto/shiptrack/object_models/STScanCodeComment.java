/*
 * Carries a comment in English and French tied to a scan code id, and moves it through Android
 * Parcels as three strings.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

public class STScanCodeComment implements Parcelable {

    private String Comments;
    private String ScanCodeID;
    private String Comments_fr;

    public STScanCodeComment() {
    }

    public STScanCodeComment(String Comments, String ScanCodeID, String Comments_fr){
        this.Comments = Comments;
        this.ScanCodeID = ScanCodeID;
        this.Comments_fr = Comments_fr;
    }

    public String getComments() {
        return Comments;
    }

    public void setComments(String Comments) {
        this.Comments = Comments;
    }

    public String getScanCodeID() {
        return ScanCodeID;
    }

    public void setScanCodeID(String ScanCodeID) {
        this.ScanCodeID = ScanCodeID;
    }

    public String getComments_fr() {
        return Comments_fr;
    }

    public void setComments_fr(String Comments_fr) {
        this.Comments_fr = Comments_fr;
    }

    /**
     * Fills the fields through readFromParcel, which reads Comments, ScanCodeID and Comments_fr in
     * the order writeToParcel writes them; null strings survive the round trip as null.
     */
    public STScanCodeComment(Parcel in){
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Comments);
        dest.writeString(ScanCodeID);
        dest.writeString(Comments_fr);
    }

    private void readFromParcel(Parcel in){
        Comments = in.readString();
        ScanCodeID = in.readString();
        Comments_fr = in.readString();
    }

    /**
     * Raw Parcelable.Creator that rebuilds single instances through the Parcel constructor and
     * allocates typed arrays.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public STScanCodeComment createFromParcel(Parcel in) {
            return new STScanCodeComment(in);
        }

        public STScanCodeComment[] newArray(int size) {
            return new STScanCodeComment[size];
        }
    };
}
