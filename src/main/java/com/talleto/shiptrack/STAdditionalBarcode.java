package com.talleto.shiptrack;

import android.os.Bundle;

/**
 * An additional barcode for all the items of the scan, checked against the scan code's regex.
 */
public class STAdditionalBarcode extends STScanCaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        step = STEP_BARCODE;
        String description = isEnglish() ? selectedScanCode.getScanAdditionalBarcode_Desc() : selectedScanCode.getScanAdditionalBarcode_Desc_fr();
        setUpEntry(description, selectedScanCode.getScanAdditionalBarcode_Regex(), new String[0], new String[0],
                scanData::setAdditionalBarcodeToAllBatchItems);
        customActionBar.setTitle(description);
    }
}
