/*
 * Each scan type carries a two-letter code; toString returns that code and fromString turns a code
 * back into its type.
 */
package com.talleto.shiptrack.object_models.enums;

public enum ScanType {
    ASSUMED("AS"), MANUAL("MA"), CAMERA("CA"), SCANNER("SC");

    private final String value;

    ScanType(final String value) {
        this.value = value;
    }

    public static ScanType fromString(String scanTypeString) throws IllegalArgumentException {
        ScanType[] scanTypes = ScanType.values();
        if (scanTypeString != null) {
            for (ScanType scanType : scanTypes) {
                // Matching uses the code rather than the constant name, so "MA" gives MANUAL while
                // "MANUAL" throws.
                if (scanType.toString().equals(scanTypeString)) {
                    return scanType;
                }
            }
        }
        // Null input and unmatched codes both end here.
        throw new IllegalArgumentException("No enum value corresponds to string \""
                + scanTypeString + "\"");
    }

    @Override
    public String toString() {
        return value;
    }
}
