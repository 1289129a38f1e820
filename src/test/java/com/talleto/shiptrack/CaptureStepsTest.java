package com.talleto.shiptrack;

import static com.talleto.shiptrack.CaptureScreensTest.assertRefused;
import static com.talleto.shiptrack.CaptureScreensTest.code;
import static com.talleto.shiptrack.CaptureScreensTest.enter;
import static com.talleto.shiptrack.CaptureScreensTest.intent;
import static com.talleto.shiptrack.CaptureScreensTest.next;
import static com.talleto.shiptrack.CaptureScreensTest.start;
import static com.talleto.shiptrack.CaptureScreensTest.uploaded;
import static com.talleto.shiptrack.CaptureScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.object_models.STScanCode;
import com.talleto.shiptrack.utilities.DateWithOffset;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import standin.server.StandInServer;

/** The other capture screens, each from its seeded scan code to the uploaded scan. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CaptureStepsTest {

    @BeforeClass
    public static void startServer() {
        // One server serves every test in the class; it is stopped after the last one.
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void resetServer() {
        // Resetting before each test keeps data written by one test out of the next test's server
        // state.
        StandInServer.reset();
    }

    @Test
    public void extrasArePickedWithAQuantityAndDeleted() throws Exception {
        STScanVAS vas = start(intent(STScanVAS.class, code("VS"), "SHP1001", "SHP1001-1"));
        vas.findViewById(R.id.vas_btn_add).performClick();
        // Pressing add before any extra has been picked is refused.
        assertRefused(vas);
        // Adds two extras with quantities 2 then 1; each pass opens the extras dialog, confirms
        // it, and idles the main looper so the choice reaches the screen before the quantity is
        // typed and added.
        for (String qty : new String[]{"2", "1"}) {
            vas.btnVAS.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            vas.txtVASQty.setText(qty);
            vas.findViewById(R.id.vas_btn_add).performClick();
        }
        // Both entries sit under group 0 of the adapter.
        assertEquals(2, vas.adapter.getChildrenCount(0));
        ExpandableListView list = vas.findViewById(R.id.vas_listView);
        shadowOf(Looper.getMainLooper()).idle();
        // Flat position 1 is the row just after group 0's header, the first entry added (quantity
        // 2), so deleting it leaves only the quantity-1 entry that the upload check expects.
        list.performItemClick(list.getChildAt(1), 1, 0);
        // A bare RoboMenuItem is passed; the count dropping from 2 to 1 shows the handler removed
        // the clicked entry.
        vas.onContextItemSelected(new RoboMenuItem());
        assertEquals(1, vas.adapter.getChildrenCount(0));
        vas.findViewById(R.id.actionbar_next).performClick();
        assertEquals("[{\"Description\":\"Tailgate\",\"Code\":\"TG\",\"Value\":\"1\"}]", uploaded(vas).get("ValueAddedServices").toString());

        // A code with an empty extras list must leave the extras button neither enabled nor
        // clickable.
        STScanCode none = code("VS");
        none.setValueAddedServices(new ArrayList<>());
        STScanVAS empty = start(intent(STScanVAS.class, none, "SHP1001", "SHP1001-1"));
        assertFalse(empty.btnVAS.isEnabled() || empty.btnVAS.hasOnClickListeners());
    }

    @Test
    public void postponeSendsThePickedDayAtMidnightAndCancelReturns400() throws Exception {
        STScanScheduler scheduler = start(intent(STScanScheduler.class, code("PP"), "SHP1001", "SHP1001-1"));
        // Picks 15 March 2030 on the date picker.
        scheduler.dpScheduleDate.updateDate(2030, Calendar.MARCH, 15);
        scheduler.findViewById(R.id.scheduler_btn_postpone).performClick();
        // The expected value is that day at 00:00:00 in the default zone, passed through the same
        // DateWithOffset formatter, so the check does not depend on the machine's time zone.
        Calendar midnight = Calendar.getInstance();
        midnight.set(2030, Calendar.MARCH, 15, 0, 0, 0);
        assertEquals(new DateWithOffset().UTCDateWithOffset(midnight.getTime()), uploaded(scheduler).get("PostPoneDate").getAsString());

        STScanScheduler cancelled = start(intent(STScanScheduler.class, code("PP"), "SHP1001", "SHP1001-1"));
        cancelled.findViewById(R.id.scheduler_btn_cancel).performClick();
        // Cancelling ends the screen with result code 400 instead of uploading.
        assertEquals(400, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void eachReferenceNumberHasItsScreenAndRegex() throws Exception {
        // Reference-number id 1 selects the first reference screen, whose field starts as "0000".
        AuditActivity first = start(intent(AuditActivity.class, code("RF"), "SHP1001", "SHP1001-1")
                .putExtra(AuditActivity.REFERENCE_NUMBER_ID_EXTRA, 1));
        assertEquals("0000", ((android.widget.EditText) first.findViewById(R.id.capture_txt_value)).getText().toString());
        // "12" fails that screen's pattern, while "123456" passes and moves on to the screen with
        // id 2.
        enter(first, R.id.capture_txt_value, "12");
        assertRefused(first);
        enter(first, R.id.capture_txt_value, "123456");
        AuditActivity second = next(first, AuditActivity.class);
        assertEquals(2, second.getIntent().getIntExtra(AuditActivity.REFERENCE_NUMBER_ID_EXTRA, 0));
        enter(second, R.id.capture_txt_value, "ACC-9");
        // Both screens' values arrive in one scan, as reference and reference2.
        JsonObject scan = uploaded(second);
        assertEquals("123456", scan.get("reference").getAsString());
        assertEquals("ACC-9", scan.get("reference2").getAsString());
    }

    @Test
    public void commentsNeedTheMandatoryRegex() throws Exception {
        STScanComments comments = start(intent(STScanComments.class, code("NH"), "SHP1001", "SHP1001-1"));
        // An empty comment is refused; tapping preset 0 fills the text that done then uploads.
        enter(comments, R.id.capture_txt_value, "");
        assertRefused(comments);
        ListView presets = comments.findViewById(R.id.capture_list_presets);
        presets.performItemClick(null, 0, 0);
        comments.findViewById(R.id.capture_btn_done).performClick();
        assertEquals("Customer not home", uploaded(comments).get("comments").getAsString());
    }

    @Test
    public void codValuesGoOnTheItems() throws Exception {
        STCODs cods = start(intent(STCODs.class, code("DCOD"), "SHP1003", "SHP1003-1"));
        // An empty amount is refused before a payment type is chosen.
        enter(cods, R.id.cod_txt_amount, "");
        assertRefused(cods);
        ((Spinner) cods.findViewById(R.id.cod_spn_type)).setSelection(1);
        enter(cods, R.id.cod_txt_amount, "25.5");
        // 25.5 is exact in binary, so a zero delta works; the amount is stored on the first batch
        // item and sent under ItemsParams[0].ShipmentsCOD.
        assertEquals(25.5, STBatchShipmentManager.getInstance().getBatchShipmentItems().get(0).getCodValue(), 0);
        assertEquals("[{\"Code\":\"CHQ\",\"Amount\":25.5}]",
                uploaded(cods).getAsJsonArray("ItemsParams").get(0).getAsJsonObject().get("ShipmentsCOD").toString());
    }

    @Test
    public void additionalBarcodeMustMatchItsRegex() throws Exception {
        STAdditionalBarcode barcode = start(intent(STAdditionalBarcode.class, code("AB"), "SHP1001", "SHP1001-1", "SHP1001-2"));
        // "X1" fails the barcode pattern; "S77" passes and is copied onto every item in
        // ItemsParams, here both SHP1001-1 and SHP1001-2.
        enter(barcode, R.id.capture_txt_value, "X1");
        assertRefused(barcode);
        enter(barcode, R.id.capture_txt_value, "S77");
        for (Object item : uploaded(barcode).getAsJsonArray("ItemsParams"))
            assertEquals("S77", ((JsonObject) item).get("AdditionalBarcode").getAsString());
    }

    @Test
    public void containerBarcodeIsRequired() throws Exception {
        GroupCaptureActivity container = start(intent(GroupCaptureActivity.class, code("CT"), "SHP1001", "SHP1001-1"));
        // An empty container barcode is refused; a non-empty one is uploaded as containerBarcode.
        enter(container, R.id.capture_txt_value, "");
        assertRefused(container);
        enter(container, R.id.capture_txt_value, "CONT-1");
        assertEquals("CONT-1", uploaded(container).get("containerBarcode").getAsString());
    }

    @Test
    public void aNearbyRetailLocationIsChosen() throws Exception {
        STNearbyRetailLocations retail = start(intent(STNearbyRetailLocations.class, code("RL"), "SHP1001", "SHP1001-1")
                .putExtra("ShouldAllowLocationSelection", true));
        ExpandableListView list = retail.findViewById(R.id.retail_listView);
        // The list has no adapter until the locations arrive, so the test waits for one.
        waitFor(() -> list.getExpandableListAdapter() != null);
        // Three nearby locations are listed under group 0.
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        list.getExpandableListAdapter().getChildView(0, 0, false, null, list).performClick();
        // Idling lets work posted by the click run before the upload is read.
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject scan = uploaded(retail);
        // The first location's street and postal code become the scan's delivery address.
        assertEquals("65 Front St W", scan.get("delAddress").getAsString());
        assertEquals("M5J 1E6", scan.get("delPostal").getAsString());
    }
}
