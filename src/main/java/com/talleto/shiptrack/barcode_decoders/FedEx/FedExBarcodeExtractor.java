/*
 * Parses 34-digit FedEx scans into a Barcode. The last 14 digits must pass the mod 11/10 check in
 * FedExPINCheck. Their first two digits then decide how the PIN is cut out. Callers must use
 * parse, because the interface methods throw.
 */
package com.talleto.shiptrack.barcode_decoders.FedEx;

import com.talleto.shiptrack.barcode_decoders.BarcodeExtractor;
import com.talleto.shiptrack.object_models.Barcode;
import com.talleto.shiptrack.object_models.BarcodeType;

import java.util.regex.Pattern;

public class FedExBarcodeExtractor implements BarcodeExtractor {
    private static final Pattern BARCODE_REGEX_PATTERN = Pattern.compile("^(96|10|11|12)\\d{32}$");

    public Barcode parse(String rawBarcodeValue){
        Barcode fedExBarcode = null;
        if(rawBarcodeValue != null && BARCODE_REGEX_PATTERN.matcher(rawBarcodeValue.trim()).matches()){
                String rawCode = rawBarcodeValue.trim();
                // The pattern guarantees 34 digits, so this is always the final 14.
                String extractedFedExPin = rawCode.substring(20);

                if (FedExPINCheck.isValid(extractedFedExPin)) {
                    // Codes 10 to 99 match no branch below and keep all 14 digits.
                    int packageIdentifierCode = Integer.parseInt(extractedFedExPin.substring(0, 2));

                    if(packageIdentifierCode == 0){
                        // e.g. 00123456789012 becomes 123456789012.
                        extractedFedExPin = extractedFedExPin.substring(2);
                    } else if(packageIdentifierCode == 1){
                        // Drops the prefix and the last digit, then any trailing 9s:
                        // 01123456789999 becomes 12345678999, then 12345678.
                        extractedFedExPin = extractedFedExPin.substring(2, extractedFedExPin.length() - 1);

                        while(extractedFedExPin.endsWith("9")){
                            extractedFedExPin = extractedFedExPin.substring(0, (extractedFedExPin.length() - 1));
                        }

                    } else if(packageIdentifierCode >=2 && packageIdentifierCode <=9){
                        // Codes 02 to 09 are rejected with null, just as a failed pattern match
                        // would be.
                        return null;
                    }

                    fedExBarcode = new Barcode();
                    fedExBarcode.setRawValue(rawCode);
                    fedExBarcode.setProcessedValue(extractedFedExPin.toUpperCase());
                    fedExBarcode.setType(BarcodeType.FEDEX); // Code 39

                }
        }
        return fedExBarcode;
    }

    @Override
    public boolean isValid(String code) {
        throw new UnsupportedOperationException("Use FedExBarcodeExtractor.parse instead");
    }

    @Override
    public String extractPin(String code) {
        throw new UnsupportedOperationException("Use FedExBarcodeExtractor.parse instead");
    }
}
