/*
 * Holds one shared, mutable current Address. The constructor and clear() both put a blank Address
 * in place, with empty strings and 0.0 coordinates. isEmptyAddress tests an address against that
 * same blank shape. setAddressByObject replaces the held address with whatever the caller passes.
 */
package com.talleto.shiptrack.managers;

import com.talleto.shiptrack.object_models.Address;

public class STAddressManager {
    private static volatile STAddressManager addressManager;
    private Address address;

    private STAddressManager() {
        address = new Address();
        address.setAddress("");
        address.setCity("");
        address.setProvince("");
        address.setPostal("");
        address.setCountry("");
        address.setCompanyName("");
        address.setLatitude(0.0);
        address.setLongitude(0.0);
        address.setSyncState("");
        address.setRemoteId("");
        address.setLastTimeUsed("");

    }

    public static STAddressManager getInstance() {
        if (addressManager == null) {
            synchronized (STAddressManager.class) {
                if(addressManager == null) {
                    addressManager = new STAddressManager();
                }
            }
        }

        return addressManager;
    }

    /**
     * Stores the caller's object itself, so later changes the caller makes show through
     * getAddress. It is returned unchanged, and null is accepted.
     */
    public Address setAddressByObject(Address address) {
        this.address = address;
        return address;
    }

    public Address getAddress(){
        return this.address;
    }

    /**
     * Builds a fresh blank Address and compares it using Address.equals, so the result depends on
     * how that method compares fields. The check never reads the held address.
     */
    public boolean isEmptyAddress(Address address){
        Address emptyAddress =  new Address();
        emptyAddress.setAddress("");
        emptyAddress.setCity("");
        emptyAddress.setProvince("");
        emptyAddress.setPostal("");
        emptyAddress.setCountry("");
        emptyAddress.setCompanyName("");
        emptyAddress.setLatitude(0.0);
        emptyAddress.setLongitude(0.0);
        emptyAddress.setSyncState("");
        emptyAddress.setRemoteId("");
        emptyAddress.setLastTimeUsed("");

        return emptyAddress.equals(address);
    }

    /**
     * Assigns a new blank object rather than blanking the old one, so references previously taken
     * from getAddress keep their values.
     */
    public void clear(){
        address = new Address();
        address.setAddress("");
        address.setCity("");
        address.setProvince("");
        address.setPostal("");
        address.setCountry("");
        address.setCompanyName("");
        address.setLatitude(0.0);
        address.setLongitude(0.0);
        address.setSyncState("");
        address.setRemoteId("");
        address.setLastTimeUsed("");
    }
}
