/*
 * Converts one address-book entry between the app's Address model and a DynamoDB item. Building
 * from an Address turns every null or empty text field into the "{null}" marker, and toAddress
 * turns the marker back into an empty string. An entry built this way also takes the signed-in
 * username as its owner. validate gates every save and delete made by
 * DynamoNoSQLAddressBookHelper. Items are keyed by that user ID as hash key and an entry Id as
 * range key.
 */
package com.talleto.shiptrack.utilities.AWS;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.object_models.Address;

/**
 * The mapper uses this table name for every save, delete and query of this class, so changing it
 * points all of them at another table.
 */
@DynamoDBTable(tableName = "shiptrack-mobilehub-714706793-AddressBookEntries")
public class DynamoAddressBookEntry extends DynamoObject {

    private String _userId;
    private String _id;
    private String _address;
    private String _city;
    private String _companyname;
    private String _country;
    private String _lasttimeused;
    private Double _latitude;
    private Double _longitude;
    private String _postalcode;
    private String _province;

    /**
     * DynamoDBMapper needs a no-argument constructor to create entries from query results, and
     * loadAllItems uses it to build a key-only entry.
     */
    public DynamoAddressBookEntry() {

    }

    public DynamoAddressBookEntry(Address fromAddress) {
        // The owner comes from the current login, not from the Address, so a saved entry always
        // belongs to whoever is signed in.
        setUserId(STSecurityManager.getInstance().getUsername());
        // Reusing a stored remote ID makes a later save overwrite the same item. A null or empty
        // one gets a fresh random UUID instead, so a new address becomes a new item, and
        // updateItem hands that ID back through its callback.
        setId((fromAddress.getRemoteId() == null || fromAddress.getRemoteId().isEmpty()) ? getNewUUID() : fromAddress.getRemoteId());
        setAddress(processStringFromOtherSource(fromAddress.getAddress()));
        setCompanyname(processStringFromOtherSource(fromAddress.getCompanyName()));
        setCity(processStringFromOtherSource(fromAddress.getCity()));
        setProvince(processStringFromOtherSource(fromAddress.getProvince()));
        setPostalcode(processStringFromOtherSource(fromAddress.getPostal()));
        setCountry(processStringFromOtherSource(fromAddress.getCountry()));
        // These three are copied without the marker, so a null here stays null and makes validate
        // fail.
        setLasttimeused(fromAddress.getLastTimeUsed());
        setLatitude(fromAddress.getLatitude());
        setLongitude(fromAddress.getLongitude());
    }

    /**
     * userId is both the table hash key and the hash key of the "Addresses" index, and
     * loadAllItems queries on it alone.
     */
    @DynamoDBHashKey(attributeName = "userId")
    @DynamoDBIndexHashKey(attributeName = "userId", globalSecondaryIndexName = "Addresses")
    public String getUserId() {
        return _userId;
    }

    public void setUserId(final String _userId) {
        this._userId = _userId;
    }
    /**
     * Together with userId, this forms the primary key that save and delete act on.
     */
    @DynamoDBRangeKey(attributeName = "Id")
    @DynamoDBIndexRangeKey(attributeName = "Id", globalSecondaryIndexName = "Addresses")
    public String getId() {
        return _id;
    }

    public void setId(final String _id) {
        this._id = _id;
    }
    @DynamoDBAttribute(attributeName = "address")
    public String getAddress() {
        return _address;
    }

    public void setAddress(final String _address) {
        this._address = _address;
    }
    @DynamoDBAttribute(attributeName = "city")
    public String getCity() {
        return _city;
    }

    public void setCity(final String _city) {
        this._city = _city;
    }
    @DynamoDBAttribute(attributeName = "companyname")
    public String getCompanyname() {
        return _companyname;
    }

    public void setCompanyname(final String _companyname) {
        this._companyname = _companyname;
    }
    @DynamoDBAttribute(attributeName = "country")
    public String getCountry() {
        return _country;
    }

    public void setCountry(final String _country) {
        this._country = _country;
    }
    @DynamoDBAttribute(attributeName = "lasttimeused")
    public String getLasttimeused() {
        return _lasttimeused;
    }

    public void setLasttimeused(final String _lasttimeused) {
        this._lasttimeused = _lasttimeused;
    }
    @DynamoDBAttribute(attributeName = "latitude")
    public Double getLatitude() {
        return _latitude;
    }

    public void setLatitude(final Double _latitude) {
        this._latitude = _latitude;
    }
    @DynamoDBAttribute(attributeName = "longitude")
    public Double getLongitude() {
        return _longitude;
    }

    public void setLongitude(final Double _longitude) {
        this._longitude = _longitude;
    }
    @DynamoDBAttribute(attributeName = "postalcode")
    public String getPostalcode() {
        return _postalcode;
    }

    public void setPostalcode(final String _postalcode) {
        this._postalcode = _postalcode;
    }
    @DynamoDBAttribute(attributeName = "province")
    public String getProvince() {
        return _province;
    }

    public void setProvince(final String _province) {
        this._province = _province;
    }

    /**
     * Each text field must be non-null, because the conversion calls equalsIgnoreCase on it. For
     * example, a stored city of "{null}" comes back as "".
     */
    public Address toAddress() {
        Address address = new Address();

        address.setAddress(processStringFromThisObject(_address));
        address.setCity(processStringFromThisObject(_city));
        address.setProvince(processStringFromThisObject(_province));
        address.setPostal(processStringFromThisObject(_postalcode));
        address.setCountry(processStringFromThisObject(_country));
        address.setCompanyName(processStringFromThisObject(_companyname));
        address.setLatitude(_latitude);
        address.setLongitude(_longitude);
        // Entries read from the server are marked "Synced", which synchronize neither updates nor
        // deletes.
        address.setSyncState("Synced");
        // Keeping the item ID as the remote ID lets the constructor reuse it, so a later save
        // replaces this item instead of creating a new one.
        address.setRemoteId(_id);
        address.setLastTimeUsed(_lasttimeused);

        return address;
    }

    /**
     * Returns true only when every text field is non-empty and both coordinates are set. For an
     * entry built from an Address, blank text fields already hold "{null}" and pass. Only userId,
     * Id, lasttimeused, latitude or longitude can then fail, e.g. an Address with a null latitude.
     */
    @Override
    public boolean validate() {
        return !(_userId == null || _userId.isEmpty() ||
                 _id == null || _id.isEmpty() ||
                 _address == null || _address.isEmpty() ||
                 _companyname == null || _companyname.isEmpty() ||
                 _postalcode == null || _postalcode.isEmpty() ||
                 _city == null || _city.isEmpty() ||
                 _province == null || _province.isEmpty() ||
                 _country == null || _country.isEmpty() ||
                 _latitude == null ||
                 _longitude == null ||
                 _lasttimeused == null || _lasttimeused.isEmpty());
    }
}
