/*
 * Holds one retail location and formats its address, and its distance, hours and phone, for
 * display.
 */
package com.talleto.shiptrack.object_models;

import android.content.Context;

import com.talleto.shiptrack.R;

/**
 * A retail location near the device, as GetNearestRetailLocations returns them.
 */
public class RetailLocation {
    private String AgentName;
    private String GroupName;
    private String Address1;
    private String City;
    private String ProvState;
    private String PostalZip;
    private String Phone;
    private String Hours;
    private double Distance;

    public String getAgentName() {
        return AgentName;
    }

    public void setAgentName(String agentName) {
        AgentName = agentName;
    }

    public String getGroupName() {
        return GroupName;
    }

    public String getAddress1() {
        return Address1;
    }

    public String getCity() {
        return City;
    }

    public String getProvState() {
        return ProvState;
    }

    public String getPostalZip() {
        return PostalZip;
    }

    public String getConcatenatedAddressLines() {
        // Without a first address line, both formatted texts are null.
        if (Address1 == null) {
            return null;
        }
        // Gives the street line, then city, province or state and postal code on a second line.
        return Address1 + "\n" + City + ", " + ProvState + " " + PostalZip;
    }

    public String getConcatenatedRelatedInformation(Context context) {
        if (Address1 == null) {
            return null;
        }
        // Distance goes through the retail_location_distance string. Hours follow after a middle
        // dot and the phone on a new line, each only when not null.
        return context.getString(R.string.retail_location_distance, Distance) + (Hours == null ? "" : " · " + Hours)
                + (Phone == null ? "" : "\n" + Phone);
    }
}
