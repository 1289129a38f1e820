package com.talleto.shiptrack;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STDispatchManager;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.STScanCode;
import com.talleto.shiptrack.object_models.ScanData;
import com.talleto.shiptrack.views.CustomActionBar;

/**
 * Base of the scan-code capture screens. Each screen has its place (step) in the order of
 * STUpdateShipment.processScanCode; processScanCode opens the first screen after it, or saves the
 * scan as STUpdateShipment.sendScan does and returns 500 (POP_TO_ROOT_SHIPMENT_COMPLETE). 500 and 400
 * (cancel) from the next screen pass up.
 */
abstract class STScanCaptureActivity extends Activity {

    static final int STEP_CONTAINER = 1, STEP_RETAIL = 2, STEP_COS = 3, STEP_REFERENCE = 4, STEP_VAS = 5,
            STEP_SCHEDULER = 6, STEP_COD = 7, STEP_COMMENTS = 8, STEP_BARCODE = 9, STEP_POD = 10;

    ScanData scanData;
    STScanCode selectedScanCode;
    boolean comeFromContainerScreen;
    CustomActionBar customActionBar;
    int step = STEP_POD;

    void setUp(int layout) {
        setContentView(layout);
        Intent intent = getIntent();
        scanData = intent.getParcelableExtra("scanData");
        selectedScanCode = intent.getParcelableExtra("selectedScanCode");
        comeFromContainerScreen = intent.getBooleanExtra("comeFromContainerScreen", false);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_layout_with_back);
        customActionBar = new CustomActionBar((TextView) findViewById(R.id.actionbar_text),
                (Button) findViewById(R.id.actionbar_back), (Button) findViewById(R.id.actionbar_next));
        customActionBar.setTitle(getTitle());
        customActionBar.showLeftButton(getString(R.string.action_bar_back_btn), v -> onBackPressed());
    }

    /** An entry is refused with this alert. */
    void refuse(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.alert_msg_title_capture).setMessage(message)
                .setPositiveButton(R.string.alert_msg_option_ok, null).show();
    }

    void processScanCode(STScanCode sc) {
        Class<?> next = sc.getNextProofOfDeliveryCaptureActivityClassFromActivity(this, false, false);
        if (next == null) {
            sendScan();
            return;
        }
        Intent intent = new Intent(this, next);
        intent.putExtra("scanData", scanData);
        intent.putExtra("selectedScanCode", selectedScanCode);
        intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void sendScan() {
        STDispatchManager.getInstance().addBatchShipmentItemsToDispatchJob(this,
                STBatchShipmentManager.getInstance().getBatchShipmentItems(), STDispatchManager.getInstance().getSelectedJob());
        new ScanDAO(this).addScan(scanData, this);
        STDispatchManager.getInstance().clear();
        setResult(500, new Intent());
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 500 || resultCode == 400) {
            setResult(resultCode, data);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }
}
