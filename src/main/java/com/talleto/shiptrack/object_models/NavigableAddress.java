/*
 * Holds an address text with optional coordinates; toString gives the text alone.
 */
package com.talleto.shiptrack.object_models;

/**
 * An address to navigate to: its text and, when known, its coordinates.
 */
public class NavigableAddress {
    private String address;
    private Double latitude;
    private Double longitude;

    public NavigableAddress(String address, Double latitude, Double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean hasCoordinates() {
        return latitude != null && longitude != null;
    }

    /**
     * Unboxes the field, so hasCoordinates must be true first or this throws NullPointerException.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isSameAs(NavigableAddress other) {
        // Each part is compared as text, so two nulls match: two addresses with the same text and
        // no coordinates count as the same.
        return other != null && String.valueOf(address).equals(String.valueOf(other.address))
                && String.valueOf(latitude).equals(String.valueOf(other.latitude))
                && String.valueOf(longitude).equals(String.valueOf(other.longitude));
    }

    @Override
    public String toString() {
        return address;
    }
}
