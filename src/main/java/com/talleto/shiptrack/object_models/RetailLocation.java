package com.talleto.shiptrack.object_models;

import android.content.Context;

import com.talleto.shiptrack.R;

/**
 * A retail location near the device, as GetNearestRetailLocations returns them.
 */
public class RetailLocation {
    private String AgentName;
    private String GroupName;
    private String Address;
    private String City;
    private String Province;
    private String PostalCode;
    private String Phone;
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

    public String getConcatenatedAddressLines() {
        if (Address == null) {
            return null;
        }
        return Address + "\n" + City + ", " + Province + " " + PostalCode;
    }

    public String getConcatenatedRelatedInformation(Context context) {
        if (Address == null) {
            return null;
        }
        return context.getString(R.string.retail_location_distance, Distance) + (Phone == null ? "" : "\n" + Phone);
    }
}
