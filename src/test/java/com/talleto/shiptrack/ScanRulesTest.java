/*
 * Checks the rules the app applies to a scanned code, under Robolectric. It covers
 * STBarcodeManager's validity test driven by length and pattern preferences, and
 * BarcodeProcessor's decoders chosen by the CustomProcID flag. It also covers how
 * processBarcodeStatusResponse treats each shipment status the server can return, and how the
 * batch and loading screens mark the scan type of an item they find. The tests share the
 * application's SharedPreferences and the manager singletons, so each test commits the settings
 * its steps rely on before it calls the managers.
 */
package com.talleto.shiptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.Gson;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.barcode_decoders.BarcodeProcessor;
import com.talleto.shiptrack.managers.IBarcodeProcessor;
import com.talleto.shiptrack.managers.STBarcodeManager;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.ServerResponse;
import com.talleto.shiptrack.object_models.enums.ScanType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    /**
     * Edits below use commit(), which writes synchronously, so the managers read the new values on
     * their very next call.
     */
    private final SharedPreferences prefs = ShiptrackApp.getSharedPreferences();

    @Test
    public void barcodeValidityFollowsLengthPatternAndCheckDigit() {
        // The limits are 4 to 8 characters plus a pattern. The digit-only codes 1236 and 1235
        // differ only in their last digit, so the check digit alone decides between them.
        prefs.edit().putInt("validationMinLength", 4).putInt("validationMaxLength", 8).putString("whiteListedRegex", "\\d+|MOD|7").commit();
        STBarcodeManager manager = STBarcodeManager.getInstance();
        manager.setSharedPreferences(prefs);
        assertTrue(manager.isValidBarcode("1236"));
        assertFalse(manager.isValidBarcode("1235"));
        // Three characters is below the minimum of 4, and the nine characters on the next line are
        // above the maximum of 8.
        assertFalse(manager.isValidBarcode("126"));
        assertFalse(manager.isValidBarcode("123456786"));
        assertFalse(manager.isValidBarcode("12A6"));
        // With the maximum set to 0 a twelve-digit code passes, so a zero maximum is expected to
        // leave the length unbounded above.
        prefs.edit().putInt("validationMaxLength", 0).commit();
        assertTrue(manager.isValidBarcode("123456789015"));
    }

    @Test
    public void decodersRunByTheCompanyFlags() {
        // Before any CustomProcID flag is committed in this test, the code comes back unchanged.
        assertEquals("EX1234567890", new BarcodeProcessor(prefs).processBarcode("EX1234567890", true));
        prefs.edit().putInt("CustomProcID", BarcodeProcessor.FLAG_MASTER_PROBILL_PARSING_ENABLED).commit();
        // The master probill flag is expected to drop the surrounding spaces, upper-case the code
        // and add the -1 suffix.
        assertEquals("EX1234567890-1", new BarcodeProcessor(prefs).processBarcode(" ex1234567890 ", true));
        prefs.edit().putInt("CustomProcID", BarcodeProcessor.RESERVED_LEGACY).commit();
        // Under the legacy flag a Purolator NGB label is reduced to its PIN, and that PIN is also
        // recorded among the batch manager's ASR items.
        assertEquals("ABC123456789", new BarcodeProcessor(prefs).processBarcode("1352220250102031234567890000300000", true));
        assertTrue(STBatchShipmentManager.getInstance().getASRItems().contains("ABC123456789"));
    }

    @Test
    public void statusResponsesNewDeliveredExistingAndException() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] processed = new int[1];
        IBarcodeProcessor processor = new IBarcodeProcessor() {
            public void barcodeProcessed(Class<?> c) {
                processed[0]++;
            }

            public Context getProcessorContext() {
                return activity;
            }
        };
        // Starts from an empty batch, so the counts below reflect only these responses.
        STBatchShipmentManager.getInstance().setBatchShipmentItems(new ArrayList<>());
        // A new shipment is handed on at once, and its item gets status -1.
        respond(processor, "[{\"CarrierRef\":\"N1\",\"Status\":\"New\",\"ScannedBarcodes\":[\"N1\"]}]");
        assertEquals(1, processed[0]);
        assertEquals(-1, ScanJobsTest.item("N1").getItemStatus());

        // For an existing shipment, each listed item is marked scanned only when its barcode
        // appears in ScannedBarcodes: E1-2 does, E1-1 does not.
        respond(processor, "[{\"CarrierRef\":\"E1\",\"Status\":\"In Transit\",\"ScannedBarcodes\":[\"E1-2\"],\"Items\":["
                + "{\"Barcode\":\"E1-1\",\"ItemStatusID\":\"0\"},{\"Barcode\":\"E1-2\",\"ItemStatusID\":\"1\"}]}]");
        assertEquals(2, processed[0]);
        assertFalse(ScanJobsTest.item("E1-1").getItemScanned());
        assertTrue(ScanJobsTest.item("E1-2").getItemScanned());

        // A delivered shipment is held behind a confirmation dialog. Only pressing its positive
        // button and draining the main looper lets it through, which takes the count from 2 to 3.
        respond(processor, "[{\"CarrierRef\":\"D1\",\"Status\":\"Delivered\",\"ScannedBarcodes\":[\"D1\"]}]");
        assertEquals(2, processed[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, processed[0]);
        assertEquals(3, STBatchShipmentManager.getInstance().getBatchShipmentItems().size());

        // The literal body Exception still counts as processed.
        respond(processor, "Exception");
        assertEquals(4, processed[0]);

        // An empty body is not processed and raises the reference-number error alert instead.
        respond(processor, "");
        assertEquals(4, processed[0]);
        assertEquals(activity.getString(R.string.alert_msg_message_refnumber_error), AppDriver.alertMessage());
    }

    @Test
    public void anItemFoundOnTheBatchOrLoadingScreenTakesTheFindingScansType() throws Exception {
        Drive.fresh();
        STBarcodeManager.getInstance().setSharedPreferences(prefs);
        BatchShipmentItem onBatch = new BatchShipmentItem();
        onBatch.setItemNo("SHP1003-1");
        STBatchShipmentManager.getInstance().setBatchShipmentItems(new ArrayList<>(Collections.singletonList(onBatch)));
        // The lower-case code still matches the stored SHP1003-1, and the item takes the scan type
        // of the scan that found it.
        Robolectric.buildActivity(STBatchScan.class).setup().get().checkDispatchAssignment("shp1003-1", ScanType.CAMERA);
        assertEquals(ScanType.CAMERA, onBatch.getScanType());

        BatchShipmentItem onTruck = new BatchShipmentItem();
        onTruck.setItemNo("JOB1001-1");
        Intent intent = new Intent().putParcelableArrayListExtra("loadedItems", new ArrayList<BatchShipmentItem>())
                .putParcelableArrayListExtra("unloadedItems", new ArrayList<>(Collections.singletonList(onTruck)));
        // Loading starts with no loaded items and one unloaded item. Finding that item is expected
        // to move it into loadedItems, whose first entry then carries MANUAL.
        STDispatchLoading loading = Robolectric.buildActivity(STDispatchLoading.class, intent).setup().get();
        loading.checkDispatchAssignment("job1001-1", ScanType.MANUAL);
        assertEquals(ScanType.MANUAL, loading.loadedItems.get(0).getScanType());
    }

    /**
     * The Gson round trip builds a ServerResponse as if the server had sent {"d": body}. It then
     * feeds that response to the manager as a manual scan for the batch screen class.
     */
    private static void respond(IBarcodeProcessor processor, String body) {
        ServerResponse response = new Gson().fromJson(new Gson().toJson(java.util.Collections.singletonMap("d", body)), ServerResponse.class);
        STBarcodeManager.getInstance().processBarcodeStatusResponse(response, STBatchScan.class, processor, null, ScanType.MANUAL);
    }
}
