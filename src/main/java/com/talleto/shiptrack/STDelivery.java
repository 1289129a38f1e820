/*
 * Fills seven fields from the scan data, or the six address fields from STAddressManager's address
 * when the scan code asks for the job address. Done writes the six address fields back into the
 * scan data, then clears the signatory so that isOnlyMissingSignatoryToCompleteDelivery judges the
 * delivery without it. An empty name or a failed check refuses and leaves the signatory cleared;
 * otherwise the name is stored and the scan code is processed.
 */
package com.talleto.shiptrack;

import android.os.Bundle;
import android.widget.EditText;

import com.talleto.shiptrack.managers.STAddressManager;
import com.talleto.shiptrack.object_models.Address;

/**
 * Proof-of-delivery screen of a complete delivery: the delivery address and the signatory's name.
 * A code that asks for the job address starts from the address in STAddressManager.
 */
public class STDelivery extends STScanCaptureActivity {

    /**
     * The order matches the values and entered arrays: indexes 0 to 5 are the address, and index 6
     * is the signatory name.
     */
    private static final int[] FIELDS = {R.id.delivery_txt_company, R.id.delivery_txt_address, R.id.delivery_txt_city,
            R.id.delivery_txt_province, R.id.delivery_txt_postal, R.id.delivery_txt_country, R.id.capture_txt_signed_by};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_stdelivery);
        String[] values = {scanData.getDelCompanyName(), scanData.getDelAddress(), scanData.getDelCity(),
                scanData.getDelProvince(), scanData.getDelPostal(), scanData.getDelCountry(), scanData.getSignedBy()};
        // Even with the job address, the signatory field keeps the name already in the scan data.
        if (selectedScanCode.isGetJobAddressEnabled()) {
            Address address = STAddressManager.getInstance().getAddress();
            values = new String[]{address.getCompanyName(), address.getAddress(), address.getCity(),
                    address.getProvince(), address.getPostal(), address.getCountry(), scanData.getSignedBy()};
        }
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) findViewById(FIELDS[i])).setText(values[i]);
        findViewById(R.id.capture_btn_done).setOnClickListener(v -> {
            String[] entered = new String[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++)
                entered[i] = ((EditText) findViewById(FIELDS[i])).getText().toString().trim();
            scanData.setDelCompanyName(entered[0]);
            scanData.setDelAddress(entered[1]);
            scanData.setDelCity(entered[2]);
            scanData.setDelProvince(entered[3]);
            scanData.setDelPostal(entered[4]);
            scanData.setDelCountry(entered[5]);
            scanData.setSignedBy("");
            if (entered[6].isEmpty() || !scanData.isOnlyMissingSignatoryToCompleteDelivery()) {
                refuse(getString(R.string.alert_msg_message_delivery));
                return;
            }
            scanData.setSignedBy(entered[6]);
            processScanCode(selectedScanCode);
        });
    }
}
