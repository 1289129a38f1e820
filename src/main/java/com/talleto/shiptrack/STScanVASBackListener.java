/*
 * Click handler that makes a button on the extras screen act as the back action.
 */
package com.talleto.shiptrack;

import android.view.View;

class STScanVASBackListener implements View.OnClickListener {

    final STScanVAS activity;

    STScanVASBackListener(STScanVAS activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onBackPressed();
    }

}
