/*
 * Click handler that makes a button on the scheduler screen behave like the system back action.
 */
package com.talleto.shiptrack;

import android.view.View;

class STScanSchedulerBackListener implements View.OnClickListener {

    final STScanScheduler activity;

    STScanSchedulerBackListener(STScanScheduler activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }

}
