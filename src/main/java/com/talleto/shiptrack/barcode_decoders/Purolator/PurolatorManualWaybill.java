/*
 * Accepts an uppercase A followed by one or more digits and returns the digits, e.g. A12345 gives
 * 12345; any other code gives an empty string.
 */
package com.talleto.shiptrack.barcode_decoders.Purolator;

import com.talleto.shiptrack.barcode_decoders.BarcodeExtractor;

import java.util.regex.Pattern;

public class PurolatorManualWaybill implements BarcodeExtractor {
    @Override
    public boolean isValid(String code) {
        return Pattern.compile("^(A)\\d+$").matcher(code).matches(); // Starts with 'A' then numeric PIN with no space
    }

    @Override
    public String extractPin(String code) {
        if (isValid(code)) {
            return code.substring(1, code.length());
        } else {
            return "";
        }
    }
}
