/*
 * Clear click handler that wipes the drawing from the signature pad of its signature screen.
 */
package com.talleto.shiptrack;

import android.view.View;

class STScanSignatureClearListener implements View.OnClickListener {

    final STScanSignature activity;

    STScanSignatureClearListener(STScanSignature activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.signaturePad.clear();
    }

}
