/*
 * Cancel click handler that reports result code 400 with an empty Intent, then backs out of the
 * signature screen.
 */
package com.talleto.shiptrack;

import android.content.Intent;
import android.view.View;

class STScanSignatureCancelListener implements View.OnClickListener {

    final STScanSignature activity;

    STScanSignatureCancelListener(STScanSignature activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent returnScan = new Intent();
        this.activity.setResult(400, returnScan);
        // The result is set before the back action so it is in place when the screen closes.
        this.activity.onBackPressed();
    }

}
