/*
 * Represents a hub, identified by a code and a description, together with its routes; it is filled
 * by Gson or by the constructors. containsText runs a case-insensitive substring search over the
 * code and the description. The class is a Parcelable that writes code, description and routes and
 * reads them back in that order.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Hub implements Parcelable {
    @SerializedName("Code")
    private String code;

    @SerializedName("Description")
    private String description;

    @SerializedName("Routes")
    private ArrayList<Route> routes;

    public Hub() {

    }

    public Hub(String code, String description) {
        setCode(code);
        setDescription(description);
        routes = new ArrayList<>();
    }

    public Hub(String code, String description, ArrayList<Route> routes) {
        setCode(code);
        setDescription(description);
        setRoutes(routes);
    }

    /**
     * Reads fields in the order writeToParcel writes them; a null routes list written as a typed
     * list is read back as null by createTypedArrayList.
     */
    protected Hub(Parcel in) {
        code = in.readString();
        description = in.readString();
        routes = in.createTypedArrayList(Route.CREATOR);
    }

    public String getCode() {
        return code;
    }

    /**
     * Maps a null code to "" so that containsText can call contains without a null check.
     */
    private String getLowerCaseCode() {
        return getCode() == null ? "" : getCode().toLowerCase();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    private String getLowerCaseDescription() {
        return getDescription() == null ? "" : getDescription().toLowerCase();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(ArrayList<Route> routes) {
        this.routes = routes;
    }

    /**
     * Returns true if the lowercased text appears in the code or in the description, using the
     * default locale; for example, code "YUL" with text "yu" matches, and null text returns false.
     */
    public boolean containsText(String text) {
        boolean result = false;

        if (text != null) {
            try {
                text = text.toLowerCase();
                result = getLowerCaseCode().contains(text) || getLowerCaseDescription().toLowerCase().contains(text);
            } catch (Exception e) {
                result = false;
                Log.e("Hub", "containsText(String) exception: " + e.toString());
            }
        }

        return result;
    }

    public static final Parcelable.Creator<Hub> CREATOR = new Parcelable.Creator<Hub>() {
        @Override
        public Hub createFromParcel(Parcel in) {
            return new Hub(in);
        }

        @Override
        public Hub[] newArray(int size) {
            return new Hub[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Routes may be null when the no-arg constructor was used; writeTypedList records null, and
     * the Parcel constructor restores it as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(code);
        parcel.writeString(description);
        parcel.writeTypedList(routes);
    }
}
