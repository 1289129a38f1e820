/*
 * Shows the items of the current batch shipment as one always-expanded list group and takes
 * barcodes from typed entry, the camera scan screen or a KDC hardware scanner. Each barcode is
 * passed to checkDispatchAssignment after clearSelection. The item list lives in the
 * STBatchShipmentManager singleton, and the adapter reads it afresh on every call, so any change
 * must be followed by notifyDataSetChanged to be seen. A long press turns on multi-select only if
 * a stored scan code applies to items, and the action bar buttons follow that mode.
 * onActivityResult handles the returns from the scan-code, manifest photo, camera, damaged-item
 * and update screens. onCreate must build the list view and action bar before
 * updateCustomActionBar, because that method reads both.
 */
package com.talleto.shiptrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.barcode_decoders.BarcodeProcessor;
import com.talleto.shiptrack.managers.STBarcodeManager;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STManifestPhotosManager;
import com.talleto.shiptrack.managers.STSonimKDCManager;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.STScanCategory;
import com.talleto.shiptrack.object_models.STScanCode;
import com.talleto.shiptrack.object_models.enums.ScanType;
import com.talleto.shiptrack.utilities.btDevice.SPPScanner;
import com.talleto.shiptrack.views.CheckableScanLayout;
import com.talleto.shiptrack.views.CustomActionBar;
import com.talleto.shiptrack.views.ExpandableListGroup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pelvatia.kdc.sdk.KDCBarcodeDataReceivedListener;
import pelvatia.kdc.sdk.KDCConnectionListenerEx;
import pelvatia.kdc.sdk.KDCData;

/**
 * Form for user to view and update selected shipment
 */

public class STBatchScan extends STBatchShipmentHelper
        implements
        KDCBarcodeDataReceivedListener,
        KDCConnectionListenerEx {


    /**
     * Result states for barcode processing, exposed as a public nested type; no method in this
     * class switches on them.
     */
    public enum ProcessBarcodeStatus {
        INITIALIZE, EMPTY, SCANNED, CANCELED, REMOVE,
        PROCESSED, COMPLETE_JOB_BEFORE, NEED_APPROVAL_ASSIGN_TO_ME, NETWORK_OFFLINE, ERROR,
        ITEM_FOUND, POSITIVE_SOUND, NEGATIVE_SOUND, REF_NUMBER_NOT_EXIST, REF_NUMBER_NEW, REF_NUMBER_DELIVERED, REF_NUMBER_ERROR, PROMPT_FOR_MULTIPLE, REMOVE_CARRIER_REFERENCE,
    }


    // BatchScanAdapter - view adapter for batch scans. This setups all of the list view items
    protected class BatchScanAdapter extends BaseExpandableListAdapter {

        /**
         * Header object built once with the name at construction time; getGroupView writes a
         * freshly computed name into the view on each draw, so this object's text is only the
         * starting value.
         */
        private ExpandableListGroup group;


        /**
         * Calls getGroupName, which reads string resources, so the adapter must be created after
         * the activity exists, as onCreate does.
         */
        public BatchScanAdapter() {
            group = new ExpandableListGroup(getGroupName(), false);
        }

        @Override
        public int getGroupCount() {
            // Exactly one group; every batch item is a child of group 0.
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) {
                // Reads the live size of the manager's list on each call, so removals or additions
                // show only once the list view is told via notifyDataSetChanged.
                ArrayList<BatchShipmentItem> shipmentItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();
                return shipmentItems.size();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition == 0) {
                return group;
            }
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            if (groupPosition == 0) {
                BatchShipmentItem shipmentItem = STBatchShipmentManager.getInstance().getBatchShipmentItems().get(childPosition);
                return null;
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new group view is inflated only when no recycled view is passed in.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.expandable_listrow_group, null);
            }
            ((CheckedTextView) convertView).setText(getGroupName());
            ExpandableListView elv = (ExpandableListView) parent;
            // Expanding on every draw keeps the single group open, so the user can never collapse
            // the item list.
            elv.expandGroup(groupPosition);
            convertView.setClickable(false);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ArrayList<BatchShipmentItem> shipmentItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();

            // The cast holds because every child view this adapter hands out is created here as a
            // CheckableScanLayout.
            CheckableScanLayout row = (null == convertView) ? new CheckableScanLayout(STBatchScan.this) : (CheckableScanLayout) convertView;

            TextView itemNo = row.findViewById(R.id.item_no);
            TextView carrierRef = row.findViewById(R.id.carrier_ref);
            TextView additionalBarcode = row.findViewById(R.id.additional_barcode);

            // Nothing to bind when the position is out of range
            if (shipmentItems.size() <= 0 || shipmentItems.size() <= childPosition) {
                // Even an unbound row gets its checkable state synced to the current choice mode.
                row.setCheckable(listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);
                return row;
            }

            BatchShipmentItem shipmentItem = shipmentItems.get(childPosition);

            // -1 new, 1 missing, 2 damaged
            switch (shipmentItem.getItemStatus()) {
                case -1:
                    // For example, item number "A12" with status -1 shows "A12" followed by a
                    // space and the new-item label.
                    itemNo.setText(shipmentItem.getItemNo() + " " + getResources().getString(R.string.scanned_item_type_new));
                    break;
                case 1:
                    itemNo.setText(shipmentItem.getItemNo() + " " + getResources().getString(R.string.scanned_item_type_mssing));
                    break;
                case 2:
                    itemNo.setText(shipmentItem.getItemNo() + " " + getResources().getString(R.string.scanned_item_type_damaged));
                    break;
                default:
                    itemNo.setText(shipmentItem.getItemNo());
                    break;
            }

            // The REF# line shows only when the carrier ref is non-empty, the item number is
            // non-empty, and the two differ: item "X1" with ref "R9" shows "REF# R9", while item
            // "R9" with ref "R9" hides the line. getItemNo must not be null here, because equals
            // is called on it.
            if (null != shipmentItem.getCarrierRef() && !shipmentItem.getCarrierRef().isEmpty() && !shipmentItem.getItemNo().equals("") && !shipmentItem.getItemNo().equals(shipmentItem.getCarrierRef())) {
                carrierRef.setText("REF# " + shipmentItem.getCarrierRef());
                carrierRef.setVisibility(View.VISIBLE);
            } else {
                carrierRef.setVisibility(View.GONE);
            }

            // The additional barcode gets the same "REF# " prefix as the carrier ref and is hidden
            // when null or empty.
            if (null != shipmentItem.getAdditionalBarcode() && !shipmentItem.getAdditionalBarcode().equals("")) {
                additionalBarcode.setText("REF# " + shipmentItem.getAdditionalBarcode());
                additionalBarcode.setVisibility(View.VISIBLE);
            } else {
                additionalBarcode.setVisibility(View.GONE);
            }

            // Scanned rows are bold with the item number enabled; unscanned rows are normal weight
            // with the item number disabled and a different colour on the reference lines.
            if (shipmentItem.getItemScanned()) {
                itemNo.setTypeface(null, Typeface.BOLD);
                itemNo.setEnabled(true);

                carrierRef.setTypeface(null, Typeface.BOLD);
                carrierRef.setTextColor(Color.parseColor("#EF6934"));

                additionalBarcode.setTypeface(null, Typeface.BOLD);
                additionalBarcode.setTextColor(Color.parseColor("#EF6934"));

            } else {
                itemNo.setTypeface(null, Typeface.NORMAL);
                itemNo.setEnabled(false);

                carrierRef.setTypeface(null, Typeface.NORMAL);
                carrierRef.setTextColor(Color.parseColor("#FF8956"));

                additionalBarcode.setTypeface(null, Typeface.NORMAL);
                additionalBarcode.setTextColor(Color.parseColor("#FF8956"));

            }

            // Rows are checkable only in multiple-choice mode, so check marks appear only after a
            // long press has switched to selection.
            row.setCheckable(listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);

            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so taps reach the onChildClick listener set in
            // initialiseListView.
            return true;
        }

        private String getGroupName() {

            // Counts over a shallow clone of the manager's list. For example, 3 of 5 items scanned
            // gives the items label followed by " (3 ", the of label and " 5)".
            ArrayList<BatchShipmentItem> shipmentItems = (ArrayList<BatchShipmentItem>) STBatchShipmentManager.getInstance().getBatchShipmentItems().clone();

            int totalScanned = 0;
            for (BatchShipmentItem shipmentItem : shipmentItems) {
                if (shipmentItem.getItemScanned()) {
                    totalScanned++;
                }
            }

            return getResources().getString(R.string.listgroup_batchscan_name_items) + " (" + totalScanned + " " + getResources().getString(R.string.listgroup_batchscan_name_of) + " " + shipmentItems.size() + ")";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stbatch_shipment);

        // Load form settings from preferences
        setStates();

        // Initialise the Action bar
        initialiseActionBar();

        // Get progress bar handles
        initialiseProgressBar();

        // Initialise the barcode text box object
        initializeTxtBarcode();

        // Initialise the barcode scan button
        initialiseScanButton();

        // Initialise batch scan adapter
        batchScanAdapter = new BatchScanAdapter();

        // Display list of scans
        initialiseListView();

        // Update action bar buttons according to choice mode (multi-selectable item list ?)
        updateCustomActionBar();

        STBatchShipmentManager.getCurrentStopId(this);

        // Mark scanned items as found
        final ArrayList<BatchShipmentItem> dbShipmentItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();
        // Replaces the manager's list with the result of markScannedItemsAsFound applied to that
        // same list, after all views exist.
        STBatchShipmentManager.getInstance().setBatchShipmentItems(markScannedItemsAsFound(dbShipmentItems));
    }

    private void initialiseScanButton() {
        findViewById(R.id.existing_shipment_btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(STBatchScan.this, STScanner.class);
                // Request code 200 is handled by the camera branch of onActivityResult, which
                // processes the returned barcode.
                startActivityForResult(intent, 200);
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                // Opening the camera scanner turns speed mode off.
                STDevicesManager.getInstance().setIsSpeedModeOn(false);
            }
        });
    }

    private void initialiseListView() {
        // Display list of scans
        listView = findViewById(R.id.existing_shipment_listView);
        listView.setAdapter(batchScanAdapter);
        // The list neither takes focus nor lets its rows take it, so the barcode text box keeps
        // focus for scanner input.
        listView.setFocusable(false);
        listView.setItemsCanFocus(false);
        // Registering the list is what lets openContextMenu(listView) in the child-click handler
        // show the item menu.
        this.registerForContextMenu(listView);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Switch to multiple selection and check the pressed row
                if (listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                    // setSelectable may leave the choice mode at none when no scan code applies to
                    // items; in that mode setItemChecked has no effect, so the long press changes
                    // nothing visible.
                    setSelectable(true);
                    listView.setItemChecked(position, true);
                }
                // Returning true consumes the long press, so no child click follows it.
                return true;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    // The check state is keyed by flat position, which counts the group header
                    // row; with the group at flat 0, child 0 is flat position 1.
                    long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
                    int flatPosition = listView.getFlatListPosition(packedPosition);
                    SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                    boolean checked = checkedItemPositions.get(flatPosition);
                    listView.setItemChecked(flatPosition, !checked);
                } else {
                    // Outside selection mode a tap stores the tapped item in selectedItem and
                    // opens the context menu for it; the size check guards against a child
                    // position beyond the current list.
                    ArrayList<BatchShipmentItem> shipmentItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();
                    if (shipmentItems.size() > childPosition) {
                        selectedItem = shipmentItems.get(childPosition);
                        openContextMenu(listView);
                    }
                }
                return true;
            }
        });
    }

    private void initializeTxtBarcode() {
        txtBarcode = findViewById(R.id.existing_shipment_txt_barcode);
        txtBarcode.requestFocus();
        txtBarcode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // If the event is a key-up event on the "enter" button
                if ((event != null) && (event.getAction() == KeyEvent.ACTION_UP)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard after Enter so the list stays visible.
                    manager.hideSoftInputFromWindow(txtBarcode.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // Check barcode to establish what the data should be
                    clearSelection();
                    // Typed text is checked as a MANUAL scan; only the key-up of Enter triggers
                    // this, and all other keys fall through unconsumed.
                    checkDispatchAssignment(txtBarcode.getText().toString(), ScanType.MANUAL);

                    // Set focus back to text box
                    txtBarcode.requestFocus();

                    return true;
                }
                return false;
            }
        });
    }

    private void initialiseProgressBar() {
        progressBar = findViewById(R.id.existing_shipment_progress_bar);
        // The progress bar starts hidden.
        progressBar.setVisibility(View.GONE);
    }

    private void initialiseActionBar() {
        // Define & show custom actionbar back button
        android.app.ActionBar actionBar = getActionBar();
        // getActionBar returns null when the window has no action bar; customActionBar is then
        // never created.
        if (null != actionBar) {
            actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.actionbar_layout_with_back);
            // Must follow setCustomView, because the title, back and next views are looked up
            // inside the custom layout just set.
            customActionBar = new CustomActionBar(findViewById(R.id.actionbar_text), findViewById(R.id.actionbar_back), findViewById(R.id.actionbar_next));
        }
    }

    private void setStates() {
        SharedPreferences sharedPref = ShiptrackApp.getSharedPrefs(this);
        // The screen-open flag is set here and again in onResume, and is cleared in onPause.
        STDevicesManager.getInstance().setBatchScanScreenOpen(true);
        // Whether new shipments need a reference number; defaults to false when the preference is
        // absent.
        carrierRefRequired = sharedPref.getBoolean("NewShipmentsRequireRefNo", false);

        // Get current carrier ref
        if (STBatchShipmentManager.getInstance().getBatchShipmentItems().size() > 0) {
            // With items present, the current carrier ref is taken from the first item.
            currentCarrierRefNumber = STBatchShipmentManager.getInstance().getBatchShipmentItems().get(0).getCarrierRef();
        } else {
            // With an empty list and a ref required, CreateItemForRefNo (default true) resets both
            // this screen's ref and STBarcodeManager's ref to an empty string; otherwise this
            // screen adopts the barcode manager's ref. When no ref is required,
            // currentCarrierRefNumber is left as it was.
            if (carrierRefRequired) {
                boolean createItemForRefNo = sharedPref.getBoolean("CreateItemForRefNo", true);
                if (createItemForRefNo) {
                    currentCarrierRefNumber = STBarcodeManager.getInstance().currentCarrierRefNumber = "";
                } else {
                    currentCarrierRefNumber = STBarcodeManager.getInstance().currentCarrierRefNumber;
                }
            }
        }

        // Persists the current list through the DAO every time the screen is created.
        batchShipmentItemDAO.saveBatchShipmentItems(STBatchShipmentManager.getInstance().getBatchShipmentItems());
        // networkOffline comes from the launching intent and defaults to false.
        networkOffline = getIntent().getBooleanExtra("networkOffline", false);
    }

    @Override
    protected void saveScreenID() {
        // Records this screen's fixed id as the last screen used.
        lastUsedScreenDAO.save(1);
    }

    private void updateCustomActionBar() {
        // In selection mode the left button calls onBackPressed, which here only leaves selection
        // mode, and the right button opens the actions context menu anchored on itself.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            customActionBar.showLeftButton(getString(R.string.menu_cancel_button), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            customActionBar.showRightButton(getString(R.string.menu_actions_button), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The right button is registered for a context menu only for the open call and
                    // is unregistered right after.
                    registerForContextMenu(customActionBar.getRightButton());
                    openContextMenu(customActionBar.getRightButton());
                    unregisterForContextMenu(customActionBar.getRightButton());
                }
            });
        } else {
            customActionBar.showLeftButton(getString(R.string.action_bar_back_btn), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            customActionBar.showRightButton(getString(R.string.action_bar_next), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Counts scanned items so the Next button can decide between moving on and
                    // warning.
                    int count = 0;
                    for (BatchShipmentItem tempShipmentItem : STBatchShipmentManager.getInstance().getBatchShipmentItems()) {
                        if (tempShipmentItem.getItemScanned() == true) {
                            count++;
                        }
                    }

                    // Moves on directly only when touch is enabled, every item is scanned and
                    // there is at least one item; for example, 4 of 4 scanned opens the update
                    // screen with request code 0.
                    if (touchDisabled == false && count == STBatchShipmentManager.getInstance().getBatchShipmentItems().size() && count != 0) {
                        // Open shipment update screen
                        Intent intent = new Intent(STBatchScan.this, STUpdateShipment.class);
                        startActivityForResult(intent, 0);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        // Warnings are checked in order: an empty list, nothing scanned, scans
                        // still in progress (touchDisabled), and otherwise a partial scan. For
                        // example, 3 of 5 scanned with touch enabled reaches the last branch,
                        // whose OK still opens the update screen.
                        if (STBatchShipmentManager.getInstance().getBatchShipmentItems().size() == 0) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(STBatchScan.this);
                            alert.setTitle(getResources().getString(R.string.alert_msg_title_shipmentitem));
                            alert.setMessage(getResources().getString(R.string.alert_msg_message_noitems));
                            alert.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel), null);
                            alert.show();
                        } else if (count == 0) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(STBatchScan.this);
                            alert.setTitle(getResources().getString(R.string.alert_msg_title_shipmentitem));
                            alert.setMessage(getResources().getString(R.string.alert_msg_message_noscanned));
                            alert.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel), null);
                            alert.show();
                        } else if (touchDisabled == true) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(STBatchScan.this);
                            alert.setTitle(getResources().getString(R.string.alert_msg_title_shipmentitem));
                            alert.setMessage(R.string.alert_msg_message_scans_in_progress);
                            alert.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), null);
                            alert.show();
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(STBatchScan.this);
                            alert.setTitle(getResources().getString(R.string.alert_msg_title_shipmentupdate));
                            alert.setMessage(getResources().getString(R.string.alert_msg_message_notallscanned));
                            alert.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Open shipment update screen
                                    Intent intent = new Intent(STBatchScan.this, STUpdateShipment.class);
                                    startActivityForResult(intent, 0);
                                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                }
                            });
                            alert.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel), null);
                            alert.show();
                        }
                    }
                }
            });
        }
    }

    private void setSelectable(boolean selectable) {
        // Selection mode is turned on only if this becomes true.
        boolean canSelectItems = false;

        // check if any of the scan codes can remove or highlight items
        if (selectable) {
            // get scan category types available in sharedPrefs
            Gson gson = new GsonBuilder().create();
            // The stored categories are read as JSON; an empty default parses to null, which the
            // null check below turns into an empty list.
            String scanCategoriesJSON = ShiptrackApp.getSharedPreferences().getString("scanCategories", "");
            Type type = new TypeToken<List<STScanCategory>>(){}.getType();
            ArrayList<STScanCategory> scanCategories;
            if (!(gson instanceof Gson)) {
                scanCategories = gson.fromJson(scanCategoriesJSON, type);
            } else {
                scanCategories = GsonInstrumentation.fromJson(gson, scanCategoriesJSON, type);
            }
            if (scanCategories == null)
                scanCategories = new ArrayList<STScanCategory>();

            // The break leaves only the inner loop, so later categories are still scanned; the
            // result is the same because the flag is only ever set to true.
            for (STScanCategory scanCategory : scanCategories) {
                ArrayList<STScanCode> scanCodes = scanCategory.getItemCodes();
                for (STScanCode scanCode : scanCodes) {
                    if (scanCode.isApplicableToItems()) {
                        canSelectItems = true;
                        break;
                    }
                }
            }

            // If no scan code applies to items, the choice mode is left unchanged.
            if (canSelectItems) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
        } else {
            // Leaving selection turns choices off entirely.
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        // The action bar buttons are refreshed on every call so they match the new choice mode.
        updateCustomActionBar();
    }

    protected void setScreenTitle() {
        TextView actionBar = findViewById(R.id.actionbar_text);
        // The title follows speed scan mode; onResume calls this so the title reflects the mode on
        // each return to the screen.
        if (STDevicesManager.getInstance().getIsSpeedScanModeOn()) {
            setTitle(getResources().getString(R.string.title_activity_stbatch_speed));
            actionBar.setText(getTitle());
        } else {
            setTitle(getResources().getString(R.string.title_activity_stbatch_shipment));
            actionBar.setText(getTitle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // scanThreadRunning is true while the screen is resumed and false after onPause,
        // bracketing the ListenForBarcode loop started below.
        scanThreadRunning = true;
        if (STDevicesManager.getInstance().getConnectSonimKDC()) {
            // Passes this activity as both data and connection listener, so KDC scans arrive in
            // BarcodeDataReceived and state changes in ConnectionChanged.
            STSonimKDCManager.getInstance().start(this, this);
        }
        // Reconnects the Bluetooth scanner off the UI thread unless the intent asks not to. The
        // extra is removed after the first resume, so an activity launched with reconnect=false
        // skips only its first reconnect, and later resumes use the default of true.
        if (getIntent().getBooleanExtra("reconnect", true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SPPScanner.getInstance().reconnect();
                }
            }).start();
        }
        getIntent().removeExtra("reconnect");
        setScreenTitle();
        if(txtBarcode != null) {
            txtBarcode.requestFocus();
        }
        STDevicesManager.getInstance().setBatchScanScreenOpen(true);
        ListenForBarcode();
    }

    @Override
    public void onPause() {
        super.onPause();
        scanThreadRunning = false;
        // Clearing the screen-open flag on pause pairs with setting it in onResume.
        STDevicesManager.getInstance().setBatchScanScreenOpen(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen for good turns off bulk and speed scan modes.
        STDevicesManager.getInstance().setBulkScanModeOn(false);
        STDevicesManager.getInstance().setIsSpeedModeOn(false);
    }

    @Override
    public void onBackPressed() {
        // In selection mode, Back only clears the checks and leaves selection mode, and the screen
        // stays open.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            listView.clearChoices();
            setSelectable(false);
            if(batchScanAdapter != null) {
                batchScanAdapter.notifyDataSetChanged();
            }
        } else {
            // With an empty list, Back leaves at once after stopping the progress bar, cancelling
            // calls, deleting stored items and resetting the devices manager.
            if (STBatchShipmentManager.getInstance().getBatchShipmentItems().size() == 0) {
                turnProgressBarOff();
                cancelCalls();
                batchShipmentItemDAO.deleteAllBatchShipmentItems();
                STDevicesManager.getInstance().reset();
                super.onBackPressed();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            } else {
                // Confirm cancel?
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getResources().getString(R.string.alert_msg_title_shipmentitem));
                alert.setMessage(getResources().getString(R.string.alert_msg_message_backpress));
                alert.setPositiveButton(getResources().getString(R.string.alert_msg_option_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        turnProgressBarOff();
                        cancelCalls();
                        batchShipmentItemDAO.deleteAllBatchShipmentItems();
                        STDevicesManager.getInstance().reset();
                        currentAdditionalBarcode = null;
                        finish();
                    }
                });
                alert.setNegativeButton(getResources().getString(R.string.alert_msg_option_no), null);
                alert.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 700 is checked before the result code, so it is handled whatever result the
        // scan-code screen returns. A missing scanCode extra falls back to itemSelectedScanCode.
        if (requestCode == 700) {
            if (null != data) {
                STScanCode scanCode = data.getParcelableExtra("scanCode");
                if (null == scanCode) {
                    scanCode = itemSelectedScanCode;
                }
                if (null != scanCode) {
                    // Checked items are removed only when the scan code applies to items and
                    // removes them, and not when returning from the update screen.
                    if (scanCode.isApplicableToItems() && scanCode.isApplicableToItemsRemoveItems()) {
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        if (!data.getBooleanExtra("backedFromUpdateShipment", false)) {
                            // Walks flat positions from the list size down to 1, and flat position
                            // x is child x-1 because the header sits at 0. Going downward keeps
                            // the indices still to visit from shifting; for example, with 3 items
                            // and flat 1 and 3 checked, index 2 is removed, then index 0, leaving
                            // the original middle item.
                            for (int x = STBatchShipmentManager.getInstance().getBatchShipmentItems().size(); x > 0; x--) {
                                if (checked.get(x)) {
                                    STBatchShipmentManager.getInstance().getBatchShipmentItems().remove(x - 1);
                                }
                            }
                        }
                    }
                    // After any scan-code action, selection mode is cleared and the list is
                    // redrawn.
                    if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                        listView.clearChoices();
                        setSelectable(false);
                        if(batchScanAdapter != null) {
                            batchScanAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // Manifest photos
            if (requestCode == 100) {
                // Consolidate the photos into a list to be saved on receipt of message
                final ArrayList newPhotos = STManifestPhotosManager.getInstance().getNewPhotos();
                // Request 100: nothing happens unless new manifest photos exist; Save stores them
                // and Cancel disposes of them, both asynchronously.
                if (newPhotos.size() > 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getResources().getString(R.string.alert_msg_title_shipmentmanifest));
                    alert.setMessage(getResources().getString(R.string.alert_msg_message_shipmentmanifest));
                    alert.setPositiveButton(getResources().getString(R.string.alert_msg_option_save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            savePhotosAsync(newPhotos);
                        }
                    });
                    alert.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            disposeOfPhotosAsync(newPhotos);
                        }
                    });
                    alert.show();
                }
            }
            // 200 Camera Scan Item
            else if (requestCode == 200) {
                if (resultCode == Activity.RESULT_OK) {
                    // Logs the raw barcode before processing.
                    STLogger.getInstance().logToConsole("Scan Barcode", data.getStringExtra("barcode"));

                    BarcodeProcessor barcodeProcessor = new BarcodeProcessor(ShiptrackApp.getSharedPreferences());
                    String processedBarcode = barcodeProcessor.processBarcode(data.getStringExtra("barcode"), true);

                    // Check barcode to establish what the data should be
                    clearSelection();
                    // The processed camera barcode goes through the same check as typed input,
                    // tagged as a CAMERA scan.
                    checkDispatchAssignment(processedBarcode, ScanType.CAMERA);
                }
            }
            else if (requestCode == 300) {
                // Display dialog asking if user wants to save the damaged item
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // Request 300 relies on selectedItem having been set by the child-click handler
                // before the damaged-item screen was opened.
                alert.setTitle(getResources().getString(R.string.alert_msg_title_shipmentitem));
                alert.setMessage(getResources().getString(R.string.alert_msg_message_shipmentdamaged));
                alert.setPositiveButton(getResources().getString(R.string.alert_msg_option_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Set selected item status to damaged
                        selectedItem.setItemStatus(2);
                        // The new photos are saved under the item's number and carrier ref before
                        // the item itself is saved.
                        saveItemPhotosAsync(STManifestPhotosManager.getInstance().getNewPhotos(), selectedItem.getItemNo(), selectedItem.getCarrierRef());
                        saveItem(selectedItem);
                    }
                });
                alert.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel discards the photos taken for the damaged item and leaves its
                        // status unchanged.
                        disposeOfPhotosAsync(STManifestPhotosManager.getInstance().getNewPhotos());
                    }
                });
                alert.show();
            }
        } else if (resultCode == STUpdateShipment.POP_TO_ROOT_SHIPMENT_COMPLETE) {
            // When the update screen reports completion, this screen closes too, clearing speed
            // mode and the screen-open flag.
            finish();
            STDevicesManager.getInstance().setIsSpeedModeOn(false);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            STDevicesManager.getInstance().setBatchScanScreenOpen(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is logged before it is handled.
        STLogger.getInstance().logToConsole(event.toString(), "" + keyCode);
        // The camera key triggers a KDC scan when connected, and the event
        // still goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            if (STSonimKDCManager.getInstance().isConnected()) {
                STSonimKDCManager.getInstance().scan();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void BarcodeDataReceived(KDCData kdcData) {
        // Empty scanner data is ignored. Barcode processing runs on the callback's thread, and
        // only the UI work is posted to the main thread.
        if (kdcData.GetData().length() > 0) {
            BarcodeProcessor barcodeProcessor = new BarcodeProcessor(ShiptrackApp.getSharedPreferences());
            final String processedBarcode = barcodeProcessor.processBarcode(kdcData.GetData(), true);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearSelection();
                    // The scanned text is put in the barcode box before being checked as a SCANNER
                    // scan.
                    txtBarcode.setText(processedBarcode);
                    checkDispatchAssignment(processedBarcode, ScanType.SCANNER);
                }
            });
        }
    }

    @Override
    public void ConnectionChanged(int state) {
        // Only state 6 is logged as "Connected"; all other states are ignored.
        if (state == 6) {
            STLogger.getInstance().logToConsole("Connection", "Connected");
        }
    }

}
