/*
 * Click handler that makes a button on the summary screen behave like the system back action.
 */
package com.talleto.shiptrack;

import android.view.View;

class STSummaryDetailsBackListener implements View.OnClickListener {

    final STSummaryDetails activity;

    STSummaryDetailsBackListener(STSummaryDetails activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }

}
