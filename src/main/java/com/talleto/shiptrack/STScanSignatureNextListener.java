/*
 * Next click handler on the signature screen that opens a follow-on screen for result, passing the
 * scan data, the selected scan code and the container-screen flag as extras. The summary screen is
 * chosen when the device manager reports cods values, otherwise the manifest screen; both branches
 * pass identical extras and slide in from the left.
 */
package com.talleto.shiptrack;

import android.content.Intent;
import android.view.View;

import com.talleto.shiptrack.managers.STDevicesManager;

class STScanSignatureNextListener implements View.OnClickListener {

    final STScanSignature activity;

    STScanSignatureNextListener(STScanSignature activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (STDevicesManager.getInstance().hasCodsValues()) {
            Intent nextPage = new Intent(this.activity, STSummaryDetails.class);
            // just pass the object
            nextPage.putExtra("scanData", this.activity.scanData);
            nextPage.putExtra("selectedScanCode", this.activity.selectedScanCode);
            nextPage.putExtra("comeFromContainerScreen", this.activity.comeFromContainerScreen);
            // Request code 0 routes the next screen's result back to the signature screen's result
            // callback.
            this.activity.startActivityForResult(nextPage, 0);
            this.activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            Intent nextPage = new Intent(this.activity, STManifestDetails.class);
            // just pass the object
            nextPage.putExtra("scanData", this.activity.scanData);
            nextPage.putExtra("selectedScanCode", this.activity.selectedScanCode);
            nextPage.putExtra("comeFromContainerScreen", this.activity.comeFromContainerScreen);
            this.activity.startActivityForResult(nextPage, 0);
            this.activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

}
