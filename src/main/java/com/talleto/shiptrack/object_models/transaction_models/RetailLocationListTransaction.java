package com.talleto.shiptrack.object_models.transaction_models;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

//region Class Declaration

/**
 * This Transaction Model holds the parameters necessary for requesting the nearest Retail Locations to a position.
 */
public class RetailLocationListTransaction {


    private double latitude;
    private double longitude;

    public final static String GET_NEAREST_RETAIL_LOCATIONS_URL = "GetNearestRetailLocations";

    //region Constructor

    public RetailLocationListTransaction(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * A null location leaves both coordinates at 0.0, so the request asks for locations near 0,0
     * instead of failing.
     */
    public RetailLocationListTransaction(Location location) {
        if (location != null) {
            this.longitude = location.getLongitude();
            this.latitude = location.getLatitude();
        }
    }

    //endregion


    /**
     * Generates the JSONObject from the parameters for this request.
     *
     * @return a JSON representation of the Parameters in JSONObject format, or null if it could not be built.
     */
    public JSONObject toJSONObject() {
        // A JSONException here is only printed and the method returns null, so callers must check
        // the result before sending it.
        String json = "{\"Lat\":" + latitude +
                ",\"Lon\":" + longitude + "}";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
