/*
 * Done click handler that encodes the drawn signature into the scan data and processes the
 * selected scan code, using a counter on the activity to block repeated taps.
 */
package com.talleto.shiptrack;

import android.view.View;

class STScanSignatureDoneListener implements View.OnClickListener {

    final STScanSignature activity;

    STScanSignatureDoneListener(STScanSignature activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Taps after the first push the counter past 1, so they skip the block below.
        this.activity.buttonClick++;
        // only the first tap is processed
        if (this.activity.buttonClick == 1) {
            this.activity.scanData.setSignature(this.activity.encodeSignatureBitmap(this.activity.signaturePad.getSignature()));
            this.activity.processScanCode(this.activity.selectedScanCode);
        }
    }

}
