/*
 * Shared base for the batch scan screens: subclasses set up the views and adapters, and this class
 * runs the scan pipeline. A barcode typed in or polled from the Bluetooth SPP scanner goes through
 * checkDispatchAssignment (validity, bulk consolidation barcode, dispatch assignment) and then
 * checkItem. checkItem matches it against the loaded and unloaded lists on the loading screen or
 * against STBatchShipmentManager's batch elsewhere, or asks the back-end, or adds it offline.
 * Every path that keeps an item saves it through the DAO and refreshes whichever adapter is set.
 * Progress mode disables input, and the poller skips the scanner until progress is turned off.
 */
package com.talleto.shiptrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.barcode_decoders.BarcodeProcessor;
import com.talleto.shiptrack.managers.IBarcodeProcessor;
import com.talleto.shiptrack.managers.STBarcodeManager;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STDispatchManager;
import com.talleto.shiptrack.managers.STManifestPhotosManager;
import com.talleto.shiptrack.managers.SoundManager;
import com.talleto.shiptrack.object_daos.BatchShipmentItemDAO;
import com.talleto.shiptrack.object_daos.DispatchJobDAO;
import com.talleto.shiptrack.object_daos.DispatchJobGroupDAO;
import com.talleto.shiptrack.object_daos.DispatchJobItemDAO;
import com.talleto.shiptrack.object_daos.LastUsedScreenDAO;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.Photo;
import com.talleto.shiptrack.object_models.STScanCode;
import com.talleto.shiptrack.object_models.ScanData;
import com.talleto.shiptrack.object_models.ServerResponse;
import com.talleto.shiptrack.object_models.enums.ScanType;
import com.talleto.shiptrack.services.web.DispatchClient;
import com.talleto.shiptrack.services.web.ShiptrackClient;
import com.talleto.shiptrack.services.web.WebClient;
import com.talleto.shiptrack.services.web.listeners.WebServiceCallback;
import com.talleto.shiptrack.utilities.DateWithOffset;
import com.talleto.shiptrack.utilities.btDevice.SPPScanner;
import com.talleto.shiptrack.views.CustomActionBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the batch scan, dispatch loading and update shipment screens: the item lists, barcode
 * checks against the back-end, the item menu, photos and the progress state.
 */
public abstract class STBatchShipmentHelper extends Activity implements IBarcodeProcessor {

    /** Set by the update screen when a scan code is applied to items only. */
    public static STScanCode itemSelectedScanCode;
    /** A consolidation barcode scanned in bulk mode, given to every item scanned after it. */
    protected static String currentAdditionalBarcode;

    protected ExpandableListView listView;
    protected ArrayList<BatchShipmentItem> loadedItems = new ArrayList<>();
    protected ArrayList<BatchShipmentItem> unloadedItems = new ArrayList<>();
    protected BatchShipmentItem selectedItem = new BatchShipmentItem();
    protected CustomActionBar customActionBar;
    protected BatchShipmentItemDAO batchShipmentItemDAO;
    protected LastUsedScreenDAO lastUsedScreenDAO;
    protected DispatchJobDAO dispatchJobDAO;
    protected DispatchJobItemDAO dispatchJobItemDAO;
    protected DispatchJobGroupDAO dispatchJobGroupDAO;
    protected BaseExpandableListAdapter batchScanAdapter;
    protected STDispatchLoading.DispatchLoadingAdapter dispatchLoadingAdapter;
    protected EditText txtBarcode;
    protected ProgressBar progressBar;
    protected ImageButton btnScan;
    protected SharedPreferences pref;
    /**
     * Written by setProgress on the UI thread and read by the polling thread to skip the scanner
     * while a check runs.
     */
    protected boolean touchDisabled;
    /**
     * The poll loop keeps going only while this is true; it is volatile so the polling thread sees
     * a change made elsewhere.
     */
    protected volatile boolean scanThreadRunning;
    protected boolean yellowButtonReleased = true;
    protected boolean sonimKDCScannerStarted;
    /**
     * Emptied together with the list's checked choices in clearSelection.
     */
    protected HashMap<String, Boolean> selectionHash = new HashMap<>();
    protected int totalItems;
    /**
     * Carrier reference used for shipment photos when the batch has no items.
     */
    protected String currentCarrierRefNumber = "";
    protected boolean carrierRefRequired;
    /**
     * When true, a barcode not found locally is added as an offline item without asking the
     * back-end.
     */
    protected boolean networkOffline;
    /**
     * Kept so that ListenForBarcode starts no second poller while one is alive.
     */
    private Thread scanThread;

    /**
     * Called at the end of this onCreate, so it runs before any subclass code that follows
     * super.onCreate: only pref and the two DAOs exist then, not the views.
     */
    protected abstract void saveScreenID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = ShiptrackApp.getSharedPrefs(this);
        batchShipmentItemDAO = new BatchShipmentItemDAO();
        lastUsedScreenDAO = new LastUsedScreenDAO();
        saveScreenID();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists go into the saved state, so BatchShipmentItem has to be Parcelable.
        outState.putParcelableArrayList("loadedItems", loadedItems);
        outState.putParcelableArrayList("unloadedItems", unloadedItems);
    }

    @Override
    public void onBackPressed() {
        // The bulk barcode is static and would otherwise carry over to the next screen that opens;
        // leaving by back clears it.
        currentAdditionalBarcode = null;
        super.onBackPressed();
    }

    public void turnProgressBarOn() {
        setProgress(true);
    }

    public void turnProgressBarOff() {
        setProgress(false);
    }

    /**
     * Posting to the UI thread lets network callbacks call this. Each view is null-checked because
     * a subclass may not have it.
     */
    private void setProgress(final boolean on) {
        runOnUiThread(() -> {
            if (progressBar != null) progressBar.setVisibility(on ? View.VISIBLE : View.GONE);
            if (txtBarcode != null) txtBarcode.setEnabled(!on);
            if (btnScan != null) btnScan.setEnabled(!on);
            touchDisabled = on;
        });
    }

    /** Polls the Bluetooth SPP scanner every 500 ms while the screen runs; one thread at most. */
    protected void ListenForBarcode() {
        // Returns early when the Bluetooth scanner is not in use or a poller is still alive.
        if (!STDevicesManager.getInstance().getUseBTScanner() || (scanThread != null && scanThread.isAlive())) return;
        final SPPScanner spp = SPPScanner.getInstance();
        while (!spp.getScanData().isEmpty());
        scanThread = new Thread(() -> {
            while (scanThreadRunning && !isFinishing()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt ends the poller for good.
                    return;
                }
                // While touchDisabled is set the scanner is not read at all, and an empty string
                // stands for no data.
                final String data = touchDisabled ? "" : spp.getScanData();
                if (!data.isEmpty()) runOnUiThread(() -> {
                    // Barcode processing and the check run on the UI thread because they touch
                    // views and open dialogs.
                    String barcode = new BarcodeProcessor(pref).processBarcode(data, true);
                    txtBarcode.setText(barcode);
                    clearSelection();
                    checkDispatchAssignment(barcode, ScanType.SCANNER);
                });
            }
        });
        scanThread.start();
    }

    /**
     * Checks a scanned barcode: validity, bulk consolidation barcode, the dispatch assignment and
     * then the item against the lists or the back-end.
     */
    public void checkDispatchAssignment(String input, final ScanType scanType) {
        // A null input becomes empty and is rejected below; otherwise the input is trimmed and
        // upper-cased, so " ab12 " is checked as "AB12".
        final String barcode = input == null ? "" : input.trim().toUpperCase();
        txtBarcode.setText("");
        if (barcode.isEmpty() || !STBarcodeManager.getInstance().isValidBarcode(barcode)) {
            SoundManager.getSingleInstance().playNegativeFeedbackTone();
            new AlertDialog.Builder(this).setTitle(R.string.alert_msg_title_invalidbc).setMessage(R.string.alert_msg_message_invalidbc)
                    .setPositiveButton(R.string.alert_msg_option_ok, null).show();
            return;
        }
        // A bulk consolidation barcode never becomes an item: it is kept for the items scanned
        // after it, and progress is never turned on.
        if (STBarcodeManager.getInstance().isBulkAdditionalBarcode(barcode)) {
            currentAdditionalBarcode = barcode;
            SoundManager.getSingleInstance().playPositiveFeedbackTone();
            return;
        }
        turnProgressBarOn();
        if (!STDispatchManager.getInstance().dispatchEnabled()) {
            checkItem(barcode, scanType);
            return;
        }
        // If the assignment query fails, the item is still checked, so a network problem doesn't
        // block scanning.
        DispatchClient.getBetaInstance().isJobAssignedToMe(barcode, new WebServiceCallback("JobIsAssignedToMe") {
            @Override
            public void onFailure(Request request) {
                runOnUiThread(() -> checkItem(barcode, scanType));
            }

            @Override
            public void onSuccess(Response response) throws IOException {
                // Only a body of exactly "2" counts as assigned; any other body goes straight to
                // checkItem.
                final boolean assigned = response.body().string().equals("2");
                runOnUiThread(() -> {
                    if (!assigned) {
                        checkItem(barcode, scanType);
                        return;
                    }
                    SoundManager.getSingleInstance().playItemAssignedFeedbackTone();
                    // OK goes on with the check despite the assignment; Cancel only ends progress
                    // mode and adds nothing.
                    new AlertDialog.Builder(STBatchShipmentHelper.this).setTitle(R.string.alert_msg_title_itemassigned)
                            .setMessage(getString(R.string.alert_msg_message_itemassigned, barcode))
                            .setPositiveButton(R.string.alert_msg_option_ok, (d, w) -> checkItem(barcode, scanType))
                            .setNegativeButton(R.string.alert_msg_option_cancel, (d, w) -> turnProgressBarOff()).show();
                });
            }
        });
    }

    /**
     * Every path ends progress mode, either at the end of this method or in the back-end
     * callbacks.
     */
    private void checkItem(final String barcode, final ScanType scanType) {
        ArrayList<BatchShipmentItem> items = STBatchShipmentManager.getInstance().getBatchShipmentItems();
        BatchShipmentItem item = find(unloadedItems, barcode);
        if (this instanceof STDispatchLoading) {
            // Loading moves the item to the loaded list; an unknown barcode is loaded as a new item.
            if (item == null && find(loadedItems, barcode) == null) {
                // An unknown barcode is built from the barcode alone and takes the current bulk
                // barcode.
                item = new BatchShipmentItem(barcode, barcode, -1, true, 0, null, false, null, null, scanType);
                item.setAdditionalBarcode(currentAdditionalBarcode);
            }
            // A barcode already in loadedItems leaves item null, so nothing changes, yet it still
            // gets the positive tone below.
            if (item != null) {
                unloadedItems.remove(item);
                // Inserting at index 0 puts the latest load at the top of the list.
                loadedItems.add(0, item);
                if (!item.getItemScanned()) item.setScanType(scanType);
                item.setItemScanned(true);
                saveItem(item);
            }
        } else if ((item = find(items, barcode)) != null) {
            // As in BatchShipmentItem.mergeWith, an item that becomes scanned takes the scan's type.
            if (!item.getItemScanned()) item.setScanType(scanType);
            item.setItemScanned(true);
            // This clears the missing status of every scanned item in the batch, not only the one
            // just scanned.
            markScannedItemsAsFound(items);
            saveItem(item);
        } else if (!networkOffline) {
            ShiptrackClient.getBetaInstance().checkBarcodeStatus(barcode, new WebServiceCallback("GetItemStatus") {
                @Override
                public void onFailure(Request request) {
                    runOnUiThread(() -> addOfflineItem(barcode, scanType));
                }

                @Override
                public void onSuccess(Response response) throws IOException {
                    final ServerResponse serverResponse = new Gson().fromJson(response.body().string(), ServerResponse.class);
                    runOnUiThread(() -> {
                        turnProgressBarOff();
                        // The server's status goes to STBarcodeManager together with this activity
                        // as the IBarcodeProcessor and the current bulk barcode.
                        STBarcodeManager.getInstance().processBarcodeStatusResponse(serverResponse, STBatchScan.class,
                                STBatchShipmentHelper.this, currentAdditionalBarcode, scanType);
                    });
                }
            });
            // Returns here because the callbacks above end progress themselves.
            return;
        } else {
            addOfflineItem(barcode, scanType);
            return;
        }
        // Reached only by the two branches that matched or loaded the barcode locally.
        SoundManager.getSingleInstance().playPositiveFeedbackTone();
        turnProgressBarOff();
    }

    private void addOfflineItem(String barcode, ScanType scanType) {
        // The offline item is built from the barcode alone, takes the current bulk barcode, and is
        // saved right away.
        saveItem(STBatchShipmentManager.getInstance().addItem(barcode, barcode, -1, true, this, null, null, currentAdditionalBarcode, scanType));
        SoundManager.getSingleInstance().playPositiveFeedbackTone();
        turnProgressBarOff();
    }

    /**
     * Matching uses BatchShipmentItem.equals called with the barcode string, so the rule is that
     * method's; the first match wins, and null means no match.
     */
    private static BatchShipmentItem find(ArrayList<BatchShipmentItem> items, String barcode) {
        for (BatchShipmentItem item : items) {
            if (item.equals(barcode)) return item;
        }
        return null;
    }

    @Override
    public void barcodeProcessed(Class<?> processorClass) {
        // Saves the whole batch, not just one item, since a status response may have changed
        // several items.
        batchShipmentItemDAO.saveBatchShipmentItems(STBatchShipmentManager.getInstance().getBatchShipmentItems());
        updateExistingShipmentListView();
    }

    @Override
    public Context getProcessorContext() {
        return this;
    }

    /** A scanned item is found: a "missing" status (1) no longer applies. */
    public ArrayList<BatchShipmentItem> markScannedItemsAsFound(ArrayList<BatchShipmentItem> items) {
        for (BatchShipmentItem item : items) {
            if (item.getItemScanned() && item.getItemStatus() == 1) item.setItemStatus(0);
        }
        return items;
    }

    public void clearSelection() {
        if (listView != null) listView.clearChoices();
        selectionHash.clear();
    }

    /**
     * Only requests tagged with CANCELABLE_REQUEST_TAG are cancelled, on both web clients.
     */
    public void cancelCalls() {
        ShiptrackClient.getBetaInstance().cancel(WebClient.CANCELABLE_REQUEST_TAG);
        DispatchClient.getBetaInstance().cancel(WebClient.CANCELABLE_REQUEST_TAG);
    }

    public void saveItem(BatchShipmentItem item) {
        batchShipmentItemDAO.save(item);
        updateExistingShipmentListView();
    }

    public void removeItems() {
        // The item leaves the batch, the DAO and the ASR items, which are keyed by item number.
        // selectedItem then becomes a blank item, so a later menu action cannot touch the removed
        // one.
        STBatchShipmentManager.getInstance().getBatchShipmentItems().remove(selectedItem);
        batchShipmentItemDAO.delete(selectedItem);
        STBatchShipmentManager.getInstance().getASRItems().remove(selectedItem.getItemNo());
        selectedItem = new BatchShipmentItem();
        updateExistingShipmentListView();
    }

    public void updateExistingShipmentListView() {
        if (batchScanAdapter != null) batchScanAdapter.notifyDataSetChanged();
        // The dispatch adapter refreshes its count before being notified, so its totals match the
        // lists.
        if (dispatchLoadingAdapter != null) {
            dispatchLoadingAdapter.refreshCount();
            dispatchLoadingAdapter.notifyDataSetChanged();
        }
    }

    /** The loaded and then the unloaded items become the batch that the update screen works on. */
    public void goToShipmentUpdate() {
        // A new list is built, loaded items first then unloaded ones, so the manager's batch takes
        // that order.
        ArrayList<BatchShipmentItem> items = new ArrayList<>(loadedItems);
        items.addAll(unloadedItems);
        STBatchShipmentManager.getInstance().setBatchShipmentItems(items);
        startActivityForResult(new Intent(this, STUpdateShipment.class), 0);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // In multiple-choice mode the menu offers only "apply scan code" for the checked rows;
        // otherwise it acts on selectedItem.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            menu.add(0, 700, 0, R.string.title_activity_apply_scan_code);
            return;
        }
        menu.setHeaderTitle(selectedItem.getItemNo());
        menu.add(0, 300, 0, R.string.menu_mark_damaged);
        menu.add(0, 1, 0, R.string.menu_mark_missing);
        menu.add(0, 2, 0, R.string.menu_remove_item);
        menu.add(0, 100, 0, R.string.alert_msg_title_shipmentmanifest);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Ids 300 (damaged) and 100 (manifest) both fall to the else branch, which empties the
        // manifest photos and opens the photo screen with the menu id as the request code; for
        // example, damaged opens it with request code 300.
        if (id == 1) {
            selectedItem.setItemStatus(1);
            saveItem(selectedItem);
        } else if (id == 2) {
            removeItems();
        } else if (id == 700) {
            applyScanCodeToSelection();
        } else {
            STManifestPhotosManager.getInstance().setManifestPhotos(new ArrayList<>());
            startActivityForResult(new Intent(this, STShipmentPhotoManager.class), id);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        return true;
    }

    /** Opens the update screen for the checked rows, given as indexes into the manager's list. */
    private void applyScanCodeToSelection() {
        ArrayList<BatchShipmentItem> items = STBatchShipmentManager.getInstance().getBatchShipmentItems();
        if (this instanceof STDispatchLoading) {
            // On the loading screen the batch is rebuilt as loaded then unloaded items, so the
            // indexes follow the list's group order.
            items = new ArrayList<>(loadedItems);
            items.addAll(unloadedItems);
            STBatchShipmentManager.getInstance().setBatchShipmentItems(items);
        }
        boolean[] checkedIndexes = new boolean[items.size()];
        boolean allScanned = true;
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            // Flat checked positions are turned into group and child positions, and group headers
            // are skipped.
            long position = listView.getExpandableListPosition(checked.keyAt(i));
            if (!checked.valueAt(i) || ExpandableListView.getPackedPositionType(position) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) continue;
            int index = ExpandableListView.getPackedPositionChild(position);
            // The index adds up the child counts of the earlier groups. For example, with groups
            // of 3 and 2 children, child 1 of group 1 gives 1 + 3 = 4. This needs items to hold
            // the adapter's children in group order.
            for (int group = 0; group < ExpandableListView.getPackedPositionGroup(position); group++) {
                index += listView.getExpandableListAdapter().getChildrenCount(group);
            }
            checkedIndexes[index] = true;
            // allScanned stays true only if every checked child is scanned, and it stays true when
            // nothing is checked.
            allScanned &= items.get(index).getItemScanned();
        }
        Intent intent = new Intent(this, STUpdateShipment.class);
        intent.putExtra("itemsScanCodeOnly", true);
        intent.putExtra("allScanned", allScanned);
        intent.putExtra("checkedIndexes", checkedIndexes);
        startActivityForResult(intent, 700);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void savePhotosAsync(ArrayList<Photo> photos) {
        ArrayList<BatchShipmentItem> items = STBatchShipmentManager.getInstance().getBatchShipmentItems();
        // Shipment photos use the first batch item's carrier reference, or currentCarrierRefNumber
        // when the batch is empty.
        savePhotos("Shipment PhotoV2", photos, "", items.isEmpty() ? currentCarrierRefNumber : items.get(0).getCarrierRef());
    }

    public void saveItemPhotosAsync(ArrayList<Photo> photos, String itemNo, String carrierRef) {
        savePhotos("Item PhotoV2", photos, itemNo, carrierRef);
    }

    /** Encodes the photos off the UI thread and stores them as one scan of the given type. */
    private void savePhotos(final String type, final ArrayList<Photo> photos, final String itemNo, final String carrierRef) {
        // Works on a copy of the list, so the caller's list can change while the thread runs.
        final ArrayList<Photo> toSave = new ArrayList<>(photos);
        new Thread(() -> {
            ScanData scanData = new ScanData();
            scanData.setType(type);
            scanData.setCarrier(carrierRef);
            scanData.setItem(itemNo);
            for (Photo photo : toSave) {
                scanData.getPhotos().add(photo.encode(this, 1024, 768, 50));
            }
            scanData.setRecordedOn(new DateWithOffset().dateWithOffset());
            new ScanDAO(this).addScan(scanData, this);
            // Only the copy is cleared; the Photo objects it holds are recycled after saving,
            // including those still in the caller's list.
            disposeOfPhotos(toSave);
        }).start();
    }

    public void disposeOfPhotosAsync(final ArrayList<Photo> photos) {
        new Thread(() -> disposeOfPhotos(photos)).start();
    }

    /**
     * Runs on the caller's thread; disposeOfPhotosAsync runs it on a new thread.
     */
    public void disposeOfPhotos(ArrayList<Photo> photos) {
        for (Photo photo : photos) {
            photo.recycle();
        }
        photos.clear();
    }
}
