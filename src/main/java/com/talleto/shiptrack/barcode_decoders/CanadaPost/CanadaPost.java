/*
 * Recognises 28-character codes: a prefix of 1, 2, 3 or P, then three letters or spaces, then 24
 * digits.
 */
package com.talleto.shiptrack.barcode_decoders.CanadaPost;

import com.talleto.shiptrack.barcode_decoders.BarcodeExtractor;

import java.util.regex.Pattern;

public class CanadaPost implements BarcodeExtractor {

    @Override
    public boolean isValid(String code) {
        return code != null && !code.isEmpty() && code.length() == 28 && Pattern.compile("^([123Pp])([A-Z a-z]{3})([0-9]{24})$").matcher(code).matches();
    }

    @Override
    public String extractPin(String code) {
        if (isValid(code)) {
            // Keeps indices 7 to 22, a 16-digit PIN; the last five digits are dropped, and an
            // invalid code returns null.
            return code.substring(7,23);
        }

        return null;
    }

}
