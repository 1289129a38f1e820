/*
 * Captures a signature on a SignaturePad, either as the Complete on Site step or as a
 * proof-of-delivery screen. Done and Clear start disabled and are driven by the pad and button
 * listeners, which get this activity. For the COS step, the devices manager's COS-proceeded flag
 * is set when going on and cleared when coming back. The screen chain therefore skips the COS
 * signature further on, yet shows it again after a return.
 */
package com.talleto.shiptrack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;

import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.object_models.STScanCode;
import com.talleto.shiptrack.utilities.ImageHandler;
import com.talleto.signaturepad.SignaturePad;

/**
 * Signature screen: for a Complete on Site code (its own step), or as a proof-of-delivery screen.
 */
public class STScanSignature extends STScanCaptureActivity {

    SignaturePad signaturePad;
    Button btnDone;
    Button btnClear;
    /**
     * Read and changed by the listeners; onActivityResult sets it back to 0.
     */
    int buttonClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_stscan_signature);
        // The COS step runs once per scan; a later signature screen is the proof-of-delivery one.
        if (STDevicesManager.getInstance().isCOS(selectedScanCode) && !STDevicesManager.getInstance().isCOSProceeded())
            step = STEP_COS;
        signaturePad = findViewById(R.id.signature_pad);
        btnDone = findViewById(R.id.signature_btn_done);
        btnClear = findViewById(R.id.signature_btn_clear);
        // Both stay disabled until the pad listener enables them.
        btnDone.setEnabled(false);
        btnClear.setEnabled(false);
        btnDone.setOnClickListener(new STScanSignatureDoneListener(this));
        btnClear.setOnClickListener(new STScanSignatureClearListener(this));
        findViewById(R.id.signature_btn_cancel).setOnClickListener(new STScanSignatureCancelListener(this));
        customActionBar.showRightButton(getString(R.string.action_bar_next), new STScanSignatureNextListener(this));
        signaturePad.setOnSignedListener(new STScanSignaturePadListener(this));
    }

    String encodeSignatureBitmap(Bitmap bitmap) {
        // PNG at quality 100, then base64, as text for scanData.
        return new ImageHandler(this).base64Encode(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    @Override
    void processScanCode(STScanCode sc) {
        // The flag is set before the chain is worked out, so processScanCode does not choose this
        // COS screen again.
        if (step == STEP_COS)
            STDevicesManager.getInstance().setCOSProceeded(true);
        super.processScanCode(sc);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back on this screen: Done may be tapped again.
        buttonClick = 0;
        // Coming back clears the flag, so the COS step counts as not done while this screen shows
        // again. This also runs when super has just finished the activity on 500 or 400.
        if (step == STEP_COS)
            STDevicesManager.getInstance().setCOSProceeded(false);
    }
}
