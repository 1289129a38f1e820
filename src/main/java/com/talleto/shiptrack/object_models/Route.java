/*
 * Represents a route with a code, a description, three flags and a hub code, filled from JSON keys
 * through Gson annotations and passed between Android components as a Parcelable. containsText
 * gives a case-insensitive search over code and description for filtering.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class Route implements Parcelable {

    @SerializedName("Code")
    private String code;

    @SerializedName("Description")
    private String description;

    @SerializedName("BlockRefreshOnMobile")
    private boolean blockRefreshOnMobile;

    /**
     * These three fields carry no SerializedName, so Gson matches them by their field names.
     */
    private String hubCode;
    private boolean assigned;
    private boolean active;

    public Route() {}
    /**
     * Flags stay false and hubCode stays null.
     */
    public Route(String code, String description) {
        setCode(code);
        setDescription(description);
    }
    public Route(String code, String description, boolean blockRefreshOnMobile, boolean assigned,
                 boolean active, String hubCode) {
        this.code = code;
        this.description = description;
        this.blockRefreshOnMobile = blockRefreshOnMobile;
        this.assigned = assigned;
        this.active = active;
        this.hubCode = hubCode;
    }

    /**
     * Reads in exactly the order writeToParcel writes: code, description, the three flags as
     * bytes, then hubCode. Reordering either side shifts every later field.
     */
    public Route(Parcel in) {
        this.code = in.readString();
        this.description = in.readString();
        this.blockRefreshOnMobile = (in.readByte() != 0);
        this.assigned = (in.readByte() != 0);
        this.active = (in.readByte() != 0);
        this.hubCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeString(this.description);
        // Each boolean goes as a single byte, 1 for true and 0 for false, and is read back with a
        // nonzero test.
        dest.writeByte((byte) (this.blockRefreshOnMobile ? 1 : 0));
        dest.writeByte((byte) (this.assigned ? 1 : 0));
        dest.writeByte((byte) (this.active ? 1 : 0));
        dest.writeString(this.hubCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null code becomes the empty string, so containsText can call contains without a null
     * check.
     */
    private String getLowerCaseCode(){
        if(getCode() == null){
            return "";
        }
        return getCode().toLowerCase();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    private String getLowerCaseDescription(){
        if(getDescription() == null){
            return "";
        }
        return getDescription().toLowerCase();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isBlockRefreshOnMobile() {
        return blockRefreshOnMobile;
    }

    public void setBlockRefreshOnMobile(boolean blockRefreshOnMobile) {
        this.blockRefreshOnMobile = blockRefreshOnMobile;
    }

    public String getHubCode() {
        return hubCode;
    }

    public void setHubCode(String hubCode) {
        this.hubCode = hubCode;
    }

    public boolean isAssigned() {
        return assigned;
    }

    public void setAssigned(boolean assigned) {
        this.assigned = assigned;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Matches when the lowercased text occurs anywhere in the lowercased code or description; e.g.
     * "ab" matches code "XAB1". Null text never matches, while empty text matches every route
     * because every string contains the empty string. Any exception is logged and reported as no
     * match.
     */
    public boolean containsText(String text){
        try {
            if(text == null){
                return false;
            } else {
                text = text.toLowerCase();
                return (this.getLowerCaseCode().contains(text) ||
                        this.getLowerCaseDescription().contains(text));
            }
        } catch (Exception ex) {
            Log.e("Route", "containsText(String) exception: " + ex.toString());
            return false;
        }
    }

    /**
     * Unmarshals through the Parcel constructor.
     */
    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
}
