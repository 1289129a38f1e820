package com.talleto.shiptrack;

import android.os.Bundle;

/**
 * The barcode of the container the items go into.
 */
public class GroupCaptureActivity extends STScanCaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        step = STEP_CONTAINER;
        setUpEntry(getString(R.string.capture_container), ".+", new String[0], new String[0], scanData::setContainerBarcode);
    }
}
