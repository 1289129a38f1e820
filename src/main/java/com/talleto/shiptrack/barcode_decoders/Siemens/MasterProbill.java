package com.talleto.shiptrack.barcode_decoders.Siemens;

import com.talleto.shiptrack.barcode_decoders.BarcodeExtractor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognizes master consolidated waybills and appends "-1" to their PIN.
 *
 * Master Waybill Format
 * 26XXXXXX
 * 27XXXXXX
 * 44XXXXXX
 * 41XXXXXXX
 * 42XXXXXXX
 * EX9999999999
 */
public final class MasterProbill implements BarcodeExtractor {

    @Override
    public boolean isValid(String code)  {
        // EX plus 10 digits, or 26/27/44 plus 6 digits (8 total), or 41/42 plus 7 digits (9
        // total).
        String regex = "^(EX\\d{10}|(2[67]|44)\\d{6}|4[12]\\d{7})$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(code);
        return matcher.matches();
    }

    @Override
    public String extractPin(String code) {
        if(isValid(code)) {
            return code + "-1";
        } else {
            // Unlike the other extractors, a non-matching code comes back unchanged rather than
            // empty or null.
            return code;
        }
    }
}
