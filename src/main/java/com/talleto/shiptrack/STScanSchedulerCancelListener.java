/*
 * Cancel click handler that reports result code 400 with an empty Intent, then backs out of the
 * scheduler screen.
 */
package com.talleto.shiptrack;

import android.content.Intent;
import android.view.View;

class STScanSchedulerCancelListener implements View.OnClickListener {

    final STScanScheduler activity;

    STScanSchedulerCancelListener(STScanScheduler activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent returnScan = new Intent();
        // The result is set first so it is in place when the back action closes the screen.
        activity.setResult(400, returnScan);
        activity.onBackPressed();
    }

}
