/*
 * Base for DynamoDB item classes: it stores blank text as the "{null}" marker on the way in,
 * restores it on the way out, and requires each item to validate itself.
 */
package com.talleto.shiptrack.utilities.AWS;

import java.util.UUID;

public abstract class DynamoObject {

    public static String NULL_STRING = "{null}";

    protected static String getNewUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The match ignores case, so "{NULL}" also becomes "".
     */
    protected String processStringFromThisObject(String data) {
        return data.equalsIgnoreCase(NULL_STRING) ? "" : data;
    }

    protected String processStringFromOtherSource(String data) {
        return (data == null || data.isEmpty()) ? NULL_STRING : data;
    }

    public abstract boolean validate();
}
