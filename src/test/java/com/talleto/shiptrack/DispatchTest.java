package com.talleto.shiptrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STDispatchManager;
import com.talleto.shiptrack.managers.STSecurityManager;
import com.talleto.shiptrack.object_daos.DispatchJobDAO;
import com.talleto.shiptrack.object_daos.DispatchJobItemDAO;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.DispatchJob;
import com.talleto.shiptrack.object_models.DispatchJobItem;
import com.talleto.shiptrack.object_models.Scan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DispatchTest {

    /**
     * Application context shared by the DAOs, system services and broadcast registration below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /** Fresh back-end data; the managers of an earlier test (singletons with their own threads) go. */
    @Before
    public void setUp() throws Exception {
        StandInServer.reset();
        // Each named class must declare a static field called instance; a missing class or field
        // throws here and fails setup.
        for (String name : new String[]{"STSQLManager", "STDispatchManager", "STSyncManager", "GPSManager", "STSecurityManager"}) {
            Class<?> type = Class.forName("com.talleto.shiptrack.managers." + name);
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            for (Field field : type.getDeclaredFields()) {
                // Only fields declared exactly as HandlerThread are matched, and only when a live
                // instance exists; quitting them stops their loopers so queued work from an
                // earlier test cannot run into this one.
                if (field.getType() == HandlerThread.class && instance.get(null) != null) {
                    field.setAccessible(true);
                    ((HandlerThread) field.get(instance.get(null))).quit();
                }
            }
            // Clearing the static field drops the old singleton along with any state it cached.
            instance.set(null, null);
        }
    }

    /**
     * Polls the callable until it yields a value that is neither null nor Boolean.FALSE, then
     * returns that last value; for example, listedJobs(main).size() == 2 ? listedJobs(main) : null
     * keeps waiting while it yields null. Any exception from the callable is rethrown as an
     * AssertionError, which fails the wait.
     */
    static <T> T waitFor(Callable<T> value) throws Exception {
        // A one-slot array lets the lambda pass the value out, since captured locals must be
        // effectively final.
        Object[] found = new Object[1];
        Drive.waitFor(() -> {
            try {
                found[0] = value.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return found[0] != null && !Boolean.FALSE.equals(found[0]);
        });
        // Unchecked cast; the caller's type argument decides what comes back.
        return (T) found[0];
    }

    /** driver1 as a login leaves it, for the rules that need no screen. */
    private void signedIn() {
        // Gives the security manager the app's preferences before storing driver1's credentials
        // there.
        STSecurityManager.getInstance().setSharedPreferences(ShiptrackApp.getSharedPreferences());
        STSecurityManager.getInstance().saveUser("driver1", "Pass-1");
        // commit() writes synchronously, so the dispatch and add-items flags are visible to the
        // managers at once.
        ShiptrackApp.getSharedPreferencesEditor().putBoolean("DispatchEnabled", true).putBoolean("EnableAddItemsToJob", true).commit();
    }

    /** One GetAssignedJobList, waited for through its "Dispatch Synced" broadcast. */
    private void poll() throws Exception {
        // The receiver is registered before the update starts, so the broadcast cannot fire before
        // anyone is listening.
        boolean[] synced = {false};
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] = true;
            }
        }, new android.content.IntentFilter("Dispatch Synced"));
        STDispatchManager.getInstance().updateDispatchJobs();
        Drive.waitFor(() -> synced[0]);
    }

    /**
     * Carrier refs of every child in adapter order, across all groups; used both to wait for the
     * list to fill and to locate a job's row.
     */
    private static ArrayList<String> listedJobs(STMain main) {
        ExpandableListView list = main.findViewById(R.id.dispatch_listView);
        ArrayList<String> refs = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                refs.add(((DispatchJob) list.getExpandableListAdapter().getChild(g, c)).getCarrierRef());
            }
        }
        return refs;
    }

    /** Shows the dispatch tab and taps the job's row. */
    private static void tapJob(STMain main, String carrierRef) throws Exception {
        // Navigation item 0 is the dispatch tab, as the notification test asserts.
        main.getActionBar().setSelectedNavigationItem(0);
        // Adding 1 turns the job's child index into its flat position after group 0's header,
        // which is valid once group 0 is expanded; for example, JOB1002 as child 1 becomes flat
        // position 2.
        int index = waitFor(() -> listedJobs(main).indexOf(carrierRef) + 1);
        ExpandableListView list = main.findViewById(R.id.dispatch_listView);
        list.expandGroup(0);
        list.performItemClick(null, index, 0);
    }

    private Notification jobNotification() throws Exception {
        // Waits until the shadow notification manager holds a notification under id 999.
        return waitFor(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999));
    }

    /** Picks the first code of the first category (Delivered) and confirms it. */
    private static void deliver(STUpdateShipment update) {
        ((ExpandableListView) update.findViewById(R.id.update_shipment_listView)).performItemClick(null, 1, 0);
        // Two confirmation dialogs follow the pick, and both are confirmed.
        Drive.answer(AlertDialog.BUTTON_POSITIVE);
        Drive.answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void newJobsAreNotifiedAndListedAndTheNotificationOpensTheDispatchTab() throws Exception {
        // Logs in, then advances the main looper's clock ten seconds so delayed main-thread work
        // runs before the notification is checked.
        STMain main = Drive.login();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Notification notification = jobNotification();
        assertEquals("2 new job(s) assigned.", notification.extras.getString(Notification.EXTRA_TEXT));
        // Waits until both assigned jobs are listed, in that order.
        assertEquals("[JOB1001, JOB1002]", waitFor(() -> listedJobs(main).size() == 2 ? listedJobs(main) : null).toString());
        tapJob(main, "JOB1001");

        // Replays the notification's saved intent through the splash screen and takes the activity
        // it starts next.
        Intent next = waitFor(() -> shadowOf(Robolectric.buildActivity(STSplash.class, shadowOf(notification.contentIntent).getSavedIntent())
                .setup().get()).getNextStartedActivity());
        // The main screen opened this way must show the dispatch tab with its navigate and load
        // buttons.
        STMain opened = Robolectric.buildActivity(STMain.class, next).setup().get();
        assertEquals(0, opened.getActionBar().getSelectedNavigationIndex());
        assertEquals(app.getString(R.string.dispatch_navigate), ((Button) opened.findViewById(R.id.actionbar_back)).getText().toString());
        assertEquals(app.getString(R.string.dispatch_load), ((Button) opened.findViewById(R.id.actionbar_next)).getText().toString());
    }

    @Test
    public void aLoadedDeliveryIsMarkedLoadedOnceItsScanIsUploaded() throws Exception {
        STMain main = Drive.login();
        poll();
        tapJob(main, "JOB1001");
        main.findViewById(R.id.actionbar_next).performClick();
        STDispatchLoading loading = Drive.open(main, STDispatchLoading.class);
        // Scanning the second item moves it to the loaded list, leaving JOB1001-1 unloaded.
        Drive.type(loading, R.id.dispatch_loading_txt_barcode, "JOB1001-2");
        Drive.waitFor(() -> loading.loadedItems.size() == 1);
        assertEquals("JOB1001-1", loading.unloadedItems.get(0).getItemNo());
        loading.findViewById(R.id.actionbar_next).performClick();
        Drive.answer(AlertDialog.BUTTON_POSITIVE);
        deliver(Drive.open(loading, STUpdateShipment.class));
        // The loaded flag is waited for because it is set only after the delivery scan has been
        // uploaded.
        Drive.waitFor(() -> new DispatchJobDAO(app).getDispatchJobByCarrierRef("JOB1001").isLoaded());
    }

    @Test
    public void aLongPressWithoutStoredScanCodesLeavesTheLoadingAndBatchListsAsTheyAre() throws Exception {
        STMain main = Drive.login();
        poll();
        // Removing the stored scan categories leaves no scan codes to offer on a long press.
        ShiptrackApp.getSharedPreferencesEditor().remove("scanCategories").commit();
        tapJob(main, "JOB1001");
        main.findViewById(R.id.actionbar_next).performClick();
        STDispatchLoading loading = Drive.open(main, STDispatchLoading.class);
        ExpandableListView loadingList = loading.findViewById(R.id.dispatch_loading_listView);
        loadingList.expandGroup(1);
        // Long-presses group 1's first child at its flat position; choice mode must stay NONE, so
        // no multi-select starts.
        loadingList.getOnItemLongClickListener().onItemLongClick(loadingList, null, loadingList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        assertEquals(ExpandableListView.CHOICE_MODE_NONE, loadingList.getChoiceMode());

        STBatchScan batch = ScanJobsTest.openShipment(main, "SHP1001");
        ExpandableListView batchList = batch.findViewById(R.id.existing_shipment_listView);
        // The same long press on the batch list, at flat position 1, also leaves choice mode NONE.
        batchList.getOnItemLongClickListener().onItemLongClick(batchList, null, 1, 0);
        assertEquals(ExpandableListView.CHOICE_MODE_NONE, batchList.getChoiceMode());
    }

    @Test
    public void itemsScannedForTheSelectedPickUpAreAddedToItsJob() throws Exception {
        STMain main = Drive.login();
        poll();
        tapJob(main, "JOB1002");
        main.findViewById(R.id.actionbar_next).performClick();
        STBatchScan batch = Drive.open(main, STBatchScan.class);
        // Typing NEW-7 on pick-up JOB1002's batch screen adds an item; the field is re-enabled and
        // the batch holds two items once the lookup finishes.
        Drive.type(batch, R.id.existing_shipment_txt_barcode, "NEW-7");
        Drive.waitFor(() -> batch.findViewById(R.id.existing_shipment_txt_barcode).isEnabled()
                && com.talleto.shiptrack.managers.STBatchShipmentManager.getInstance().getBatchShipmentItems().size() == 2);
        batch.findViewById(R.id.actionbar_next).performClick();
        Drive.answer(AlertDialog.BUTTON_POSITIVE);
        deliver(Drive.open(batch, STUpdateShipment.class));
        // Waits until the AddItemsToJob scan reaches the server; the following poll reloads the
        // job's items so NEW-7 is in the local DAO.
        waitFor(() -> StandInServer.scans().stream().anyMatch(s -> s.get("path").getAsString().equals("AddItemsToJob")));
        poll();
        ArrayList<String> items = new ArrayList<>();
        for (DispatchJobItem item : new DispatchJobItemDAO(app).getDispatchJobItemsByCarrierRef("JOB1002")) {
            items.add(item.getBarcode());
        }
        assertTrue(items.toString(), items.contains("NEW-7"));
    }

    @Test
    public void theAddItemsScanTakesTheQualifyingItemsOfThePickUpFoundThroughTheirCarrierRef() throws Exception {
        signedIn();
        poll();
        ArrayList<BatchShipmentItem> items = new ArrayList<>();
        // Three items on JOB1002 with statuses 0, -1 and 2; only the first two are expected in the
        // scan.
        for (int status : new int[]{0, -1, 2}) {
            items.add(new BatchShipmentItem("B" + status, "JOB1002", status, true, 0, null, false, null, null, null));
        }
        // With a null job, the pick-up is found through the items' carrier ref and its JobId, 102,
        // is sent.
        STDispatchManager.getInstance().addBatchShipmentItemsToDispatchJob(app, items, null);
        Scan scan = new ScanDAO(app).getUnsyncedScan();
        assertEquals("AddItemsToJob", scan.getType());
        JSONObject data = new JSONObject(new ScanDAO(app).getDataForScanWithID(scan.getId()));
        assertEquals(102, data.getInt("JobId"));
        JSONArray added = data.getJSONArray("ItemsToAdd");
        assertEquals(2, added.length());
        // The two qualifying items are sent in input order, numbered 2 and 3.
        assertEquals("B0 2, B-1 3", added.getJSONObject(0).getString("Barcode") + " " + added.getJSONObject(0).getInt("ItemNo")
                + ", " + added.getJSONObject(1).getString("Barcode") + " " + added.getJSONObject(1).getInt("ItemNo"));

        // With no items, the pick-up itself is added.
        new ScanDAO(app).markScanAsSynced(scan, () -> { });
        // Marking the first scan synced makes the next getUnsyncedScan return this new one; an
        // empty item list sends the pick-up's own carrier ref as the only barcode.
        STDispatchManager.getInstance().addBatchShipmentItemsToDispatchJob(app, new ArrayList<>(), new DispatchJobDAO(app).getDispatchJobByCarrierRef("JOB1002"));
        added = new JSONObject(new ScanDAO(app).getDataForScanWithID(new ScanDAO(app).getUnsyncedScan().getId())).getJSONArray("ItemsToAdd");
        assertEquals(1, added.length());
        assertEquals("JOB1002", added.getJSONObject(0).getString("Barcode"));

        // With EnableAddItemsToJob off, no scan is queued and the unsynced count stays at 1.
        ShiptrackApp.getSharedPreferencesEditor().putBoolean("EnableAddItemsToJob", false).commit();
        STDispatchManager.getInstance().addBatchShipmentItemsToDispatchJob(app, items, null);
        assertEquals(1, new ScanDAO(app).getNumberOfUnsyncedScans());
    }

    @Test
    public void aPollAddsChangesAndRemovesJobsKeepingTheLoadedFlagAndTheHistory() throws Exception {
        signedIn();
        // The first poll stores JOB1001 with this edit time.
        StandInServer.changeJob(101, "LastEditedDateTime", "2025-01-06T09:00:00");
        poll();
        DispatchJobDAO dao = new DispatchJobDAO(app);
        DispatchJob loaded = dao.getDispatchJobByCarrierRef("JOB1001");
        // Marks the job loaded locally, to check that a later server change does not clear the
        // flag.
        loaded.setLoaded(true);
        dao.save(loaded);
        StandInServer.changeJob(101, "Description", "Three cases");
        // A later edit time makes the next poll treat job 101 as changed.
        StandInServer.changeJob(101, "LastEditedDateTime", "2025-01-06T10:00:00");
        // Assigning job 103 to driver1 and giving job 102 an empty driver produce one new and one
        // unassigned job on the next poll.
        StandInServer.assignJob(103, "driver1");
        StandInServer.assignJob(102, "");
        poll();

        ArrayList<String> refs = new ArrayList<>();
        for (DispatchJob job : dao.getAll()) {
            refs.add(job.getCarrierRef());
        }
        // JOB1002 is removed, JOB2001 is added, and JOB1001 stays.
        assertEquals("[JOB1001, JOB2001]", refs.toString());
        DispatchJob changed = dao.getDispatchJobByCarrierRef("JOB1001");
        // The new description replaces the old one, while the loaded flag survives the update.
        assertEquals("Three cases", changed.getJobDescription());
        assertTrue(changed.isLoaded());
        // The history row keeps the description from before the change.
        assertEquals("Two cases", dao.getLastHistoryForCarrierRef("JOB1001").getJobDescription());
        Notification notification = jobNotification();
        assertEquals("Your job list was updated", notification.extras.getString(Notification.EXTRA_TEXT));
        // The expanded text lists one count per kind of change, joined by CRLF.
        assertEquals("1 new job(s) assigned.\r\n1 job(s) updated.\r\n1 job(s) unassigned.",
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void navigateUsesWazeWhenChosenElseTheDefaultMapsApp() throws Exception {
        STMain main = Drive.login();
        poll();
        tapJob(main, "JOB1001");
        main.findViewById(R.id.actionbar_back).performClick();
        // With no navigation setting, navigate starts a geo: intent from the activity whose q is
        // the URL-encoded full address.
        assertEquals("geo:0,0?q=12%20KING%20ST%20W%2C%20TORONTO%2C%20ON%2C%20M5H%201A1%2C%20CA",
                shadowOf(main).getNextStartedActivity().getDataString());

        // Installs a com.waze package in the shadow package manager so the Waze choice can be
        // honoured.
        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        waze.versionName = "4.90";
        shadowOf(app.getPackageManager()).installPackage(waze);
        ShiptrackApp.getSharedPreferencesEditor().putString(ShiptrackApp.SHARED_PREF_KEY_CURRENT_NAVIGATION_SETTING,
                ShiptrackApp.SHARED_PREF_WAZE_NAVIGATION).commit();
        main.findViewById(R.id.actionbar_back).performClick();
        // The Waze intent is started through the application context, so it is read from the
        // application's shadow rather than the activity's.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("waze://?q=12%20KING%20ST%20W"));
        // The chosen address is also saved as JSON under the current map-navigation preference.
        assertEquals("{\"address\":\"12 KING ST W, TORONTO, ON, M5H 1A1, CA\"}", ShiptrackApp.getSharedPreferences()
                .getString(ShiptrackApp.SHARED_PREF_KEY_CURRENT_MAP_NAVIGATION, null));
    }

    @Test
    public void theDriversLocationReachesTheBackEnd() throws Exception {
        // Permissions and an enabled GPS provider are set before login so the location manager is
        // already usable when updates start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Drive.login();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(43.6487);
        location.setLongitude(-79.3817);
        location.setAccuracy(10);
        // Stamping the fix with the current elapsed time gives it an age of zero.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Ten seconds of main-looper time let the location be handled and sent before the server
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Waits until the server holds a location for driver1; the longitude is compared exactly.
        JsonObject sent = waitFor(() -> StandInServer.lastLocation("driver1"));
        assertEquals(-79.3817, sent.get("Lon").getAsDouble(), 0);
    }
}
