package com.talleto.shiptrack.utilities;

public class StringUtilities {

    public static boolean isNullOrEmptyString(String value) {
        return isNullOrEmptyString(value, false);
    }

    public static boolean isNullOrEmptyString(String value, boolean trimFirst) {
        return value == null || (trimFirst ? value.trim() : value).isEmpty();
    }

    /**
     * Appends toAppend to the builder, putting the separator first when existing text is not empty.
     */
    public static String appendStringWithSeparator(StringBuilder builder, String toAppend, String existing, String separator) {
        if (!isNullOrEmptyString(existing)) {
            builder.append(separator);
        }
        builder.append(toAppend);
        return builder.toString();
    }

    /** Android log tags are at most 23 characters long. */
    public static String stringToLogTag(String value) {
        if (value == null) {
            return "";
        }
        return value.length() > 23 ? value.substring(0, 23) : value;
    }
}
