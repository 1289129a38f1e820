/*
 * Keeps the Done and Clear buttons of the signature screen enabled only while the pad holds a
 * signature: signing enables both and clearing disables both.
 */
package com.talleto.shiptrack;

import com.talleto.signaturepad.SignaturePad;

class STScanSignaturePadListener implements SignaturePad.OnSignedListener {

    final STScanSignature activity;

    STScanSignaturePadListener(STScanSignature activity) {
        this.activity = activity;
    }

    @Override
    public void onSigned() {
        this.activity.btnDone.setEnabled(true);
        this.activity.btnClear.setEnabled(true);
    }

    @Override
    public void onClear() {
        this.activity.btnDone.setEnabled(false);
        this.activity.btnClear.setEnabled(false);
    }

}
