/*
 * Carries out the address-book operations of DynamoNoSQLHelper against the shared mapper. Each
 * update or delete turns an Address into a DynamoAddressBookEntry and validates it before calling
 * the mapper. The result goes to the callback as "SUCCESS" or "FAILURE", and a successful save
 * also passes the entry ID. loadAllItems queries every entry of the signed-in user and turns each
 * back into an Address. synchronize routes each address to update or delete by its sync state.
 */
package com.talleto.shiptrack.utilities.AWS;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.object_models.Address;
import com.talleto.shiptrack.utilities.STCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DynamoNoSQLAddressBookHelper extends DynamoNoSQLHelper {
    @Override
    public void updateItem(Object item, STCallback callback) {
        // The item must be an Address, or the cast throws before the callback is ever called.
        Address address = (Address) item;
        DynamoAddressBookEntry entry = new DynamoAddressBookEntry(address);
        if (entry.validate()) {
            try {
                this.mapper.save(entry);
                // The entry ID is passed back so the caller can store a newly generated UUID as
                // the address's remote ID.
                callback.executeWithParams("SUCCESS", entry.getId());
            } catch (AmazonClientException e) {
                STLogger.getInstance().logToConsole("DynamoDB Error", "Something went wrong when updating an address on the server. Exception: " + e.toString());
                callback.executeWithParams("FAILURE");
            }
        }
        else {
            STLogger.getInstance().logToConsole("DynamoDB Error", "The entry to update was not valid");
            callback.executeWithParams("FAILURE");
        }
    }

    @Override
    public void deleteItem(Object item, STCallback callback) {
        Address address = (Address) item;
        // The delete builds the full entry, so validate requires every field to be set, not just
        // the key fields.
        DynamoAddressBookEntry entry = new DynamoAddressBookEntry(address);
        if (entry.validate()) {
            try {
                this.mapper.delete(entry);
                callback.executeWithParams("SUCCESS");
            } catch (AmazonClientException e) {
                STLogger.getInstance().logToConsole("DynamoDB Error", "Something went wrong when deleting an address from the server. Exception: " + e.toString());
                callback.executeWithParams("FAILURE");
            }
        }
        else {
            STLogger.getInstance().logToConsole("DynamoDB Error", "The entry to delete was not valid");
            callback.executeWithParams("FAILURE");
        }
    }

    @Override
    public List<Object> loadAllItems() {
        try {
            DynamoAddressBookEntry addressBookEntry = new DynamoAddressBookEntry();
            // Only the hash key is set, so the query returns every entry with this user ID.
            addressBookEntry.setUserId(STSecurityManager.getInstance().getUsername());
            DynamoDBQueryExpression<DynamoAddressBookEntry> queryExpression = new DynamoDBQueryExpression<DynamoAddressBookEntry>()
                    .withHashKeyValues(addressBookEntry)
                    .withConsistentRead(false);

            final PaginatedQueryList<DynamoAddressBookEntry> result = this.mapper.query(DynamoAddressBookEntry.class, queryExpression);

            List<Object> addresses = new ArrayList<>();
            // A PaginatedQueryList fetches further pages as the loop reaches them, so errors
            // during iteration are also caught by the handler below.
            for (DynamoAddressBookEntry entry : result) {
                addresses.add(entry.toAddress());
            }

            return addresses;
        }
        catch (AmazonClientException e) {
            STLogger.getInstance().logToConsole("DynamoDB Error", "Something went wrong when loading addresses from the server. Exception: " + e.toString());
            // An error returns an empty list, the same result a user with no addresses gets.
            return new ArrayList<>();
        }
    }

    @Override
    public void synchronize(List<Object> itemList, STCallback updateCallback, STCallback deleteCallback) {
        for (Object item : itemList) {
            Address address = (Address) item;
            // The state match ignores case and needs a non-null state. Any other state, such as
            // "Synced", is skipped, and each matching address makes its own update or delete call
            // with its own callback.
            if (! address.getSyncState().isEmpty() && address.getSyncState().equalsIgnoreCase("toUpdate")) {
                this.updateItem(item, updateCallback);
            }
            else if (! address.getSyncState().isEmpty() && address.getSyncState().equalsIgnoreCase("toDelete")) {
                this.deleteItem(item, deleteCallback);
            }
        }
    }

    /**
     * Formats bytes as uppercase hex pairs separated by spaces, e.g. {0x0A, 0xFF} gives "0A FF".
     * The array must not be empty, because the first element is read before the loop.
     */
    private static String bytesToHexString(byte[] in) {
        final StringBuilder builder = new StringBuilder();

        builder.append(String.format("%02X", in[0]));
        for (int i = 1; i < in.length; ++i) {
            builder.append(String.format(" %02X", in[i]));
        }

        return builder.toString();
    }

    /**
     * Numbers each array from 1 in the set's iteration order and separates them with newlines,
     * leaving none after the last, e.g. "1: 0A\n2: FF".
     */
    private static String byteSetsToHexStrings(Set<byte[]> in) {
        final StringBuilder builder = new StringBuilder();

        int setSize = in.size();
        int count = 0;
        for (byte[] value : in) {
            builder.append(String.format("%d: ", (++count)));
            builder.append(bytesToHexString(value));
            if (count < setSize) {
                builder.append("\n");
            }
        }

        return builder.toString();
    }
}
