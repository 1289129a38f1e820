/*
 * End-to-end tests of scanning shipments. Each test signs driver1 in through Drive and opens a
 * shipment's batch screen from a typed reference, a camera picture, a paired SPP scanner or the
 * ReaderStandIn built-in reader. It then marks items, applies codes or takes photos, and checks
 * the uploads StandInServer records in scans(). The static helpers read the batch manager's live
 * item list and wait for each scan to settle before the next step. The server runs once for the
 * class, and the local database is emptied after every test.
 */
package com.talleto.shiptrack;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.managers.STSonimKDCManager;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.ScanData;
import com.talleto.shiptrack.utilities.btDevice.SPPScanner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import com.talleto.shiptrack.views.ExpandableListChild;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;

import javax.imageio.ImageIO;

import pelvatia.kdc.sdk.PairedDevice;
import pelvatia.kdc.sdk.ReaderStandIn;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = PairedDevice.class)
public class ScanJobsTest {

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** Nothing this class saved (a refused scan would hold up every later upload) is left for the next tests. */
    @After
    public void leaveAnEmptyDatabase() {
        STSQLManager.getInstance().onDelete();
    }

    static ArrayList<BatchShipmentItem> items() {
        // Returns the manager's list itself, so later calls see items the app adds or removes.
        return STBatchShipmentManager.getInstance().getBatchShipmentItems();
    }

    static BatchShipmentItem item(String itemNo) {
        for (BatchShipmentItem item : items()) {
            // Linear search by item number; null when absent, which the wait in scan relies on.
            if (item.getItemNo().equals(itemNo)) return item;
        }
        return null;
    }

    static STBatchScan openShipment(STMain main, String reference) {
        // Typing the reference and pressing Enter on the scan tab must start the batch screen.
        Drive.type(main, R.id.scan_txt_carrierRef, reference);
        return Drive.open(main, STBatchScan.class);
    }

    static void scan(STBatchScan batch, String barcode) {
        Drive.type(batch, R.id.existing_shipment_txt_barcode, barcode);
        // A scan counts as done only once its item exists, is marked scanned and the batch screen
        // takes touches again, so the next step does not race the screen's own handling.
        Drive.waitFor(() -> item(barcode) != null && item(barcode).getItemScanned() && !batch.touchDisabled);
    }

    static boolean uploaded(String path, String key, String value) {
        for (JsonObject upload : StandInServer.scans()) {
            // An upload matches when its path and the body's field both equal the given strings; a
            // body lacking that field makes getAsString fail.
            if (upload.get("path").getAsString().equals(path) && upload.getAsJsonObject("body").get(key).getAsString().equals(value)) return true;
        }
        return false;
    }

    @Test
    public void typedReferenceOpensTheBatchWithTheShipmentItems() throws Exception {
        // A lower-case reference still brings both items of SHP1001, neither scanned yet.
        openShipment(Drive.login(), "shp1001");
        assertEquals(2, items().size());
        assertFalse(item("SHP1001-1").getItemScanned());
    }

    @Test
    public void scanTabShowsLogoAndInfoAndOpensSpeedAndBulkScan() throws Exception {
        Drive.fresh();
        // fresh has already reset the server, so the bulk scanning switch is added here, before
        // signIn, for the login to see it.
        StandInServer.company().addProperty("EnableBulkConsolidationScanningOption", true);
        STMain main = Drive.signIn();
        assertNotNull(((ImageView) main.findViewById(R.id.scan_img_companyLogo)).getDrawable());
        main.findViewById(R.id.scan_btn_info).performClick();
        Drive.answer(BUTTON_POSITIVE);
        // Typing this keyword as a reference opens a batch screen with the speed scanning title
        // rather than a shipment.
        Drive.type(main, R.id.scan_txt_carrierRef, "speedscanmodeon");
        STBatchScan speed = Drive.open(main, STBatchScan.class);
        assertEquals(speed.getString(R.string.title_activity_stbatch_speed), speed.getTitle());
        // Pressing back leaves the speed batch, so the bulk scan button can start a new batch in
        // bulk scan mode.
        speed.onBackPressed();
        main.findViewById(R.id.imgbtn_bulk_scan).performClick();
        Drive.open(main, STBatchScan.class);
        assertTrue(STDevicesManager.getInstance().isBulkScanModeOn());
    }

    @Test
    public void batchLeftOpenComesBackOnTheNextStart() throws Exception {
        openShipment(Drive.login(), "SHP1001");
        // After the in-memory list is emptied, a relaunch from the launcher must go straight to
        // the main screen and then to the batch with both items, so the open batch is kept
        // somewhere beyond that list.
        STBatchShipmentManager.getInstance().setBatchShipmentItems(new ArrayList<>());
        Activity splash = Robolectric.buildActivity(STSplash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Drive.open(Drive.open(splash, STMain.class), STBatchScan.class);
        assertEquals(2, items().size());
    }

    @Test
    public void carrierLabelsReachTheBatchDecoded() throws Exception {
        STMain main = Drive.login();
        // Each pair holds a raw carrier label and the item number the batch must list first once
        // the label is decoded.
        String[][] labels = {{"9611111111111111111100123456789012", "123456789012"},
                {"1352220250102031234567890000000000", "ABC123456789"}, {"1ABC123456789012345678901234", "4567890123456789"}};
        for (String[] label : labels) {
            STBatchScan batch = openShipment(main, label[0]);
            assertEquals(label[1], items().get(0).getItemNo());
            // Leaving the batch asks for confirmation; accepting it closes the batch before the
            // next label is tried.
            batch.onBackPressed();
            Drive.answer(BUTTON_POSITIVE);
        }
    }

    @Test
    public void cameraPictureIsDecodedOnTheScanTab() throws Exception {
        STMain main = Drive.login();
        // Built on its own, the scanner screen gets a blank picture with no barcode and must
        // finish with RESULT_CANCELED.
        STScanner blank = Robolectric.buildActivity(STScanner.class).setup().get();
        Drive.takePicture(blank, shadowOf(blank).getNextStartedActivity(), null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());

        main.findViewById(R.id.scan_btn_scan).performClick();
        STScanner scanner = Drive.open(main, STScanner.class);
        // A picture of SHP1001 goes back to main, which must then open the batch with both items.
        Drive.takePicture(scanner, shadowOf(scanner).getNextStartedActivity(), "SHP1001");
        Drive.back(main, scanner);
        Drive.open(main, STBatchScan.class);
        assertEquals(2, items().size());
    }

    @Test
    public void sppScannerBarcodeOnTheScanTabOpensTheBatch() throws Exception {
        // The feeder writes into the paired device's input stream, as if the scanner had read a
        // barcode.
        OutputStream scanner = shadowOf(PairedDevice.pair("KDC-SPP 0815")).getInputStreamFeeder();
        // The SPP switch is saved before login so the session starts with it on.
        ShiptrackApp.getSharedPreferencesEditor().putBoolean("SPPScannerEnabled", true).commit();
        STMain main = Drive.login();
        SPPScanner.getInstance().connectToFirstBondedDevice();
        // A reference ending in CR LF reaches the app as one scan and opens the batch.
        scanner.write("shp1001\r\n".getBytes());
        Drive.open(main, STBatchScan.class);
        assertEquals(2, items().size());
    }

    @Test
    public void aReferenceRefusedOfflineInModeDLeavesTheScannerListening() throws Exception {
        OutputStream scanner = shadowOf(PairedDevice.pair("KDC-SPP 0815")).getInputStreamFeeder();
        ShiptrackApp.getSharedPreferencesEditor().putBoolean("SPPScannerEnabled", true).commit();
        STMain main = Drive.login();
        SPPScanner.getInstance().connectToFirstBondedDevice();
        // Mode D is set and then the server is stopped, so no reference lookup can succeed.
        ShiptrackApp.getSharedPreferencesEditor().putString("NewShipmentModeID", "D").commit();
        StandInServer.stop();
        try {
            for (String reference : new String[]{"shp1001", "shp1002"}) {
                scanner.write((reference + "\r\n").getBytes());
                // Each reference must bring the not-exists alert; the second alert arrives only if
                // the scanner still listens after the first refusal.
                AlertDialog refused = Drive.answer(BUTTON_POSITIVE);
                assertEquals(main.getString(R.string.alert_msg_message_refnumber_notexists), shadowOf(refused).getMessage().toString());
                // Clearing the dialog record makes the next answer wait for a new alert instead of
                // finding the one just answered.
                ShadowDialog.reset();
            }
        } finally {
            // Restarted even on failure, since the server is shared by the class.
            StandInServer.start();
        }
    }

    @Test
    public void builtInReaderTriggerScansIntoTheBatch() throws Exception {
        ReaderStandIn reader = new ReaderStandIn("XP67");
        ShiptrackApp.getSharedPreferencesEditor().putBoolean("ConnectSonimKDC", true).commit();
        STBatchScan batch = openShipment(Drive.login(), "SHP1001");
        // The switch is saved before login, and the key is pressed only once the manager reports a
        // connection.
        Drive.waitFor(() -> STSonimKDCManager.getInstance().isConnected());
        // Key code 27 sent to the batch must make the reader receive command D; the barcode it
        // then shows must mark SHP1001-1 scanned.
        batch.onKeyDown(27, new KeyEvent(KeyEvent.ACTION_DOWN, 27));
        Drive.waitFor(() -> reader.commands.contains("D"));
        reader.show(ReaderStandIn.CODE_128, "SHP1001-1");
        Drive.waitFor(() -> item("SHP1001-1").getItemScanned() && !batch.touchDisabled);
    }

    @Test
    public void builtInReaderSwitchedOnInSettingsScansOnTheScanTab() throws Exception {
        ReaderStandIn reader = new ReaderStandIn("XP67");
        // The manufacturer is set and the application's setRunningOnSonimDevice is called through
        // reflection before login; the setting at group 3, child 1 is then confirmed.
        ShadowBuild.setManufacturer("Sonim");
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "setRunningOnSonimDevice");
        STMain main = Drive.login();
        STTabSettingsTest.click(main, 3, 1);
        Drive.answer(BUTTON_POSITIVE);
        // Tab 2 is the scan tab; the key press there and the barcode the reader then shows must
        // open the batch for SHP1001.
        main.getActionBar().setSelectedNavigationItem(2);
        main.onKeyDown(27, new KeyEvent(KeyEvent.ACTION_DOWN, 27));
        Drive.waitFor(() -> reader.commands.contains("D"));
        reader.show(ReaderStandIn.CODE_128, "SHP1001");
        Drive.open(main, STBatchScan.class);
        assertEquals(2, items().size());
    }

    @Test
    public void batchScanMarksAddsSelectsAndAppliesCodes() throws Exception {
        STBatchScan batch = openShipment(Drive.login(), "SHP1001");
        scan(batch, "SHP1001-1");
        scan(batch, "NEW5555");
        // NEW5555 is not part of the shipment, yet scanning it adds it with status -1.
        assertEquals(-1, item("NEW5555").getItemStatus());

        ExpandableListView list = batch.findViewById(R.id.existing_shipment_listView);
        // The +1 skips the row at flat position 0, so an item's row sits one past its index in
        // items(); menu entry 1 sets SHP1001-2 to status 1, and entry 2 removes NEW5555, which
        // leaves two items.
        list.performItemClick(null, 1 + items().indexOf(item("SHP1001-2")), 0);
        Drive.pick(1);
        assertEquals(1, item("SHP1001-2").getItemStatus());
        list.performItemClick(null, 1 + items().indexOf(item("NEW5555")), 0);
        Drive.pick(2);
        assertEquals(2, items().size());

        int second = 1 + items().indexOf(item("SHP1001-2"));
        // Long-clicking a row switches the list to multiple choice with that row checked; next
        // with menu entry 0 then starts the update screen for the checked items only.
        list.getOnItemLongClickListener().onItemLongClick(list, null, second, 0);
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        batch.findViewById(R.id.actionbar_next).performClick();
        Drive.pick(0);
        Intent apply = shadowOf(batch).getNextStartedActivity();
        assertEquals(STUpdateShipment.class.getName(), apply.getComponent().getClassName());
        assertTrue(apply.getBooleanExtra("itemsScanCodeOnly", false));
        assertFalse(apply.getBooleanExtra("allScanned", true));
        boolean[] checked = new boolean[2];
        // The expected array has one slot per item and marks only SHP1001-2, whose index in
        // items() is second minus 1.
        checked[second - 1] = true;
        assertArrayEquals(checked, apply.getBooleanArrayExtra("checkedIndexes"));
        STUpdateShipment update = Robolectric.buildActivity(STUpdateShipment.class, apply).setup().get();
        ((ExpandableListView) update.findViewById(R.id.update_shipment_listView)).performItemClick(null, 1, 0);
        // The first code row is clicked and confirmed; handing the result back must end multiple
        // choice and upload status ID for the checked item.
        Drive.answer(BUTTON_POSITIVE);
        Drive.back(batch, update);
        assertEquals(ListView.CHOICE_MODE_NONE, list.getChoiceMode());
        Drive.waitFor(() -> uploaded("AddUpdateShipmentItemBRV15", "statusid", "ID"));

        // Pressing next again and confirming now opens the update screen for the whole batch.
        batch.findViewById(R.id.actionbar_next).performClick();
        Drive.answer(BUTTON_POSITIVE);
        Drive.open(batch, STUpdateShipment.class);
    }

    @Test
    public void damagedItemPhotoIsSavedAndUploaded() throws Exception {
        STBatchScan batch = openShipment(Drive.login(), "SHP1001");
        ((ExpandableListView) batch.findViewById(R.id.existing_shipment_listView)).performItemClick(null, 1 + items().indexOf(item("SHP1001-1")), 0);
        // Menu entry 0 on SHP1001-1 opens the photo screen.
        Drive.pick(0);
        STShipmentPhotoManager photos = Drive.open(batch, STShipmentPhotoManager.class);
        photos.findViewById(R.id.photo_btn_take).performClick();
        Drive.takePicture(photos, shadowOf(photos).getNextStartedActivity(), "SHP1001-1");
        // One picture taken gives one grid cell; after going back and confirming, the item has
        // status 2 and its photo is uploaded.
        assertEquals(1, ((GridView) photos.findViewById(R.id.photo_grid)).getCount());
        photos.onBackPressed();
        Drive.back(batch, photos);
        Drive.answer(BUTTON_POSITIVE);
        assertEquals(2, item("SHP1001-1").getItemStatus());
        Drive.waitFor(() -> uploaded("shipmentPhotoV2", "item", "SHP1001-1"));
        // The 400x120 picture keeps its shape within the 1024x768 box.
        String photo = StandInServer.scans().get(0).getAsJsonObject("body").getAsJsonArray("photos").get(0).getAsString();
        // Drops a 22-character prefix from the photo string and Base64-decodes the rest as an
        // image.
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(photo.substring(22))));
        // Scaling 400x120 to the full width of 1024 gives a height of 120 × 1024 / 400 = 307.2,
        // which comes to 307.
        assertEquals("1024x307", sent.getWidth() + "x" + sent.getHeight());
    }

    @Test
    public void aCodeThatSuggestsPhotosAsksOnEachPickAndGoesOnOnceTheyAreSaved() throws Exception {
        Drive.fresh();
        // After fresh resets the server, the first code of the first category is set to force
        // photos with a minimum of 99, before signIn.
        JsonObject delivered = StandInServer.company().getAsJsonArray("Categories").get(0).getAsJsonObject().getAsJsonArray("Codes").get(0).getAsJsonObject();
        delivered.addProperty("ForceCapturingManifestPhotos", true);
        delivered.addProperty("MinimumManifestPhotos", 99);
        STBatchScan batch = openShipment(Drive.signIn(), "SHP1001");
        scan(batch, "SHP1001-1");
        scan(batch, "SHP1001-2");
        batch.findViewById(R.id.actionbar_next).performClick();
        STUpdateShipment update = Drive.open(batch, STUpdateShipment.class);
        // Runs twice, answering the final alert with negative the first time and positive the
        // second; each round clicks the first code and accepts two alerts, then meets the photo
        // suggestion as the third.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            ((ExpandableListView) update.findViewById(R.id.update_shipment_listView)).performItemClick(null, 1, 0);
            Drive.answer(BUTTON_POSITIVE);
            Drive.answer(BUTTON_POSITIVE);
            assertEquals(update.getString(R.string.alert_msg_title_suggest_to_take_photos), shadowOf(Drive.answer(BUTTON_POSITIVE)).getTitle().toString());
            STShipmentPhotoManager photos = Drive.open(update, STShipmentPhotoManager.class);
            photos.findViewById(R.id.photo_btn_take).performClick();
            Drive.takePicture(photos, shadowOf(photos).getNextStartedActivity(), "SHP1001");
            photos.onBackPressed();
            Drive.back(update, photos);
            Drive.answer(button);
        }
        // Only after the second round must the update screen's result be
        // POP_TO_ROOT_SHIPMENT_COMPLETE.
        assertEquals(STUpdateShipment.POP_TO_ROOT_SHIPMENT_COMPLETE, shadowOf(update).getResultCode());
    }

    @Test
    public void deliveredScanIsSavedUploadedAndShownAsSent() throws Exception {
        STMain main = Drive.login();
        STBatchScan batch = openShipment(main, "SHP1001");
        scan(batch, "SHP1001-1");
        scan(batch, "SHP1001-2");
        batch.findViewById(R.id.actionbar_next).performClick();
        STUpdateShipment update = Drive.open(batch, STUpdateShipment.class);
        ((ExpandableListView) update.findViewById(R.id.update_shipment_listView)).performItemClick(null, 1, 0);
        // Picking the first code brings two alerts; once both are accepted the update screen must
        // report completion and the batch must finish.
        Drive.answer(BUTTON_POSITIVE);
        Drive.answer(BUTTON_POSITIVE);
        assertEquals(STUpdateShipment.POP_TO_ROOT_SHIPMENT_COMPLETE, shadowOf(update).getResultCode());
        Drive.back(batch, update);
        assertTrue(batch.isFinishing());

        // The scan must be uploaded as DL, and the log tab must list one sent entry in group 1
        // with nothing left unsynced.
        Drive.waitFor(() -> uploaded("AddUpdateShipmentItemBRV15", "statusid", "DL"));
        ExpandableListView log = main.findViewById(R.id.log_listView);
        Drive.waitFor(() -> log.getExpandableListAdapter() != null && log.getExpandableListAdapter().getChildrenCount(1) == 1
                && new ScanDAO(main).getAll("unsynced", "ASC").isEmpty());

        // The sent scan carries its shipment; tapping it checks the shipment again on the scan tab: now delivered.
        assertTrue(((ExpandableListChild) log.getExpandableListAdapter().getChild(1, 0)).getString().startsWith("<b>SHP1001</b>"));
        // Tab 1 shows the log; the child is clicked only after its group is expanded, since its
        // flat position depends on that.
        main.getActionBar().setSelectedNavigationItem(1);
        log.expandGroup(1);
        log.performItemClick(null, log.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // The tap must switch to tab 2 and show the delivered alert for the shipment.
        assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
        assertEquals(main.getString(R.string.alert_msg_message_refnumber_delivered), shadowOf(Drive.answer(BUTTON_POSITIVE)).getMessage());
    }

    @Test
    public void scanTheBackEndRefusesStaysUnsynced() throws Exception {
        STMain main = Drive.login();
        ScanData scanData = new ScanData();
        // The scan carries only its type; after the sleep it must still be the one unsynced row,
        // with no upload recorded by the server.
        scanData.setType("ScanV15");
        new ScanDAO(main).addScan(scanData, main);
        // The fixed sleep gives the sync manager time to try before the checks.
        Thread.sleep(3000);
        Drive.waitFor(() -> new ScanDAO(main).getAll("unsynced", "ASC").size() == 1);
        assertTrue(StandInServer.scans().isEmpty());
    }

    @Test
    public void scanSavedWhileTheBackEndIsDownGoesOnTheNextTry() throws Exception {
        STMain main = Drive.login();
        // With the server down, the DL scan saved now stays unsynced; once the server is back, a
        // later try must upload it.
        StandInServer.stop();
        ScanData scanData = new ScanData();
        scanData.setType("ScanV15");
        scanData.setStatusid("DL");
        new ScanDAO(main).addScan(scanData, main);
        Thread.sleep(3000);
        Drive.waitFor(() -> new ScanDAO(main).getAll("unsynced", "ASC").size() == 1);
        StandInServer.start();
        Drive.waitFor(() -> uploaded("AddUpdateShipmentItemBRV15", "statusid", "DL"));
    }
}
