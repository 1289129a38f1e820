/*
 * Carries the hubs list read from the "Hubs" key; it stays null when the key is missing.
 */
package com.talleto.shiptrack.object_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DispatchConfiguration {

    @SerializedName("Hubs")
    private ArrayList<Hub> hubs = null;

    public ArrayList<Hub> getHubs() {
        return hubs;
    }
}
