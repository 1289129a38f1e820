package com.talleto.shiptrack.object_models.response_wrappers;

import com.google.gson.Gson;
import com.talleto.shiptrack.object_models.RetailLocation;

//region Class Declaration

/**
 * This is an example of how to use the BaseResponseWrapper to create a new one with a String datatype to leverage the response data
 * parameter for a JSON array.
 * @see BaseResponseWrapper
 */
public class RetailLocationListResponseWrapper extends BaseResponseWrapper<String> {

    //region Accessor Methods
    /**
     * This method reaches into the JSON inherent in data and converts the JSON to one or more Retail Locations that can be processed.
     * @return an array of RetailLocations
     */
    public RetailLocation[] getRetailLocations() {
        Gson gson = new Gson();
        // Here data holds the location array as JSON text, so it is parsed a second time. A null
        // data string makes Gson return null rather than an empty array.
        return gson.fromJson(data, RetailLocation[].class);
    }

    //endregion
}
