/*
 * Holds one postal address with a company name, coordinates, sync bookkeeping and a last-used
 * timestamp, and turns it into JSON or a one-line display string. Postal codes are upper-cased on
 * the way in, through both the full constructor and setPostal. equals and hashCode use the same
 * six text fields, so two addresses with the same text but different ids, coordinates or sync
 * state count as one. setLastTimeUsedToNow writes the current time in UTC through a single
 * formatter shared by all instances.
 */
package com.talleto.shiptrack.object_models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Address {

    //region Private fields

    private int id;

    /**
     * New addresses start with sync state "toUpdate" and no remote id; the full constructor
     * overwrites both with its arguments.
     */
    private String syncState = "toUpdate";
    private String remoteId = null;

    private String address;
    private String city;
    private String province;
    private String postal;
    private String country;
    private String companyName;
    private double lat;
    private double lon;
    private String lastTimeUsed;

    private static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
    /**
     * Shared by all instances; setLastTimeUsedToNow sets its zone to UTC before each use, so
     * lastTimeUsed is UTC text in this pattern.
     */
    private static final SimpleDateFormat UTC_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    //endregion

    //region Constructors

    public Address() {
    }

    public Address(final int id,
                   final String address,
                   final String city,
                   final String province,
                   final String postal,
                   final String country,
                   final String companyName,
                   final double lat,
                   final double lon,
                   final String syncState,
                   final String remoteId,
                   final String lastTimeUsed) {
        this.id = id;
        this.address = address;
        this.city = city;
        this.province = province;
        // Stored upper-cased so that "k1a 0b1" and "K1A 0B1" end up as the same text, which equals
        // and hashCode rely on.
        this.postal = postal.toUpperCase();
        this.country = country;
        this.companyName = companyName;
        this.lat = lat;
        this.lon = lon;
        this.syncState = syncState;
        this.remoteId = remoteId;
        this.lastTimeUsed = lastTimeUsed;
    }

    //endregion

    //region Getters & Setters

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }


    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }


    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal.toUpperCase();
    }


    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }


    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }


    public double getLatitude() {
        return lat;
    }

    public void setLatitude(double lat) {
        this.lat = lat;
    }


    public double getLongitude() {
        return lon;
    }

    public void setLongitude(double lon) {
        this.lon = lon;
    }


    public String getSyncState() {
        return syncState;
    }

    public void setSyncState(String syncState) {
        this.syncState = syncState;
    }


    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }


    public String getLastTimeUsed() {
        return lastTimeUsed;
    }

    public void setLastTimeUsed(String lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public void setLastTimeUsedToNow() {
        // Sets the zone on every call, then formats the current instant as UTC text in the pattern
        // above.
        UTC_DATE_FORMAT.setTimeZone(UTC_TIME_ZONE);
        this.lastTimeUsed = UTC_DATE_FORMAT.format(new Date());
    }

    //endregion


    public JSONObject toJSON() {
        // Writes all twelve fields under their own names, with lat and lon as numbers; a null
        // string such as remoteId leaves its key out, since put with a null value removes the key,
        // and on JSONException the object built so far is returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("address", address);
            jsonObject.put("city", city);
            jsonObject.put("province", province);
            jsonObject.put("postal", postal);
            jsonObject.put("country", country);
            jsonObject.put("companyName", companyName);
            jsonObject.put("lat", lat);
            jsonObject.put("lon", lon);
            jsonObject.put("syncState", syncState);
            jsonObject.put("remoteId", remoteId);
            jsonObject.put("lastTimeUsed", lastTimeUsed);
        } catch (JSONException e) {
        }
        return jsonObject;
    }


    @Override
    public String toString() {
        // Joins company, street, postal, city, province and country in that order, e.g. "Shop, 1
        // Main St, K1A 0B1, Ottawa, ON, Canada"; a null field prints as "null".
        return companyName + ", " + address + ", " + postal + ", " + city + ", " + province + ", " + country;
    }

    @Override
    public boolean equals(final Object o) {
        boolean isEqual = false;

        // Only an object whose runtime class is exactly Address can match, so a subclass instance
        // is never equal; id, coordinates, sync fields and lastTimeUsed are ignored.
        if (o.getClass() == Address.class) {
            final Address otherAddress = (Address) o;
            isEqual = address.equals(otherAddress.address) &&
                    city.equals(otherAddress.city) &&
                    province.equals(otherAddress.province) &&
                    postal.equals(otherAddress.postal) &&
                    country.equals(otherAddress.country) &&
                    companyName.equals(otherAddress.companyName);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal addresses get equal hashes.
        return java.util.Objects.hash(address, city, province, postal, country, companyName);
    }
}
