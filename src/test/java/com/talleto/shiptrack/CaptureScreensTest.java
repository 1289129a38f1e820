/*
 * Runs the proof-of-delivery capture screens under Robolectric against StandInServer, which is
 * started once per class and reset before each test. Each test builds the intent STUpdateShipment
 * would send: batch items in the shared manager, a ScanData and the chosen scan code. It then
 * starts the screen, drives its views and follows started screens with next. Each test checks
 * either the JSON that uploaded finds on the server or the result codes handed back with
 * receiveResult: 500 after a save, 400 after a cancel.
 */
package com.talleto.shiptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STAddressManager;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.object_models.Address;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.STScanCode;
import com.talleto.shiptrack.object_models.ScanData;
import com.talleto.shiptrack.object_models.enums.ScanType;
import com.talleto.shiptrack.utilities.DateWithOffset;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Proof-of-delivery screens, started as STUpdateShipment starts them, down to the uploaded scan. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CaptureScreensTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * Cleared before each test so that uploads from earlier tests cannot satisfy the search in
     * uploaded.
     */
    @Before
    public void resetServer() {
        StandInServer.reset();
    }

    /** The seeded scan code, parsed as the app parses its company settings. */
    static STScanCode code(String code) {
        // Searches every category's Codes array for a matching Code and parses that object with
        // Gson. A code that is not seeded fails the test, with the code as the message.
        for (JsonElement category : StandInServer.company().getAsJsonArray("Categories"))
            for (JsonElement c : category.getAsJsonObject().getAsJsonArray("Codes"))
                if (c.getAsJsonObject().get("Code").getAsString().equals(code))
                    return new Gson().fromJson(c, STScanCode.class);
        throw new AssertionError(code);
    }

    /** The intent STUpdateShipment starts a capture screen with, for the scanned items of the shipment. */
    static Intent intent(Class<?> screen, STScanCode code, String carrierRef, String... items) {
        // Each item goes both into a BatchShipmentItem list and into ItemsParams; for example, two
        // items give two params. The manager singleton outlives each test, so every call sets the
        // batch again.
        ArrayList<BatchShipmentItem> batch = new ArrayList<>();
        JsonArray params = new JsonArray();
        for (String item : items) {
            batch.add(new BatchShipmentItem(item, carrierRef, 0, true, 0, null, false, null, null, ScanType.SCANNER));
            JsonObject param = new JsonObject();
            param.addProperty("Barcode", item);
            param.addProperty("ScanType", ScanType.SCANNER.toString());
            param.addProperty("CarrierRef", carrierRef);
            param.add("ShipmentOptions", new JsonArray());
            params.add(param);
        }
        STBatchShipmentManager.getInstance().setBatchShipmentItems(batch);
        ScanData scanData = new ScanData();
        scanData.setType("ScanV15");
        scanData.setItemsParams(params);
        scanData.setStatusid(code.getCode());
        // recordedOn, together with statusid, is what uploaded uses to pick out this scan's
        // upload.
        scanData.setRecordedOn(new DateWithOffset().dateWithOffset());
        return new Intent().setClassName("com.talleto.shiptrack", screen.getName()).putExtra("scanData", scanData)
                .putExtra("selectedScanCode", code).putExtra("comeFromContainerScreen", false);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // The unchecked cast trusts the caller's T to match the component class; a mismatch shows
        // up as a ClassCastException where the result is assigned.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The screen the activity opened next, started with the intent it was given. */
    static <T extends Activity> T next(Activity from, Class<T> screen) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent, so a later call returns the following start
        // or null. The signature test uses this to show that only one name screen was opened.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(next);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of idling the main looper and sleeping 25 ms, roughly ten seconds of
        // sleep, so background sync threads can progress. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The screen saved the scan and returned 500; the JSON of it that the sync uploaded to the stand-in. */
    static JsonObject uploaded(STScanCaptureActivity screen) throws InterruptedException {
        assertTrue(screen.isFinishing());
        assertEquals(500, shadowOf(screen).getResultCode());
        // One-element array, so the lambda can store the match.
        JsonObject[] scan = new JsonObject[1];
        waitFor(() -> {
            // Matches on the upload path plus this screen's statusid and recordedOn, so only this
            // save counts.
            for (JsonObject upload : StandInServer.scans())
                if (upload.get("path").getAsString().equals("AddUpdateShipmentItemBRV15")
                        && upload.getAsJsonObject("body").get("statusid").getAsString().equals(screen.scanData.getStatusid())
                        && upload.getAsJsonObject("body").get("recordedOn").getAsString().equals(screen.scanData.getRecordedOn()))
                    scan[0] = upload.getAsJsonObject("body");
            return scan[0] != null;
        });
        return scan[0];
    }

    /** The entry was refused with an alert, which is dismissed; nothing was opened or returned. */
    static void assertRefused(Activity screen) {
        // The latest dialog must be a showing AlertDialog. Dismissing it leaves the screen clear
        // for the next entry.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.dismiss();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    static void enter(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        // Sets the field, taps done and idles, so any alert or next start is in place when enter
        // returns.
        screen.findViewById(R.id.capture_btn_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sign(STScanSignature screen) {
        // The three events share one time and form one stroke, which is enough to enable the done
        // and clear buttons.
        long t = SystemClock.uptimeMillis();
        screen.signaturePad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen.signaturePad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 30, 0));
        screen.signaturePad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 20, 0));
    }

    @Test
    public void signatureThenNameIsSavedOnceAndTheResultPassesUp() throws Exception {
        STScanSignature signature = start(intent(STScanSignature.class, code("DS"), "SHP1001", "SHP1001-1", "SHP1001-2"));
        // Both buttons start disabled, turn on with a stroke and turn off again after clear.
        assertFalse(signature.btnDone.isEnabled() || signature.btnClear.isEnabled());
        sign(signature);
        assertTrue(signature.btnDone.isEnabled() && signature.btnClear.isEnabled());
        signature.btnClear.performClick();
        assertFalse(signature.btnDone.isEnabled() || signature.btnClear.isEnabled());
        sign(signature);
        // Done is tapped twice; the null check after next proves that only one name screen was
        // started.
        signature.btnDone.performClick();
        signature.btnDone.performClick();

        // SignatoryNamePosition AFTER: the name is asked after the signature.
        STNameCapture name = next(signature, STNameCapture.class);
        assertNull(shadowOf(signature).getNextStartedActivity());
        // A name of only a space is refused, so the check trims before testing for emptiness.
        enter(name, R.id.capture_txt_signed_by, " ");
        assertRefused(name);
        enter(name, R.id.capture_txt_signed_by, "Ann Lee");
        JsonObject scan = uploaded(name);
        // The signature is uploaded as a PNG data URI.
        assertTrue(scan.get("signature").getAsString().startsWith("data:image/png;base64,"));
        assertEquals("Ann Lee", scan.get("signedBy").getAsString());
        assertEquals("DS", scan.get("statusid").getAsString());
        // One ItemsParams entry per scanned item, both carried in the single scan.
        assertEquals(2, scan.getAsJsonArray("ItemsParams").size());

        // The name screen's 500 is handed back to the signature screen, which finishes with the
        // same code and passes the save up the chain.
        shadowOf(signature).receiveResult(name.getIntent(), 500, null);
        assertTrue(signature.isFinishing());
        assertEquals(500, shadowOf(signature).getResultCode());
    }

    @Test
    public void updateScreenOpensTheNameBeforeTheSignatureAndCancelPassesUp() throws Exception {
        // Called only to load the batch into the manager; its intent is discarded because the
        // update screen is started directly.
        intent(STUpdateShipment.class, code("DN"), "SHP1001", "SHP1001-1");
        // The update screen reads scan categories from shared preferences, so the company's seeded
        // Categories are saved there first.
        ShiptrackApp.getSharedPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("scanCategories", StandInServer.company().get("Categories").toString()).commit();
        STUpdateShipment update = Robolectric.buildActivity(STUpdateShipment.class).setup().get();
        ExpandableListView categories = update.findViewById(R.id.update_shipment_listView);
        shadowOf(Looper.getMainLooper()).idle();
        // Taps the second row, which opens a NumberPicker dialog. Value 2 and the two
        // confirmations lead to the DN chain checked below.
        categories.performItemClick(categories.getChildAt(1), 1, 0);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(2);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // DN: SignatoryNamePosition BEFORE, the name screen comes first.
        STNameCapture name = next(update, STNameCapture.class);
        enter(name, R.id.capture_txt_signed_by, "Bo Chen");
        STScanSignature signature = next(name, STScanSignature.class);
        // The name typed on the first screen reaches the signature screen inside the ScanData it
        // was started with.
        assertEquals("Bo Chen", signature.scanData.getSignedBy());
        signature.findViewById(R.id.signature_btn_cancel).performClick();
        assertEquals(400, shadowOf(signature).getResultCode());

        // The 400 goes from the signature screen to the name screen, which finishes with it; the
        // update screen receives it but stays open.
        shadowOf(name).receiveResult(signature.getIntent(), 400, null);
        assertTrue(name.isFinishing());
        assertEquals(400, shadowOf(name).getResultCode());
        shadowOf(update).receiveResult(name.getIntent(), 400, null);
        assertFalse(update.isFinishing());
    }

    @Test
    public void nextShowsTheManifestOrTheCodSummary() throws Exception {
        STScanSignature signature = start(intent(STScanSignature.class, code("DS"), "SHP1001", "SHP1001-1", "SHP1001-2"));
        // With no COD value on any item, next opens the manifest.
        signature.findViewById(R.id.actionbar_next).performClick();
        next(signature, STManifestDetails.class);

        // A COD value of 25.5 on the second item makes next open the summary instead.
        STBatchShipmentManager.getInstance().getBatchShipmentItems().get(1).setCodValue(25.5);
        signature.findViewById(R.id.actionbar_next).performClick();
        next(signature, STSummaryDetails.class);
    }

    @Test
    public void deliveryStartsFromTheJobAddressAndNeedsItAll() throws Exception {
        // The job address is held by the STAddressManager singleton; the delivery screen prefills
        // its fields from it.
        Address address = new Address();
        address.setCompanyName("North Bakery");
        address.setAddress("12 King St W");
        address.setCity("Toronto");
        address.setProvince("ON");
        address.setPostal("M5H 1A1");
        address.setCountry("CA");
        STAddressManager.getInstance().setAddressByObject(address);
        STDelivery delivery = start(intent(STDelivery.class, code("DC"), "SHP1001", "SHP1001-1"));
        assertEquals("12 King St W", ((EditText) delivery.findViewById(R.id.delivery_txt_address)).getText().toString());
        enter(delivery, R.id.capture_txt_signed_by, "");
        assertRefused(delivery);
        enter(delivery, R.id.capture_txt_signed_by, "Ann Lee");

        // No SignatoryNamePosition: BEFORE, the signature comes after the delivery screen and ends the chain.
        STScanSignature signature = next(delivery, STScanSignature.class);
        sign(signature);
        signature.btnDone.performClick();
        // The signature screen ends this chain, so it saves and returns 500 itself. The upload
        // carries the prefilled address fields and the name typed on the delivery screen.
        JsonObject scan = uploaded(signature);
        assertEquals("12 King St W", scan.get("delAddress").getAsString());
        assertEquals("M5H 1A1", scan.get("delPostal").getAsString());
        assertEquals("North Bakery", scan.get("delCompanyName").getAsString());
        assertEquals("Ann Lee", scan.get("signedBy").getAsString());
    }
}
