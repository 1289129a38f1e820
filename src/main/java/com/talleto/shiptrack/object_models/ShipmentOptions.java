/*
 * Pairs an option name with a value and passes the pair between Android components as a
 * Parcelable. The value is typed Object, but the parcel keeps only its text form, so after a round
 * trip getValue returns a String or null.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

public class ShipmentOptions implements Parcelable {

    private String Opt;
    private Object Val;

    public ShipmentOptions(){}

    /**
     * The value comes first and the option name second, the reverse of the field order.
     */
    public ShipmentOptions(String Val, String Opt){
        this.Val = Val;
        this.Opt = Opt;
    }

    public Object getValue() {
        return Val;
    }

    public void setValue(Object val) {
        Val = val;
    }

    public String getOption() {
        return Opt;
    }

    public void setOption(String opt) {
        Opt = opt;
    }

    public ShipmentOptions(Parcel in)
    {
        readFromParcel(in);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Opt);
        // The value is flattened with toString, so a non-string value comes back as its text form.
        // A null value stays null.
        dest.writeString(Val == null ? null : Val.toString());
    }

    private void readFromParcel(Parcel in)
    {
        // Reads option then value, matching the write order in writeToParcel.
        Opt = in.readString();
        Val = in.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ShipmentOptions createFromParcel(Parcel in) {
            return new ShipmentOptions(in);
        }

        @Override
        public ShipmentOptions[] newArray(int size) {
            return new ShipmentOptions[size];
        }
    };

}
