/*
 * Lets the user apply one status scan code to a set of shipment items: either the batch items,
 * optionally narrowed by a checked-index mask, or the contents of a container. onCreate gathers
 * the items and the scan categories, keeping in each category only the codes that suit the current
 * mode, and shows the categories in a one-group expandable list. Tapping a category either
 * confirms its single code or opens a picker. processScanCode then runs the adult-signature and
 * scanned-items checks, fills the shared scanData and asks for manifest photos or an item
 * description through checkForNewJobFlags. After that it launches the first matching follow-up
 * screen or saves the scan at once, and onActivityResult hands the code back, passes the
 * completion result up with cleanup, or resumes the photo flow for request 600.
 */
package com.talleto.shiptrack;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.GPSManager;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STDispatchManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STManifestPhotosManager;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.Photo;
import com.talleto.shiptrack.object_models.STScanCategory;
import com.talleto.shiptrack.object_models.STScanCode;
import com.talleto.shiptrack.object_models.ScanData;
import com.talleto.shiptrack.object_models.ShipmentOptions;
import com.talleto.shiptrack.object_models.enums.ScanType;
import com.talleto.shiptrack.utilities.DateWithOffset;
import com.talleto.shiptrack.utilities.STConstants;
import com.talleto.shiptrack.utilities.btDevice.SPPScanner;
import com.talleto.shiptrack.views.ExpandableListAdapter;
import com.talleto.shiptrack.views.ExpandableListChild;
import com.talleto.shiptrack.views.ExpandableListGroup;

import java.lang.reflect.Type;
import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.List;

public class STUpdateShipment extends STBatchShipmentHelper {
    private ExpandableListView			listView;
    private ExpandableListAdapter 	adapter;
    /**
     * Holds a single group at key 0, whose children are added in scanCategories order, so a child
     * position indexes straight into scanCategories.
     */
    private SparseArray<ExpandableListGroup> groups				= new SparseArray<ExpandableListGroup>();
    private ArrayList<STScanCategory> 		scanCategories						= new ArrayList<STScanCategory>();
	private ArrayList<STScanCategory> 		scanApplicableToUnscannedCategories			= new ArrayList<STScanCategory>();
    /**
     * Set by the list click; the picker and list click also set selectedScanCode, which
     * onActivityResult returns or re-processes after the photo screen.
     */
    private STScanCategory				selectedScanCategory				= new STScanCategory();
	private STScanCode 					selectedScanCode                    = new STScanCode();
    private ScanDAO scanDAO;
    /**
     * Filled in by processScanCode and passed as an extra to every follow-up screen; onCreate
     * gives it either the batch items or the container items, depending on
     * comeFromContainerScreen.
     */
    private ScanData scanData = new ScanData();
	/**
	 * Photos from the manifest photo screen (request 600), counted against the required minimum in
	 * checkForNewJobFlags; replaced by a new empty list when the user cancels or the save dialog
	 * is dismissed.
	 */
	private ArrayList<Photo> forcedManifestPhotos = new ArrayList<Photo>();
	/**
	 * While false, checkForNewJobFlags prompts for photos; each fresh confirmation from the list
	 * or picker resets it, and answering the optional-photo prompt or saving the photos sets it
	 * true so re-entering processScanCode skips the prompt.
	 */
	private boolean alreadyAdvisedToTakePhotos = false;
	/**
	 * One flag per batch item, in the order of the manager's batch list; null means every batch
	 * item is selected.
	 */
	private boolean[] checkedIndexes = null;
	/**
	 * Must be true for codes that only apply to scanned items, otherwise processScanCode shows an
	 * error and stops.
	 */
	private boolean allScanned = false;
	/**
	 * In this mode only item codes are offered, every selected item goes into the item params
	 * whether scanned or not, and the chosen code is handed back to the caller instead of ending
	 * the shipment.
	 */
	private boolean itemScanCodesOnly = false;
	private boolean comeFromContainerScreen = false;
	/**
	 * Set after the user accepts the adult-signature warning so the recursive processScanCode call
	 * passes that check; Cancel and any result reaching the last branch of onActivityResult reset
	 * it.
	 */
	private boolean promptedForASR = false;
	private ArrayList<BatchShipmentItem> selectedShipmentItems;
	private ArrayList<BatchShipmentItem> containerContents = new ArrayList<BatchShipmentItem>();
	/**
	 * Result code this screen sets, and forwards when a child screen returns it, to tell callers
	 * the shipment update is finished.
	 */
	public final static int POP_TO_ROOT_SHIPMENT_COMPLETE = 500;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stupdate_shipment);
		STBatchShipmentManager.getCurrentStopId(this);
		
		this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		this.getActionBar().setCustomView(R.layout.actionbar_layout);
		TextView titleView = findViewById(R.id.actionbar_text);
		Button btnBack = findViewById(R.id.actionbar_back);
		
		btnBack.setOnClickListener(v -> onBackPressed());
		
		titleView.setText(this.getTitle());

		SharedPreferences sharedPref = ShiptrackApp.getSharedPrefs(this);
		Intent intent = getIntent();

		// Absent extras leave false or null; categories passed here skip the shared-preference
		// loading below.
		if(intent != null) {
			itemScanCodesOnly = intent.getBooleanExtra("itemsScanCodeOnly", false);
			allScanned = intent.getBooleanExtra("allScanned", false);
			checkedIndexes = intent.getBooleanArrayExtra("checkedIndexes");
			comeFromContainerScreen = intent.getBooleanExtra("comeFromContainerScreen", false);
			containerContents = (ArrayList<BatchShipmentItem>) intent.getSerializableExtra("containerContent");
			scanCategories = (ArrayList<STScanCategory>) intent.getSerializableExtra("scanCategories");
		}
		
		if(STBatchShipmentManager.getInstance().getBatchShipmentItems() != null) {
			if(!comeFromContainerScreen){
				// Keeps the batch items whose index is flagged, e.g. a mask {true,false,true} over
				// items A, B, C selects A and C.
				if(checkedIndexes != null) {
					selectedShipmentItems = new ArrayList<BatchShipmentItem>();
					for(int i=0; i < checkedIndexes.length; i++)
						if(checkedIndexes[i])
							selectedShipmentItems.add(STBatchShipmentManager.getInstance().getBatchShipmentItems().get(i));
				}
				else
					selectedShipmentItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();
				scanData.setBatchItems(selectedShipmentItems);
			}
			else {
				selectedShipmentItems = containerContents;
				scanData.setContainerItems(selectedShipmentItems);
			}
		}
		
		// The create-job-all flag takes precedence over item-code mode for the title; with
		// neither, the title is left unchanged.
		if(STDevicesManager.getInstance().getIsCreateJobAllEventCalled())
			this.setTitle(getResources().getString(R.string.title_update));
		else if(itemScanCodesOnly)
			this.setTitle(getResources().getString(R.string.title_activity_apply_scan_code));
		scanDAO = new ScanDAO(this);
		listView = findViewById(R.id.update_shipment_listView);
		Gson gson = new GsonBuilder().create();
		if(scanCategories == null) {
			scanCategories = new ArrayList<STScanCategory>();
		}
		
		// Categories come from the JSON stored under "scanCategories" only when the intent
		// supplied none; a missing or empty string makes Gson return null, which becomes an empty
		// list.
		if(scanCategories.isEmpty()) {
			String categoryData = sharedPref.getString("scanCategories", "");
			Type type = new TypeToken<List<STScanCategory>>(){}.getType();
			ArrayList<STScanCategory> storedCategories = gson.fromJson(categoryData, type);
			if(storedCategories == null)
				storedCategories = new ArrayList<STScanCategory>();
			for(STScanCategory category : storedCategories) {
				ArrayList<STScanCode> availableCodes;
				// Code subset precedence: container codes, then item codes, then unscanned codes
				// under create-job-all, else all codes. Categories with an empty subset are
				// dropped, and the kept subset is stored with setAllCodes, which the list click
				// reads.
				if(comeFromContainerScreen)
					availableCodes = category.getUngroupContainerCodes();
				else if(itemScanCodesOnly)
					availableCodes = category.getItemCodes();
				else if(STDevicesManager.getInstance().getIsCreateJobAllEventCalled())
					availableCodes = category.getUnscannedCodes();
				else
					availableCodes = category.getCodes();
				if(availableCodes.size() > 0) {
					category.setAllCodes(availableCodes);
					scanCategories.add(category);
				}
			}
		}

        // Stays hidden until the photo-disposal path in onActivityResult turns it on.
        progressBar = findViewById(R.id.existing_shipment_progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
		updateUpdateShipmentListView();
	}
	
	/**
	 * Builds the category names in English or French according to the device language, then wires
	 * the child click that starts code selection.
	 */
	private void updateUpdateShipmentListView() {
		ExpandableListGroup group = new ExpandableListGroup(getResources().getString(R.string.listgroup_updateshipment_saveshipmentupdate),false);
		for(STScanCategory category : scanCategories) {
			if (STDevicesManager.getInstance().getDeviceLanguage().equals("en")) {
				group.addChild(new ExpandableListChild(category.getName(), true));
			}
			else {
				group.addChild(new ExpandableListChild(category.getName_fr(), true));
			}
		}
		groups.append(0, group);
		adapter = new ExpandableListAdapter(this, groups);
		listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
			switch(groupPosition) {
				case 0:
					selectedScanCategory = scanCategories.get(childPosition);
					// A category with exactly one code asks a yes/no confirmation showing that
					// code's name; any other count opens the picker.
					if(selectedScanCategory.getAllCodes().size() == 1) {
						selectedScanCode = selectedScanCategory.getAllCodes().get(0);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getResources().getString(R.string.alert_msg_title_sendtransitscan));

						if (STDevicesManager.getInstance().getDeviceLanguage().equals("en"))
							builder.setMessage(selectedScanCode.getName());
						else
							builder.setMessage(selectedScanCode.getName_fr());

						builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_yes), (dialog, which) -> {
							// Reset so that checkForNewJobFlags shows its photo prompts again for
							// this new selection.
							alreadyAdvisedToTakePhotos = false;
							processScanCode(selectedScanCode);
						});
						builder.setNegativeButton(getResources().getString(R.string.alert_msg_option_no), null);
						builder.show();
					}
					else
						showScanPicker();
					break;
			}
			// Returning true marks the click as handled.
			return true;
		});
		listView.setAdapter(adapter);
	}
	
	private void showScanPicker(){
		String[] pkrValues;
		ArrayList<STScanCode> codes;
		// Uses the same precedence as the filtering in onCreate, so the picker offers the same
		// subset the category was kept for.
		if(comeFromContainerScreen)
			codes = selectedScanCategory.getUngroupContainerCodes();
		else if(itemScanCodesOnly)
			codes = selectedScanCategory.getItemCodes();
		else if(STDevicesManager.getInstance().getIsCreateJobAllEventCalled())
			codes = selectedScanCategory.getUnscannedCodes();
		else
			codes = selectedScanCategory.getCodes();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);              
		NumberPicker picker = new NumberPicker(this);
		pkrValues = new String[codes.size()];
		for (int i = 0; i < codes.size(); i++) {
			if (STDevicesManager.getInstance().getDeviceLanguage().equals("en"))
				pkrValues[i] = codes.get(i).getName();
			else
				pkrValues[i] = codes.get(i).getName_fr();
		}
		NumberPicker pkr = initializePicker(picker, codes, pkrValues);
		alert.setView(pkr);
		alert.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel), null);
		alert.setPositiveButton(getResources().getString(R.string.alert_msg_option_done), (dialog, whichButton) -> {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(getResources().getString(R.string.alert_msg_title_sendtransitscan));
			// The picker value is an index into codes, because the displayed names were built in
			// the same order.
			selectedScanCode = codes.get(pkr.getValue());
			if(STDevicesManager.getInstance().getDeviceLanguage().equals("en"))
				dlg.setMessage(selectedScanCode.getName());
			else
				dlg.setMessage(selectedScanCode.getName_fr());

			dlg.setPositiveButton(getResources().getString(R.string.alert_msg_option_done), (confirmDialog, confirmWhich) -> {
				alreadyAdvisedToTakePhotos = false;
				processScanCode(selectedScanCode);
			});
			// Cancel clears selectedScanCode; processScanCode returns at once when given null.
			dlg.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel), (confirmDialog, which) -> selectedScanCode = null);
			dlg.show();
		});
		alert.show();
	}

	private NumberPicker initializePicker(NumberPicker pkr, ArrayList<STScanCode> codes, String[] pkrValues) {
		pkr.setMinValue(0);
		// Range 0 to size-1 so each value is an index into codes, e.g. three codes give 0, 1 and
		// 2.
		pkr.setMaxValue(codes.size() - 1);
		pkr.setValue(0);
		pkr.setDisplayedValues(pkrValues);
		// Keeps focus off the picker's text field, so no soft keyboard opens and the value can
		// only be scrolled.
		pkr.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		return pkr;
	}
	
	/**
	 * Returns true when it has shown a dialog that takes over the flow (photo suggestion, photo
	 * shortfall or item description), telling the caller to stop; false means no prompt is needed
	 * and the caller may go on.
	 */
	private Boolean checkForNewJobFlags(STScanCode sc) {
		Boolean result = true;
		if(sc != null && (sc.getForceCapturingManifestPhotos() || STDevicesManager.getInstance().isCOS(sc))) {
			// Complete-on-site codes need one photo; a forced-photo flag replaces that with the
			// code's own minimum, capped at 10 unless it is 99, e.g. a minimum of 15 becomes 10.
			int requiredPhotos = STDevicesManager.getInstance().isCOS(sc) ? 1 : 0;
			if(sc.getForceCapturingManifestPhotos()) {
				requiredPhotos = sc.getMinimumManifestPhotos();
				if(requiredPhotos != 99)
					if(requiredPhotos > 10)
						requiredPhotos = 10;
			}

			// The value 99 shows an optional suggestion instead of a count: Yes opens the photo
			// screen as request 600, while No marks the user advised and re-enters
			// processScanCode, which then passes this check.
			if(requiredPhotos == 99 && !alreadyAdvisedToTakePhotos) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_msg_title_suggest_to_take_photos);

				builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_yes), (dialog, which) -> {
					Intent intent = new Intent(this, STShipmentPhotoManager.class);
					STManifestPhotosManager.getInstance().setManifestPhotos(forcedManifestPhotos);
					alreadyAdvisedToTakePhotos = true;
					startActivityForResult(intent, 600);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				});

				builder.setNegativeButton(getResources().getString(R.string.alert_msg_option_no), (dialog, which) -> {
					alreadyAdvisedToTakePhotos = true;
					processScanCode(sc);
				});
				builder.show();
				return result;
			}
			// Shortfall case: 10 required with 3 photos taken asks for 7 more; OK opens the photo
			// screen, whose result returns as request 600, and Cancel discards the photos gathered
			// so far.
			if(requiredPhotos > forcedManifestPhotos.size() && !alreadyAdvisedToTakePhotos){
				int photosNeeded = requiredPhotos - forcedManifestPhotos.size();
				String msg = String.format(getResources().getString(R.string.alert_msg_message_photosrequired), photosNeeded);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.alert_msg_title_photosrequired));
				builder.setMessage(msg);

				builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), (dialog, which) -> {
					Intent intent = new Intent(this, STShipmentPhotoManager.class);
					STManifestPhotosManager.getInstance().setManifestPhotos(forcedManifestPhotos);
					startActivityForResult(intent, 600);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				});

				builder.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel), (dialog, which) -> {
					forcedManifestPhotos = new ArrayList<Photo>();
				});
				builder.show();
				return result;
			}
		}

		// For a PK-mode job, a code forcing an item description is stopped while the selected code
		// has no comments; the dialog offers only Cancel, so the scan goes no further.
		if(STDispatchManager.getInstance().getSelectedJob() != null) {
			if(STDispatchManager.getInstance().getSelectedJob().getJobMode().equals("PK")) {
				if(sc.getForceEnteringItemNoDesc() && selectedScanCode.getComments().size() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.alert_msg_title_item_desc_required);
					builder.setMessage(R.string.alert_msg_message_item_desc_required);

					Context context = listView.getContext();
					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);

					builder.setNegativeButton("Cancel", (dialog, which) -> {
						//Cancel, do nothing
					});
					builder.show();
					return result;
				}
			}
		}

		return false;
	}
	
	/**
	 * One JSON entry per scanned item, or per selected item in item-code mode, holding barcode,
	 * scan type, carrier ref, options and additional barcode.
	 */
	private JsonArray getItemParams() {
		JsonArray json = new JsonArray();
		for(BatchShipmentItem item : selectedShipmentItems) {
			if(item.getItemScanned() || itemScanCodesOnly) {
				JsonObject entry = new JsonObject();
				entry.addProperty("Barcode", item.getItemNo());
				entry.addProperty("ScanType", item.getScanType().toString());
				entry.addProperty("CarrierRef", item.getCarrierRef());
				entry.add("ShipmentOptions", processOptions(item));
				entry.addProperty("AdditionalBarcode", item.getAdditionalBarcode());
				json.add(entry);
			}
		}
		return json;
	}
	
	/** The shipments of the selected items, as the scan log shows them: several are comma-separated. */
	private String getCarrierRefs() {
		// The set drops repeats but keeps first-seen order, e.g. refs A, B, A give "A,B".
		LinkedHashSet<String> carrierRefs = new LinkedHashSet<>();
		for(BatchShipmentItem item : selectedShipmentItems) {
			carrierRefs.add(item.getCarrierRef());
		}
		return TextUtils.join(",", carrierRefs);
	}

	/**
	 * A null options list yields an empty array, so the ShipmentOptions key is always present.
	 */
	private JsonArray processOptions(BatchShipmentItem bsi) {
		JsonArray json = new JsonArray();
		if(bsi.getShipmentOptions() != null)
			for(ShipmentOptions option : bsi.getShipmentOptions()) {
				JsonObject jsonSpecialHandling = new JsonObject();
				jsonSpecialHandling.addProperty("Opt", option.getOption());
				jsonSpecialHandling.addProperty("Val", option.getValue().toString());
				json.add(jsonSpecialHandling);
			}
		
		return json;
	}
	
	private void processScanCode(STScanCode itemSelectedScanCode) {
		// Null arrives when the picker's confirmation was cancelled.
		if(itemSelectedScanCode == null) return;
		// The warning appears only when the manager holds at least one ASR item and this code
		// needs an adult signature; OK sets the flag and calls this method again, and
		// setCancelable(false) leaves the buttons as the only way out.
		if(STBatchShipmentManager.getInstance().getASRItems().size() >= 1 && itemSelectedScanCode.isAdultSignatureRequired() && !promptedForASR){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.alert_msg_title_warning));
			builder.setMessage(R.string.alert_msg_adult_signature_required);

			builder.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel), (dialog, which) -> {
				promptedForASR = false;
			});

			builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), (dialog, which) -> {
				promptedForASR = true;
				processScanCode(itemSelectedScanCode);
			});
			builder.setCancelable(false);
			builder.show();
		} else if(itemSelectedScanCode.isApplicableToItemsScannedItems() && !allScanned) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.alert_msg_title_error));
			builder.setMessage(R.string.alert_msg_items_needs_to_be_scanned);

			builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), null);
			builder.show();
		} else {
			if(!itemScanCodesOnly) {
				// With no items selected and a job selected, an ASSUMED item keyed by the job's
				// carrier ref is added to the batch manager before the params are built.
				if(selectedShipmentItems.size() == 0 && STDispatchManager.getInstance().getSelectedJob() != null) {
					STBatchShipmentManager.getInstance().addItem(STDispatchManager.getInstance().getSelectedJob().getCarrierRef(),
							STDispatchManager.getInstance().getSelectedJob().getCarrierRef(), 0, false, this, null, null, null, ScanType.ASSUMED);
				}
			} else {
				// In item-code mode the chosen code is stored on STBatchScan's static field.
				STBatchScan.itemSelectedScanCode = itemSelectedScanCode;
			}

			// scanData is completed here, before any follow-up screen, so every screen launched
			// below receives the same filled data.
			scanData.setType("ScanV15");
			scanData.setItemsParams(getItemParams());
			scanData.setCarrier(getCarrierRefs());
			scanData.setStatusid(itemSelectedScanCode.getCode());
			Location lastKnownLocation = GPSManager.getInstance().getLastKnownLocation();
			// Without a GPS fix, lat and lon keep their previous values and the miss is only
			// logged.
			if(lastKnownLocation != null) {
				scanData.setLat(String.valueOf(lastKnownLocation.getLatitude()));
				scanData.setLon(String.valueOf(lastKnownLocation.getLongitude()));
			} else
				STLogger.getInstance().logToConsole("showDeliveryPicker", "GPS location not available");

			DateWithOffset realRecordedOn = new DateWithOffset();
			scanData.setRecordedOn(realRecordedOn.dateWithOffset());

			STLogger.getInstance().logToConsole("processScanCode", "Scheduler:" + itemSelectedScanCode.isScheduler() +
					" Comments:" + itemSelectedScanCode.isPromptForComments() + " Signature:" + itemSelectedScanCode.isSignatureRequired() + " Delivery:" + itemSelectedScanCode.isCompleteDelivery());

			// Check for additional prompts for manifest photos or item description
			if(!checkForNewJobFlags(itemSelectedScanCode)) {
				Intent intent;
				// clazz comes from selectedScanCode and is used only when none of the earlier
				// flags match.
				Class clazz = selectedScanCode.getNextProofOfDeliveryCaptureActivityClassFromActivity(this, false, false);
				// Branches are tested in a fixed order and only the first match launches a screen:
				// container, retail locations, complete-on-site signature, reference-number audit,
				// value-added services, scheduler, COD, comments, additional barcode, then the
				// next proof-of-delivery class. Each launch uses request code 0 and passes
				// scanData, the code and the container flag.
				if (itemSelectedScanCode.isAskForContainer()) {
					intent = new Intent(this, GroupCaptureActivity.class);
					intent.putExtra("scanData", scanData);
					intent.putExtra("selectedScanCode", selectedScanCode);
					intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				else if (itemSelectedScanCode.isDisplayNearestRetailLocations() || itemSelectedScanCode.isSelectRetailLocation()) {
					intent = new Intent(this, STNearbyRetailLocations.class);
					intent.putExtra("scanData", scanData);
					intent.putExtra("selectedScanCode", selectedScanCode);
					intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
					// The retail screen allows choosing a location only when the code selects one;
					// otherwise it just displays nearby locations.
					intent.putExtra("ShouldAllowLocationSelection", itemSelectedScanCode.isSelectRetailLocation());
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				// Complete on Site goes through the signature screen
				else if (STDevicesManager.getInstance().isCOS(itemSelectedScanCode)) {
					intent = new Intent(this, STScanSignature.class);
					intent.putExtra("scanData", scanData);
					intent.putExtra("selectedScanCode", selectedScanCode);
					intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else {
					// A positive id opens the audit screen with that reference number id;
					// otherwise the remaining flags are tried.
					int nextReferenceNumberId = itemSelectedScanCode.getNextReferenceNumberId(0);
					if (nextReferenceNumberId > 0) {
						intent = new Intent(this, AuditActivity.class);
						intent.putExtra("scanData", scanData);
						intent.putExtra("selectedScanCode", selectedScanCode);
						intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
						intent.putExtra(AuditActivity.REFERENCE_NUMBER_ID_EXTRA, nextReferenceNumberId);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else if (itemSelectedScanCode.isPromptForValueAddedServices()) {
						intent = new Intent(this, STScanVAS.class);
						intent.putExtra("scanData", scanData);
						intent.putExtra("selectedScanCode", selectedScanCode);
						intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else if (itemSelectedScanCode.isScheduler()) {
						intent = new Intent(this, STScanScheduler.class);
						intent.putExtra("scanData", scanData);
						intent.putExtra("selectedScanCode", selectedScanCode);
						intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else if (STDevicesManager.getInstance().checkForCOD(itemSelectedScanCode)) {
						intent = new Intent(this, STCODs.class);
						intent.putExtra("scanData", scanData);
						intent.putExtra("selectedScanCode", selectedScanCode);
						intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else if (itemSelectedScanCode.isPromptForComments()) {
						intent = new Intent(this, STScanComments.class);
						intent.putExtra("scanData", scanData);
						intent.putExtra("selectedScanCode", selectedScanCode);
						intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else if (itemSelectedScanCode.isScanAdditionalBarcode()) {
						intent = new Intent(this, STAdditionalBarcode.class);
						intent.putExtra("scanData", scanData);
						intent.putExtra("selectedScanCode", selectedScanCode);
						intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else if (clazz != null) {
						intent = new Intent(this, clazz);
						intent.putExtra("scanData", scanData);
						intent.putExtra("selectedScanCode", selectedScanCode);
						intent.putExtra("comeFromContainerScreen", comeFromContainerScreen);
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else {
						// No follow-up screen is needed, so the scan is saved now: in item mode
						// the code is returned, otherwise the shipment is completed.
						if (itemScanCodesOnly)
							sendItemScan(itemSelectedScanCode);
						else
							sendScan();
					}
				}
			}
		}
	}

	/**
	 * Saves the scan and returns the code with RESULT_OK; unlike sendScan it leaves the batch
	 * items and the devices manager untouched.
	 */
	private void sendItemScan(STScanCode scanCode) {
		scanDAO.addScan(scanData, this);

		Intent intent = new Intent();
		intent.putExtra("scanCode", scanCode);
		intent.putExtra("comeFromContainerScreen", true);
		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	private void sendScan() {
		ArrayList<BatchShipmentItem> batchShipmentItems;
		// Attaches the container contents in container mode, otherwise every batch item in the
		// manager, not only the selected ones.
		if(!comeFromContainerScreen)
			batchShipmentItems = STBatchShipmentManager.getInstance().getBatchShipmentItems();
		else
			batchShipmentItems = containerContents;
		// Items are attached to the selected job before the dispatch manager is cleared, because
		// that job is read from the manager as the argument.
		STDispatchManager.getInstance().addBatchShipmentItemsToDispatchJob(this, batchShipmentItems,
				STDispatchManager.getInstance().getSelectedJob());
		scanDAO.addScan(scanData, this);
        STDispatchManager.getInstance().clear();
		Intent intent = new Intent();
		// 5005 replaces the completion code when the create-job-all flag is set.
		if(STDevicesManager.getInstance().getIsCreateJobAllEventCalled())
			setResult(5005, intent);
		else
			setResult(POP_TO_ROOT_SHIPMENT_COMPLETE, intent);
		// Batch mode resets the devices manager, clears the create-job-all flag and deletes the
		// stored batch items; container mode only clears the container items.
		if(!comeFromContainerScreen) {
			STDevicesManager.getInstance().reset();
			STDevicesManager.getInstance().setIsCreateJobAllEventCalled(false);
			batchShipmentItemDAO.deleteAllBatchShipmentItems();
		}
		else
			STBatchShipmentManager.getInstance().clearContainerShipmentItems();
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void onBackPressed() {
		// A normal back returns RESULT_OK with backedFromUpdateShipment. In create-job-all mode,
		// or single-only scanning with one selected item, back instead ends the shipment with the
		// completion code and resets state.
		if(!STDevicesManager.getInstance().getIsCreateJobAllEventCalled()
				&& !(pref.getString("JobScanningModeID", "").equals(STConstants.SINGLE_ONLY) && selectedShipmentItems.size()==1)) {
			SPPScanner spp = SPPScanner.getInstance();
			// Drain any pending scanner data
			if(spp != null) {
				String barcode;
				// Reads scanner data until an empty string comes back, so stale barcodes are not
				// left for the next screen.
				do {
					barcode = spp.getScanData();
				} while(barcode.length() != 0 && !barcode.equals("") && !barcode.isEmpty());
			}
			Intent intent = new Intent();
			intent.putExtra("backedFromUpdateShipment", true);
			setResult(Activity.RESULT_OK, intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else {
			Intent intent = new Intent();
			intent.putExtra("backedFromUpdateShipment", true);
			setResult(POP_TO_ROOT_SHIPMENT_COMPLETE, intent);
			finish();
			if(!comeFromContainerScreen)
				STDevicesManager.getInstance().reset();
			STDevicesManager.getInstance().setIsCreateJobAllEventCalled(false);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		// Runs in both branches and finishes the activity, so the result set above is what the
		// caller receives.
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// In item-code mode, any result other than the photo screen's returns the selected code to
		// the caller, whatever result code the child set.
		if(itemScanCodesOnly && requestCode != 600) {
			Intent intent = new Intent();
			intent.putExtra("scanCode", selectedScanCode);
			setResult(Activity.RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else if (resultCode == POP_TO_ROOT_SHIPMENT_COMPLETE) {
			Intent intent = new Intent();
			if(STDevicesManager.getInstance().getIsCreateJobAllEventCalled())
				setResult(5005, intent);
			else
				setResult(POP_TO_ROOT_SHIPMENT_COMPLETE, intent);
			if(!comeFromContainerScreen) {
				STDevicesManager.getInstance().reset();
				STDevicesManager.getInstance().setIsCreateJobAllEventCalled(false);
				batchShipmentItemDAO.deleteAllBatchShipmentItems();
			}
			else
				STBatchShipmentManager.getInstance().clearContainerShipmentItems();
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else if (requestCode == 600) {
			// The photos are read back from the shared manager and the requirement is checked
			// again; if still short, the shortfall prompt returns instead of the save dialog.
			forcedManifestPhotos = STManifestPhotosManager.getInstance().getManifestPhotos();

			// Check for additional prompts for manifest photos or item description
			if(!checkForNewJobFlags(selectedScanCode)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.alert_msg_title_shipmentmanifest));
				builder.setMessage(getResources().getString(R.string.alert_msg_message_shipmentmanifest));

				// Save stores the photos, marks the user advised and re-runs processScanCode,
				// which now passes the photo check.
				builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_save), (dialog, which) -> {
					savePhotosAsync(forcedManifestPhotos);
					alreadyAdvisedToTakePhotos = true;
					processScanCode(selectedScanCode);
				});

				builder.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel), (dialog, which) -> {
					// Cancel deletes the photos on a background thread behind the progress bar,
					// which is hidden again on the UI thread.
					turnProgressBarOn();
					final ArrayList<Photo> photosToDispose = forcedManifestPhotos;
					Thread thread = new Thread(() -> {
						disposeOfPhotos(photosToDispose);
						forcedManifestPhotos = new ArrayList<Photo>();
						runOnUiThread(() -> {
							turnProgressBarOff();
						});
					});
					thread.start();
				});

				// Builder.setOnDismissListener exists only from API 17, so older devices set it on
				// the built dialog; either way the list is replaced after the button handler has
				// run.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
					builder.setOnDismissListener(dialog -> forcedManifestPhotos = new ArrayList<Photo>());
					builder.show();
				}
				else {
					AlertDialog dialog = builder.create();
					dialog.setOnDismissListener(dlg -> forcedManifestPhotos = new ArrayList<Photo>());
					dialog.show();
				}
			}
		}
		else
			promptedForASR = false;
	}

	/**
	 * Empty override, so nothing runs when the helper calls this hook.
	 */
	@Override
	protected void saveScreenID() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
