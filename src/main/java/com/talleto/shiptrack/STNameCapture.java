/*
 * Asks for the signatory's name, prefilled from scanData, and goes on with the scan only when it
 * is not blank.
 */
package com.talleto.shiptrack;

import android.os.Bundle;
import android.widget.EditText;

/**
 * Proof-of-delivery screen capturing the signatory's name, before or after the signature screen.
 */
public class STNameCapture extends STScanCaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_stname_capture);
        EditText txtSignedBy = findViewById(R.id.capture_txt_signed_by);
        // A name already stored in scanData, for example from an earlier pass, appears in the
        // field.
        txtSignedBy.setText(scanData.getSignedBy());
        findViewById(R.id.capture_btn_done).setOnClickListener(v -> {
            String name = txtSignedBy.getText().toString().trim();
            // A blank or whitespace-only name is refused, and the screen stays open.
            if (name.isEmpty()) {
                refuse(getString(R.string.alert_msg_message_signedby));
                return;
            }
            scanData.setSignedBy(name);
            processScanCode(selectedScanCode);
        });
    }
}
