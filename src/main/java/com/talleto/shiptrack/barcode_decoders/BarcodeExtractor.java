/*
 * Contract for barcode formats: recognise a scanned code, then extract its PIN.
 */
package com.talleto.shiptrack.barcode_decoders;

public interface BarcodeExtractor {
    public boolean isValid(String code);
    public String extractPin(String code);
}
