/*
 * Abstract base for DynamoDB helpers: it fixes the update, delete, load and synchronize operations
 * and gives every subclass the mapper of the default AWSMobileClient.
 */
package com.talleto.shiptrack.utilities.AWS;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.talleto.shiptrack.utilities.STCallback;

import java.util.List;

public abstract class DynamoNoSQLHelper {

    /**
     * This runs at construction, so initializeMobileClientIfNecessary must have run first;
     * otherwise defaultMobileClient is null and construction throws.
     */
    protected final DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();

    public abstract void updateItem(Object item, STCallback callback);
    public abstract void deleteItem(Object item, STCallback callback);
    public abstract List<Object> loadAllItems();
    public abstract void synchronize(List<Object> itemList, STCallback updateCallback, STCallback deleteCallback);
}
