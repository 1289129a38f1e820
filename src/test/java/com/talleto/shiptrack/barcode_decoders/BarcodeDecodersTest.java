/*
 * Feeds each carrier decoder one label it must accept and others it must refuse, checking the PIN
 * it extracts. The decoders are plain objects, so no Android runtime is involved.
 */
package com.talleto.shiptrack.barcode_decoders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.talleto.shiptrack.barcode_decoders.CanadaPost.CanadaPost;
import com.talleto.shiptrack.barcode_decoders.FedEx.FedExBarcodeExtractor;
import com.talleto.shiptrack.barcode_decoders.Purolator.PurolatorManualWaybill;
import com.talleto.shiptrack.barcode_decoders.Purolator.PurolatorNGB;
import com.talleto.shiptrack.barcode_decoders.Siemens.MasterProbill;

import org.junit.Test;

public class BarcodeDecodersTest {

    @Test
    public void eachCarrierDecoderTakesItsLabelAndRejectsOthers() {
        FedExBarcodeExtractor fedEx = new FedExBarcodeExtractor();
        // The FedEx result is the last 12 digits. Changing only the final digit, or the leading 96
        // to 95, makes parse return null.
        assertEquals("123456789012", fedEx.parse("9611111111111111111100123456789012").getProcessedValue());
        assertNull(fedEx.parse("9611111111111111111100123456789013"));
        assertNull(fedEx.parse("9511111111111111111100123456789012"));

        PurolatorNGB ngb = new PurolatorNGB();
        // NGB validation refuses a label with another prefix and one that is a single character
        // short of 34.
        assertEquals("ABC123456789", ngb.extractPin("1352220250102031234567890000000000"));
        assertFalse(ngb.isValid("1701701700102031234567890000000000"));
        assertFalse(ngb.isValid("135222025010203123456789000000000"));

        assertEquals("12345", new PurolatorManualWaybill().extractPin("A12345"));
        assertFalse(new PurolatorManualWaybill().isValid("A12B45"));

        // Canada Post takes the 16 characters starting at index 7 when the label begins with 1,
        // and returns null when it begins with 4.
        assertEquals("4567890123456789", new CanadaPost().extractPin("1ABC123456789012345678901234"));
        assertNull(new CanadaPost().extractPin("4ABC123456789012345678901234"));

        // MasterProbill adds -1 to EX and 41 codes but leaves a 43 code as it is.
        assertEquals("EX1234567890-1", new MasterProbill().extractPin("EX1234567890"));
        assertEquals("411234567-1", new MasterProbill().extractPin("411234567"));
        assertEquals("43123456", new MasterProbill().extractPin("43123456"));
    }
}
