package com.talleto.shiptrack.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.ItemDetails;
import com.talleto.shiptrack.object_models.STScanCategory;
import com.talleto.shiptrack.object_models.ShipmentOptions;
import com.talleto.shiptrack.object_models.enums.ScanType;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Singleton holding the batch list, the container list and the ASR items. While the container list
 * is non-empty, it takes precedence in getBatchShipmentItems and clear.
 */
public class STBatchShipmentManager {

	private static volatile STBatchShipmentManager batchShipmentManager;
	private ArrayList<BatchShipmentItem> batchShipmentItems = new ArrayList<BatchShipmentItem>();
	private ArrayList<BatchShipmentItem> containerShipmentItems = new ArrayList<BatchShipmentItem>();
	private ArrayList<String> ASRItems = new ArrayList<String>();

	private STBatchShipmentManager() {
	}

	/**
	 * Returns CreateItemForRefNo (default true) only when refs are required and the barcode counts
	 * as a carrier ref. With a null regex, isValidBarcode is true, so every barcode counts.
	 */
	public static boolean shouldCreateShipmentItemForBarcode(Context context, String barcode) {

		SharedPreferences prefs = ShiptrackApp.getSharedPrefs(context);
		if (prefs.getBoolean("NewShipmentsRequireRefNo", false)) {
			String validCarrierRefBarcodeRegex = prefs.getString("ValidCarrierRefBarcodeRegex", null);
			boolean createItemForRefNo = prefs.getBoolean("CreateItemForRefNo", true);

			if (STBarcodeManager.isValidBarcode(barcode, validCarrierRefBarcodeRegex))
				return createItemForRefNo;
		}

		return true;
	}

	public static String getCurrentStopId(Context context) {
		SharedPreferences prefs = ShiptrackApp.getSharedPrefs(context);
		// The key ends with a space, and clearCurrentStopId must use the identical string.
		// Changing one without the other orphans the stored ID.
		String stopId = prefs.getString("currentStopID ", null);
		// The stop ID is created lazily and kept until cleared. apply() writes in the background,
		// but later reads through the same preferences object see the new value.
		if (stopId == null) {
			SharedPreferences.Editor e = prefs.edit();
			stopId = UUID.randomUUID().toString();
			e.putString("currentStopID ", stopId).apply();
			STLogger.getInstance().logProcess(STBatchShipmentManager.class, "getCurrentStopId", "Generated stop ID '" + stopId + "'");
			Log.d("BatchShpmntMngr", "Generated stop ID '" + stopId + "'");
		}
		return stopId;
	}

	public static void clearCurrentStopId(Context context) {
		SharedPreferences prefs = ShiptrackApp.getSharedPrefs(context);
		SharedPreferences.Editor e = prefs.edit();
		e.remove("currentStopID ").apply();
		STLogger.getInstance().logProcess(STBatchShipmentManager.class, "clearCurrentStopId", "Cleared current stop ID");
		Log.d("BatchShpmntMngr", "Cleared current stop ID");
	}

	/**
	 * Get the Singleton Manager instance
	 *
	 * @return STBatchShipmentManager The Singleton Manager instance
	 */
	public static STBatchShipmentManager getInstance() {
		if (batchShipmentManager == null) {
			synchronized (STBatchShipmentManager.class) {
				if (batchShipmentManager == null) {
					batchShipmentManager = new STBatchShipmentManager();
				}
			}
		}
		return batchShipmentManager;
	}

	/**
	 * Add a new BatchShipmentItem
	 *
	 * @param carrierRef The Carrier Reference
	 * @param itemNo The Item Number
	 * @param itemStatus The Item's Status
	 * @param itemScanned Whether or not the item has been scanned
	 * @param shipmentOptions Options for shipping the item
	 * @param context     The Context
	 *
	 * @return BatchShipmentItem The newly created BatchShipmentItem
	 */
	public BatchShipmentItem addItem(String carrierRef, String itemNo,
									 int itemStatus, Boolean itemScanned,
									 Context context, ItemDetails details,
									 ArrayList<ShipmentOptions> shipmentOptions, String additionalBarcode, ScanType scanType) {
		BatchShipmentItem batchShipmentItem = new BatchShipmentItem();
		batchShipmentItem.setCarrierRef(carrierRef);
		batchShipmentItem.setItemNo(itemNo);
		batchShipmentItem.setItemStatus(itemStatus);
		batchShipmentItem.setItemScanned(itemScanned);
		batchShipmentItem.setItemDetails(details);
		batchShipmentItem.setShipmentOptions(shipmentOptions);
		batchShipmentItem.setScanType(scanType);
		batchShipmentItem.setAdditionalBarcode(additionalBarcode);

		STBarcodeManager.determineCODCode(batchShipmentItem, context);

		// New items go to the front. If an equal item already exists, nothing is inserted, and the
		// returned object is not in the list.
		if (!batchShipmentItems.contains(batchShipmentItem))
			batchShipmentItems.add(0, batchShipmentItem);

		return batchShipmentItem;
	}

	/**
	 * Add a new BatchShipmentItem, but determine COD from the provided list of category codes, rather than fetching them from the SharedPrefs.
	 *
	 * @param carrierRef The Carrier Reference
	 * @param itemNo The Item Number
	 * @param itemStatus The Item's Status
	 * @param itemScanned Whether or not the item has been scanned
	 * @param shipmentOptions Options for shipping the item
	 * @param context     The Context
	 *
	 * @return BatchShipmentItem The newly created BatchShipmentItem
	 */
	public BatchShipmentItem addItem(String carrierRef, String itemNo,
	                                 int itemStatus, Boolean itemScanned,
	                                 Context context, ItemDetails details,
	                                 ArrayList<ShipmentOptions> shipmentOptions,
	                                 String additionalBarcode, ScanType scanType,
	                                 ArrayList<STScanCategory> scanCategories) {
		BatchShipmentItem batchShipmentItem = new BatchShipmentItem();
		batchShipmentItem.setCarrierRef(carrierRef);
		batchShipmentItem.setItemNo(itemNo);
		batchShipmentItem.setItemStatus(itemStatus);
		batchShipmentItem.setItemScanned(itemScanned);
		batchShipmentItem.setItemDetails(details);
		batchShipmentItem.setShipmentOptions(shipmentOptions);
		batchShipmentItem.setScanType(scanType);
		batchShipmentItem.setAdditionalBarcode(additionalBarcode);

		// Same as the other addItem, but COD is resolved from the given categories, or from
		// preferences when they are null.
		STBarcodeManager.determineCODCode(batchShipmentItem, context, scanCategories);

		if (!batchShipmentItems.contains(batchShipmentItem))
			batchShipmentItems.add(0, batchShipmentItem);

		return batchShipmentItem;
	}

	/**
	 * Add a new BatchShipmentItem or merge it into an existing one
	 *
	 * @param carrierRef The Carrier Reference
	 * @param itemNo The Item Number
	 * @param itemStatus The Item's Status
	 * @param itemScanned Whether or not the item has been scanned
	 * @param shipmentOptions Options for shipping the item
	 * @param context     The Context
	 *
	 * @return BatchShipmentItem The newly created or merged BatchShipmentItem
	 */
	public BatchShipmentItem putItem(String carrierRef, String itemNo,
									 int itemStatus, Boolean itemScanned,
									 Boolean overwrite, Context context,
									 ItemDetails details, ArrayList<ShipmentOptions> shipmentOptions,
									 String additionalBarcode, ScanType scanType, boolean isContainer) {
		BatchShipmentItem batchShipmentItem = new BatchShipmentItem();
		batchShipmentItem.setCarrierRef(carrierRef);
		batchShipmentItem.setItemNo(itemNo);
		batchShipmentItem.setItemStatus(itemStatus);
		batchShipmentItem.setItemScanned(itemScanned);
		batchShipmentItem.setItemDetails(details);
		batchShipmentItem.setShipmentOptions(shipmentOptions);
		batchShipmentItem.setScanType(scanType);
		batchShipmentItem.setAdditionalBarcode(additionalBarcode);
		batchShipmentItem.setContainer(isContainer);

		// Looked up before COD is set. With overwrite, the existing entry absorbs the new data and
		// is returned in place of the new object.
		int itemIdx = batchShipmentItems.indexOf(batchShipmentItem);
		STBarcodeManager.determineCODCode(batchShipmentItem, context);
		if (overwrite && itemIdx >=0) {			
			batchShipmentItems.get(itemIdx).mergeWith(batchShipmentItem);
			return batchShipmentItems.get(itemIdx);
		}

		// Without overwrite, or with no equal entry, a new item is always inserted at the front,
		// even if that creates a duplicate.
		batchShipmentItems.add(0, batchShipmentItem);
		return batchShipmentItem;
	}

	/**
	 * @return The {@link #containerShipmentItems} List if it is non-empty, otherwise return {@link #batchShipmentItems}
	 */
	public ArrayList<BatchShipmentItem> getBatchShipmentItems() {
		// Returns the live list, and callers remove from it directly. addItem and putItem always
		// write to batchShipmentItems, so while the container list is non-empty, newly added items
		// are not in the returned list.
		if (containerShipmentItems != null && !containerShipmentItems.isEmpty()) {
			return containerShipmentItems;
		}

		return batchShipmentItems;
	}

	/**
	 * Builds a new list each call, so changing it does not affect the stored lists.
	 */
	public ArrayList<BatchShipmentItem> getScannedBatchShipmentItems(){
		ArrayList<BatchShipmentItem> batchShipmentItems = getBatchShipmentItems();
		ArrayList<BatchShipmentItem> scanned = new ArrayList<BatchShipmentItem>();
		for(BatchShipmentItem ship : batchShipmentItems){
			if(ship.getItemScanned()){
				scanned.add(ship);
			}
		}
		return scanned;
	}

	/**
	 * Sets the container to exactly the list that was passed in.
	 * @param batchShipmentItems The list of batch shipment items to set as the current container.
	 */
	public void setContainerShipmentItems(ArrayList<BatchShipmentItem> batchShipmentItems) {
		// Marks every passed item scanned, then keeps the passed list itself, so later changes by
		// the caller show up here.
		for (BatchShipmentItem item : batchShipmentItems) {
			item.setItemScanned(true);
		}

		this.containerShipmentItems = batchShipmentItems;
	}

	public void setBatchShipmentItems(ArrayList<BatchShipmentItem> batchShipmentItems) {
		this.batchShipmentItems = batchShipmentItems;
	}

	public ArrayList<String> getASRItems() {
		return ASRItems;
	}

	public void setASRItems(ArrayList<String> items) {
		ASRItems = items;
	}

	public void addASRItem(String item) {
		ASRItems.add(item);
	}
	
	/**
	 * Clears either the batchShipmentItems, or the containerShipmentItems list, depending on whether or not there is items in the {@link #containerShipmentItems} list.
	 */
	public void clear() {
		// Clears only one list. A second call is needed to clear batchShipmentItems after the
		// container list has been emptied.
		if (containerShipmentItems != null && !containerShipmentItems.isEmpty()) {
			containerShipmentItems.clear();
			return;
		}

		if (batchShipmentItems != null)
			batchShipmentItems.clear();
	}

	public void clearASR() {
		ASRItems.clear();
	}

	public void clearContainerShipmentItems() {
		if (containerShipmentItems != null)
			containerShipmentItems.clear();
	}
	
}
