/*
 * Base activity for the capture screens. Each subclass reads scanData and the scan code from its
 * intent in onCreate, then calls setUp or setUpEntry to build the layout and bar. When an entry is
 * done it calls processScanCode. processScanCode picks the first later screen the scan code needs
 * from its step, or saves the scan with sendScan when none is left. Results 500 and 400 from a
 * child screen close this one with the same code, so a finished or cancelled scan unwinds every
 * capture screen back to the one that started it.
 */
package com.talleto.shiptrack;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STDispatchManager;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.STScanCode;
import com.talleto.shiptrack.object_models.ScanData;
import com.talleto.shiptrack.views.CustomActionBar;

import java.util.function.Consumer;

/**
 * Base of the scan-code capture screens. Each screen has its place (step) in the order of
 * STUpdateShipment.processScanCode; processScanCode opens the first screen after it, or saves the
 * scan as STUpdateShipment.sendScan does and returns 500 (POP_TO_ROOT_SHIPMENT_COMPLETE). 500 and 400
 * (cancel) from the next screen pass up.
 */
abstract class STScanCaptureActivity extends Activity {

    /**
     * The numbers order the screens: a screen only opens one whose step is greater than its own.
     */
    static final int STEP_CONTAINER = 1, STEP_RETAIL = 2, STEP_COS = 3, STEP_REFERENCE = 4, STEP_VAS = 5,
            STEP_SCHEDULER = 6, STEP_COD = 7, STEP_COMMENTS = 8, STEP_BARCODE = 9, STEP_POD = 10;

    ScanData scanData;
    STScanCode selectedScanCode;
    boolean comeFromContainerScreen;
    CustomActionBar customActionBar;
    /**
     * Screens that set no step count as the last one, so every step check fails and only the
     * reference number and proof-of-delivery lookups can pick the next screen.
     */
    int step = STEP_POD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // scanData travels between screens as a parcel, so each screen changes its own copy and
        // passes it on.
        scanData = intent.getParcelableExtra("scanData");
        selectedScanCode = intent.getParcelableExtra("selectedScanCode");
        comeFromContainerScreen = intent.getBooleanExtra("comeFromContainerScreen", false);
    }

    /**
     * Must run after onCreate's super call; customActionBar is null until it does.
     */
    void setUp(int layout) {
        setContentView(layout);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_layout_with_back);
        customActionBar = new CustomActionBar(findViewById(R.id.actionbar_text),
                findViewById(R.id.actionbar_back), findViewById(R.id.actionbar_next));
        customActionBar.setTitle(getTitle());
        customActionBar.showLeftButton(getString(R.string.action_bar_back_btn), v -> onBackPressed());
    }

    /**
     * Any language but "en" gets the French texts.
     */
    static boolean isEnglish() {
        return STDevicesManager.getInstance().getDeviceLanguage().equals("en");
    }

    /** An entry is refused with this alert. */
    void refuse(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.alert_msg_title_capture).setMessage(message)
                .setPositiveButton(R.string.alert_msg_option_ok, null).show();
    }

    /**
     * Screen of one text entry: a tapped preset fills it; Done refuses an entry that the regex (if
     * any) does not match whole, else hands it to onDone and goes on.
     */
    EditText setUpEntry(String hint, String regex, String[] presets, String[] presetValues, Consumer<String> onDone) {
        setUp(R.layout.activity_stcapture_entry);
        EditText txtValue = findViewById(R.id.capture_txt_value);
        txtValue.setHint(hint);
        ListView list = findViewById(R.id.capture_list_presets);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, presets));
        list.setOnItemClickListener((parent, view, position, id) -> txtValue.setText(presetValues[position]));
        findViewById(R.id.capture_btn_done).setOnClickListener(v -> {
            String value = txtValue.getText().toString().trim();
            if (regex != null && !regex.isEmpty() && !value.matches(regex)) {
                refuse(getString(R.string.alert_msg_message_capture_format, hint));
                return;
            }
            onDone.accept(value);
            processScanCode(selectedScanCode);
        });
        // The field is returned so the caller can prefill it, as the comments screen does.
        return txtValue;
    }

    void processScanCode(STScanCode sc) {
        STDevicesManager devices = STDevicesManager.getInstance();
        // Screens before the reference step ask with 0. Later screens pass the id they were opened
        // with, or -1 when their intent has none.
        int referenceNumberId = sc.getNextReferenceNumberId(step < STEP_REFERENCE ? 0
                : getIntent().getIntExtra(AuditActivity.REFERENCE_NUMBER_ID_EXTRA, -1));
        Class<?> next;
        // The first branch that holds wins. From the scheduler screen (step 6), retail, COS and
        // VAS are skipped; COD is checked next, then comments, then the additional barcode.
        if (step < STEP_RETAIL && (sc.isDisplayNearestRetailLocations() || sc.isSelectRetailLocation()))
            next = STNearbyRetailLocations.class;
        else if (step < STEP_COS && devices.isCOS(sc) && !devices.isCOSProceeded())
            next = STScanSignature.class;
        else if (referenceNumberId > 0)
            next = AuditActivity.class;
        else if (step < STEP_VAS && sc.isPromptForValueAddedServices())
            next = STScanVAS.class;
        else if (step < STEP_SCHEDULER && sc.isScheduler())
            next = STScanScheduler.class;
        else if (step < STEP_COD && devices.checkForCOD(sc))
            next = STCODs.class;
        else if (step < STEP_COMMENTS && sc.isPromptForComments())
            next = STScanComments.class;
        else if (step < STEP_BARCODE && sc.isScanAdditionalBarcode())
            next = STAdditionalBarcode.class;
        else
            next = sc.getNextProofOfDeliveryCaptureActivityClassFromActivity(this, false, false);

        // No next screen means the scan is complete and is saved from this screen.
        if (next == null) {
            sendScan();
            return;
        }
        Intent intent = new Intent(this, next);
        intent.putExtra("scanData", scanData);
        intent.putExtra("selectedScanCode", selectedScanCode);
        intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
        // Only the retail and audit screens get their extra.
        if (next == STNearbyRetailLocations.class)
            intent.putExtra("ShouldAllowLocationSelection", sc.isSelectRetailLocation());
        if (next == AuditActivity.class)
            intent.putExtra(AuditActivity.REFERENCE_NUMBER_ID_EXTRA, referenceNumberId);
        // The child's result comes back to onActivityResult.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void sendScan() {
        // The batch items go into the selected job before clear runs, because clear comes after
        // the last use of getSelectedJob.
        STDispatchManager.getInstance().addBatchShipmentItemsToDispatchJob(this,
                STBatchShipmentManager.getInstance().getBatchShipmentItems(), STDispatchManager.getInstance().getSelectedJob());
        new ScanDAO(this).addScan(scanData, this);
        STDispatchManager.getInstance().clear();
        // 500 tells the screen below that the shipment is complete, and it closes in turn.
        setResult(STUpdateShipment.POP_TO_ROOT_SHIPMENT_COMPLETE, new Intent());
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves this screen open, so the user is back on it.
        if (resultCode == STUpdateShipment.POP_TO_ROOT_SHIPMENT_COMPLETE || resultCode == 400) {
            setResult(resultCode, data);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }
}
