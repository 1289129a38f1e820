/*
 * An activity that lets the user load dispatch items by scanning barcodes, showing them in an
 * expandable list with two groups: loaded items and items not yet loaded. Barcodes come from the
 * text field (Enter key), the camera scanner activity and the KDC scanner callback, and all of
 * them go to checkDispatchAssignment with a matching ScanType. The loadedItems and unloadedItems
 * lists are shared by the activity and its adapter, which reads them directly, so any change to
 * them must be followed by notifyDataSetChanged. A long press switches the list into
 * multiple-choice mode, which changes the action-bar buttons and what Back does. Results from
 * child activities are sorted by request code in onActivityResult.
 */
package com.talleto.shiptrack;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STDevicesManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STManifestPhotosManager;
import com.talleto.shiptrack.managers.STSonimKDCManager;
import com.talleto.shiptrack.object_daos.DispatchJobDAO;
import com.talleto.shiptrack.object_daos.DispatchJobGroupDAO;
import com.talleto.shiptrack.object_daos.DispatchJobItemDAO;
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
 * 
 * This screen allows user to load dispatch items by scanning their barcodes
 */
public class STDispatchLoading extends STBatchShipmentHelper implements KDCBarcodeDataReceivedListener,
		KDCConnectionListenerEx {

	/**
	 * Request code for the STScanner activity; onActivityResult matches on it to read the scanned
	 * "barcode" extra.
	 */
	private static final int CAMERA_SCAN = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stdispatch_loading);

		// The lists must be loaded before the adapter is built at the end of onCreate, because the
		// adapter constructor reads both list sizes to build its group titles.
		loadShipmentItems(savedInstanceState);		
		// The action bar must be set up before initialiseListView, because that method calls
		// updateCustomActionBar, which dereferences customActionBar.
		initializeActionBar();
		initialiseProgressBar();
		initializeTxtBarcode();
		initialiseScanButton();
		
		dispatchJobDAO = new DispatchJobDAO(this);
		dispatchJobItemDAO = new DispatchJobItemDAO(this);
		dispatchJobGroupDAO = new DispatchJobGroupDAO(this);
		// If the preference key is absent, the default is false.
		carrierRefRequired = ShiptrackApp.getSharedPreferences().getBoolean("NewShipmentsRequireRefNo", false);
		dispatchLoadingAdapter = new DispatchLoadingAdapter();
		initialiseListView();
		updateCustomActionBar();
		
		STBatchShipmentManager.getCurrentStopId(this);

		ListenForBarcode();
	}
	
	/**
	 * Wires the two gestures: a long press starts multi-selection, and a child click either
	 * toggles a check or opens the context menu for one item.
	 */
	private void initialiseListView() {
		listView = findViewById(R.id.dispatch_loading_listView);
		listView.setAdapter(dispatchLoadingAdapter);
		listView.setFocusable(false);
		listView.setItemsCanFocus(false);
		registerForContextMenu(listView);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// In multiple-choice mode a long press does nothing, but it still returns true so
				// the event is consumed.
				if (listView.getChoiceMode() != ExpandableListView.CHOICE_MODE_MULTIPLE) {
					Object o = listView.getItemAtPosition(position);
					// getItemAtPosition returns an ExpandableListGroup for a header row, so a long
					// press on a header returns false and is not handled here.
					if (o instanceof BatchShipmentItem) {
						// setSelectable switches to multiple-choice mode only when some scan code
						// applies to items; otherwise the check below has no effect, but the
						// selection is still recorded.
						setSelectable(true);
						listView.setItemChecked(position, true);
						BatchShipmentItem itemSelected = (BatchShipmentItem) o;
						if (itemSelected != null) {
							updateSelection(itemSelected.getItemNo(), true);
						}
					} else {
						return false;
					}
				}
				return true;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				if (listView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE) {
					// Checked state is indexed by flat list position, so the group/child pair is
					// converted first. Because every group stays expanded, with 3 loaded items,
					// child 1 of group 1 is at flat position 6 (header 0, children 1 to 3, header
					// 4, children 5 and 6).
					long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
					int flatListPosition = listView.getFlatListPosition(packedPosition);
					boolean checkStatus = listView.getCheckedItemPositions().get(flatListPosition);
					// Toggles the check and stores the same new value in selectionHash, keyed by
					// item number.
					listView.setItemChecked(flatListPosition, !checkStatus);

					BatchShipmentItem itemSelected = (BatchShipmentItem) listView.getItemAtPosition(flatListPosition);
					if (itemSelected != null) {
						updateSelection(itemSelected.getItemNo(), !checkStatus);
					}
				} else {
					// Group 0 is loadedItems and any other group is unloadedItems. selectedItem is
					// then read by the context-menu actions, such as removeItems.
					if (groupPosition == 0) {
						selectedItem = loadedItems.get(childPosition);
					} else {
						selectedItem = unloadedItems.get(childPosition);
					}

					/* Show context menu */
					openContextMenu(listView);
				}

				return true;
			}
		});

		// Sets the action-bar buttons for the current choice mode.
		updateCustomActionBar();
	}

	private void initialiseScanButton() {
		btnScan = findViewById(R.id.dispatch_loading_btn_scan);
		btnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The scan result comes back through onActivityResult with CAMERA_SCAN.
				Intent camIntent = new Intent(STDispatchLoading.this, STScanner.class);
				startActivityForResult(camIntent, CAMERA_SCAN);
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
	}

	private void initialiseProgressBar() {
		progressBar = findViewById(R.id.dispatch_loading_progress_bar);
		// INVISIBLE keeps the bar's layout space, so the screen does not shift when it is shown.
		progressBar.setVisibility(View.INVISIBLE);
	}

	private void initializeTxtBarcode() {
		txtBarcode = findViewById(R.id.dispatch_loading_txt_barcode);
		txtBarcode.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-up event on the "enter" button
				if ((event != null) && (event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(txtBarcode.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					checkDispatchAssignment(txtBarcode.getText().toString(), ScanType.MANUAL);
					// Focus goes back to the field so the next entry lands there without a tap.
					txtBarcode.requestFocus();
					return true;
				}
				return false;
			}
		});
		txtBarcode.requestFocus();
	}

	private void initializeActionBar() {
		ActionBar actionBar = this.getActionBar();

		// getActionBar can return null; then customActionBar is never assigned.
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbar_layout_with_back);

			customActionBar = new CustomActionBar(findViewById(R.id.actionbar_text),
					findViewById(R.id.actionbar_back), findViewById(R.id.actionbar_next));
			customActionBar.setTitle(this.getTitle());
		}
	}

	/**
	 * Saved state wins over intent extras, so lists changed before the activity was recreated are
	 * restored instead of the original ones. Exceptions are logged and swallowed, which leaves the
	 * lists as they were, and both lists are then written through batchShipmentItemDAO in either
	 * case.
	 */
	private void loadShipmentItems(Bundle savedInstanceState) {
		/*
		 * Load the bundle.
		 */
		try {
			if (savedInstanceState != null){
				loadExtras(savedInstanceState);
			} else if (getIntent() != null && getIntent().getExtras() != null){
				loadExtras(getIntent().getExtras());
			} else {
				/* Error no intent detected */
				STLogger.getInstance().logToConsole("STDispatchLoading", "Couldn't load sent extras");
			}
		} catch (Exception e) {
			/* Error loading the sent extras due to an exception */
			STLogger.getInstance().logToConsole("STDispatchLoading", "Error loading sent extras");
		}
		
		batchShipmentItemDAO.saveBatchShipmentItems(unloadedItems);
		batchShipmentItemDAO.saveBatchShipmentItems(loadedItems);
	}
	
	@Override
	protected void saveScreenID() {
		lastUsedScreenDAO.save(2);
	}
	
	/**
	 * Key "unloadedItems" fills unloadedItems and key "loadedItems" fills loadedItems. A missing
	 * key keeps the list already held.
	 */
	private void loadExtras(Bundle extras) {
		ArrayList<BatchShipmentItem> dispatchUnloadedItems = extras.getParcelableArrayList("unloadedItems");
		if (dispatchUnloadedItems != null) {
			unloadedItems = dispatchUnloadedItems;
		}
		ArrayList<BatchShipmentItem> dispatchLoadedItems = extras.getParcelableArrayList("loadedItems");
		if (dispatchLoadedItems != null) {
			loadedItems = dispatchLoadedItems;
		}
	}
	
	/**
	 * Re-stores the current flag for itemNo, or false when no entry exists. For example, an
	 * unknown item "A1" gets A1 -> false, and an item already true stays true.
	 */
	private void updateSelection(String itemNo) {
		boolean isSelected = false;
		if (selectionHash.containsKey(itemNo)) {
			isSelected = selectionHash.get(itemNo);
		}
		updateSelection(itemNo, isSelected);
	}
	
	private void updateSelection(String itemNo, boolean isSelected) {
		selectionHash.put(itemNo, isSelected);
	}
	
	/**
	 * Chooses between two button sets. In multiple-choice mode the buttons are Cancel, which runs
	 * onBackPressed to leave selection mode, and Actions. Otherwise they are Back and Next.
	 */
	private void updateCustomActionBar() {
		if (listView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE) {
			customActionBar.showLeftButton(getString(R.string.menu_cancel_button), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
			customActionBar.showRightButton(getString(R.string.menu_actions_button), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					/* Show context menu */
					registerForContextMenu(customActionBar.getRightButton());
					openContextMenu(customActionBar.getRightButton());
					unregisterForContextMenu(customActionBar.getRightButton());
				}
			});
			
		} else {
			customActionBar.showLeftButton(getString(R.string.action_bar_back_btn), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			customActionBar.showRightButton(getString(R.string.action_bar_next), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Next steps
					if (!touchDisabled) {
						// There are three outcomes: nothing loaded shows a warning only; some
						// items still unloaded asks for confirmation before goToShipmentUpdate;
						// otherwise it continues at once. If loadedItems is null, both checks fail
						// and it goes straight to goToShipmentUpdate.
						if (loadedItems != null && loadedItems.size() <= 0) {

							AlertDialog.Builder builder = new AlertDialog.Builder(STDispatchLoading.this);

							builder.setTitle(R.string.alert_msg_title_no_items_loaded);
							builder.setMessage(R.string.alert_msg_message_no_items_loaded);

							builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok), null);

							builder.show();

						} else {
							if (loadedItems != null && unloadedItems.size() > 0) {
								final AlertDialog.Builder builder = new AlertDialog.Builder(STDispatchLoading.this);
								builder.setTitle(getResources().getString(R.string.alert_msg_title_shipmentupdate));
								builder.setMessage(getResources().getString(
										R.string.alert_msg_message_notallscanned));
								builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												goToShipmentUpdate();
											}
										});
								builder.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel),
										null);
								builder.show();
							} else {
								goToShipmentUpdate();
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Multiple-choice mode is entered only if the "scanCategories" preference, parsed from JSON,
	 * holds at least one scan code that applies to items. A null parse result becomes an empty
	 * list, which leaves the mode unchanged.
	 */
	private void setSelectable(boolean selectable) {
		if (selectable) {
			Gson gson = new GsonBuilder().create();
			String json = ShiptrackApp.getSharedPreferences().getString("scanCategories", "");
			Type type = new TypeToken<List<STScanCategory>>() {}.getType();
			ArrayList<STScanCategory> categories = gson.fromJson(json, type);
			if (categories == null)
				categories = new ArrayList<STScanCategory>();
			boolean scanCodesAvailable = false;
			for (STScanCategory category : categories) {
				for (STScanCode scanCode : category.getItemCodes()) {
					if (scanCode.isApplicableToItems()) {
						scanCodesAvailable = true;
						// The break leaves only the inner loop; the outer loop keeps running, but
						// the flag is already true.
						break;
					}
				}
			}
			if (scanCodesAvailable) {
				listView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
			}
		} else {
			listView.setChoiceMode(ExpandableListView.CHOICE_MODE_NONE);
		}
		// Runs for both branches, so the buttons always match the mode that was just set.
		updateCustomActionBar();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// scanThreadRunning is true between onResume and onPause.
		scanThreadRunning = true;
		if (STDevicesManager.getInstance().getConnectSonimKDC()) {
			// The start result is kept because onKeyDown triggers KDC scans only if the scanner
			// started.
			sonimKDCScannerStarted = STSonimKDCManager.getInstance().start(this, this);
		}
		// The SPP reconnect runs on its own thread so onResume does not wait for it.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				SPPScanner.getInstance().reconnect();
			}
		});
		t.start();

		ListenForBarcode();

		// The flag is reset on resume so the first camera-key press after returning triggers a
		// scan.
		yellowButtonReleased = true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		scanThreadRunning = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		STLogger.getInstance().logToConsole(keyEvent.toString(), keyCode + "");
		// Each camera-key press triggers one KDC scan. The flag is cleared on the first key-down,
		// so repeated key-downs while the key is held do nothing until onKeyUp sets it again. The
		// event is always passed on to super.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			if (sonimKDCScannerStarted) {
				if (yellowButtonReleased) {
					STSonimKDCManager.getInstance().scan();
					yellowButtonReleased = false;
				}
			}
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		STLogger.getInstance().logToConsole(keyEvent.toString(), keyCode + "");
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			yellowButtonReleased = true;
		}
		return super.onKeyUp(keyCode, keyEvent);
	}
	
	@Override
	public void removeItems() {
		// Removes every item whose carrier reference matches selectedItem, from both lists and
		// from the DAO. Matches are collected first and removed with removeAll, so neither list
		// changes while it is being iterated.
		ArrayList<BatchShipmentItem> toRemove = new ArrayList<BatchShipmentItem>();
		for (BatchShipmentItem item : loadedItems) {
			if (item.getCarrierRef().equals(selectedItem.getCarrierRef())) {
				toRemove.add(item);
				batchShipmentItemDAO.delete(item);
			}
		}
		loadedItems.removeAll(toRemove);
		toRemove.clear();
		for (BatchShipmentItem item : unloadedItems) {
			if (item.getCarrierRef().equals(selectedItem.getCarrierRef())) {
				toRemove.add(item);
				batchShipmentItemDAO.delete(item);
			}
		}
		unloadedItems.removeAll(toRemove);
		// indexOf finds only the first matching item number, so at most one ASR entry is removed.
		int itemIndex = STBatchShipmentManager.getInstance().getASRItems().indexOf(selectedItem.getItemNo());
		if (itemIndex > -1) {
			STBatchShipmentManager.getInstance().getASRItems().remove(itemIndex);
		}
		// selectedItem is replaced with an empty item rather than null.
		selectedItem = new BatchShipmentItem();
		updateExistingShipmentListView();
	}
	
	@Override
	public void onBackPressed() {
		// There are three cases. In selection mode, Back only leaves selection mode. With nothing
		// loaded, it clears the stored items, returns POP_TO_ROOT_SHIPMENT_COMPLETE and closes.
		// Otherwise it asks for confirmation first.
		if (listView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE) {
			listView.clearChoices();
			setSelectable(false);

			if (dispatchLoadingAdapter != null) {
				dispatchLoadingAdapter.notifyDataSetChanged();
			}
		} else if (loadedItems.size() == 0) {
			batchShipmentItemDAO.deleteAllBatchShipmentItems();

			setResult(STUpdateShipment.POP_TO_ROOT_SHIPMENT_COMPLETE);
			super.onBackPressed();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(STDispatchLoading.this);
			builder.setTitle(getResources().getString(R.string.alert_msg_title_shipmentitem));
			builder.setMessage(getResources().getString(R.string.alert_msg_message_backpress));
			builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Emptying loadedItems before calling onBackPressed again makes that
							// call take the nothing-loaded branch, which then clears storage and
							// closes the screen.
							loadedItems.clear();

							STDevicesManager.getInstance().reset();
							batchShipmentItemDAO.deleteAllBatchShipmentItems();
							overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
							onBackPressed();
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.alert_msg_option_no), null);
			builder.show();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* Check the requesting activity returned successfully */
		if (resultCode == RESULT_OK) {
			// Every request-code branch runs only for RESULT_OK. For request 100, the user is
			// asked to save or discard the new manifest photos held by STManifestPhotosManager,
			// and nothing is asked when there are none.
			if (requestCode == 100) {
				final ArrayList newPhotos = STManifestPhotosManager.getInstance().getNewPhotos();
				if (newPhotos.size() > 0) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(STDispatchLoading.this);
					builder.setTitle(getResources().getString(R.string.alert_msg_title_shipmentmanifest));
					builder.setMessage(getResources().getString(R.string.alert_msg_message_shipmentmanifest));
					builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_save),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									savePhotosAsync(newPhotos);
								}
							});
					builder.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									disposeOfPhotosAsync(newPhotos);
								}
							});
					builder.show();
				}
			} else if (requestCode == CAMERA_SCAN) {
				STLogger.getInstance().logToConsole("Scan Barcode", data.getStringExtra("barcode"));
				// The selection is cleared before the scanned barcode is checked.
				clearSelection();

				checkDispatchAssignment(data.getStringExtra("barcode"), ScanType.CAMERA);
			} else if (requestCode == 300) {
				AlertDialog.Builder builder = new AlertDialog.Builder(STDispatchLoading.this);
				builder.setTitle(getResources().getString(R.string.alert_msg_title_shipmentitem));
				builder.setMessage(getResources().getString(R.string.alert_msg_message_shipmentdamaged));
				builder.setPositiveButton(getResources().getString(R.string.alert_msg_option_save),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// In the adapter's status mapping, 2 is shown as damaged. The new
								// photos are saved under the item's number and carrier reference,
								// and then the item is saved.
								selectedItem.setItemStatus(2);
								saveItemPhotosAsync(STManifestPhotosManager.getInstance().getNewPhotos(), 
										selectedItem.getItemNo(), selectedItem.getCarrierRef()); 
								saveItem(selectedItem);
							}
						});
				builder.setNegativeButton(getResources().getString(R.string.alert_msg_option_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final ArrayList newPhotos = STManifestPhotosManager.getInstance()
										.getNewPhotos();
								disposeOfPhotosAsync(newPhotos);
							}
						});
				builder.show();
			} else if (requestCode == 700 && data != null) {
				STScanCode scanCode = data.getParcelableExtra("scanCode");
				if (scanCode != null) {
					if (scanCode.isApplicableToItems() && scanCode.isApplicableToItemsRemoveItems()) {
						SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
						// Flat positions are loaded header 0, loaded children 1 to L, unloaded
						// header L+1 and unloaded children from L+2. For example, with L = 3,
						// unloaded child 0 is at position 5. The unloaded items are removed first
						// because this offset uses the loaded count from before any loaded items
						// are removed.
						int unloadedOffset = loadedItems.size() + 2; // 2 = loadedItemsGroup & unloadedItemsGroup
						// Removal goes from the highest index down, so removing an item does not
						// shift the indexes still to be checked.
						for (int removePosition = unloadedItems.size(); removePosition >= 0; removePosition--) {
							if (checkedItems.get(removePosition + unloadedOffset)) {
								unloadedItems.remove(removePosition);
							}
						}
						for (int removePosition = loadedItems.size(); removePosition >= 0; removePosition--) {
							if (checkedItems.get(removePosition + 1)) { // 1 = loadedItemsGroup
								loadedItems.remove(removePosition);
							}
						}
					}

					// Selection mode ends once a scan-code action has been applied.
					if (listView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE) {
						listView.clearChoices();
						setSelectable(false);
					}

					if (dispatchLoadingAdapter != null) {
						dispatchLoadingAdapter.notifyDataSetChanged();
						// refreshCount rebuilds the group titles so their counts match the changed
						// lists.
						dispatchLoadingAdapter.refreshCount();
					}
				}
			}
		} else if (resultCode == STUpdateShipment.POP_TO_ROOT_SHIPMENT_COMPLETE) {
			// The pop-to-root result is passed up the chain. This screen finishes and resets the
			// speed-mode and batch-scan-screen flags.
			setResult(resultCode);
			finish();
			STDevicesManager.getInstance().setIsSpeedModeOn(false);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			STDevicesManager.getInstance().setBatchScanScreenOpen(false);
		}

		// This runs for every result, including ones not handled above.
		turnProgressBarOff();
	}
	
	@Override
	public void BarcodeDataReceived(final KDCData kdcData) {
		/* Check the data isn't empty */
		if (kdcData.GetData().length() > 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					checkDispatchAssignment(kdcData.GetData(), ScanType.SCANNER);
				}
			});
		}
	}

	@Override
	public void ConnectionChanged(int status) {
		// 6 = connected state
		final String connectionStatus = status == 6 ? "Connected" : "";
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				STLogger.getInstance().logToConsole("Connection", connectionStatus);
			}
		});
	}
	
	/**
	 * The adapter has two fixed groups: 0 is loadedItems and 1 is unloadedItems. Both are read
	 * straight from the activity's fields. The group titles carry counts; for example, 2 loaded
	 * and 3 unloaded give "<scanned> (2 <of> 5)" and "<not scanned> (3)".
	 */
	protected class DispatchLoadingAdapter extends BaseExpandableListAdapter {
		private ExpandableListGroup loadedItemsGroup;
		private ExpandableListGroup unloadedItemsGroup;

		public DispatchLoadingAdapter() {
			super();
			loadedItemsGroup = new ExpandableListGroup(getResources().getString(
					R.string.listgroup_loaddispatch_name_scanned)
					+ " (" + loadedItems.size() + " "
					+ getResources().getString(R.string.listgroup_batchscan_name_of) + " "
					+ (loadedItems.size() + unloadedItems.size()) + ")", false);
			unloadedItemsGroup = new ExpandableListGroup(getResources().getString(
					R.string.listgroup_loaddispatch_name_notscanned)
					+ " (" + unloadedItems.size() + ")", false);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (groupPosition == 0) {
				return loadedItems.get(childPosition);
			} else if (groupPosition == 1) {
				return unloadedItems.get(childPosition);
			}
			// For a group other than 0 or 1, the Integer 0 is returned instead of an item.
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are just positions; hasStableIds returns false, so ids are not expected to
			// follow items when the lists change.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// If the position is out of range, the empty item is used so a row is still built. A
			// new CheckableScanLayout is created on every call, and convertView is not reused.
			BatchShipmentItem item = new BatchShipmentItem();

			if (groupPosition == 0 && loadedItems.size() > 0) {
				if (childPosition < loadedItems.size()) {
					item = loadedItems.get(childPosition);
				}
			} else if (groupPosition == 1 && unloadedItems.size() > 0) {
				if (childPosition < unloadedItems.size()) {
					item = unloadedItems.get(childPosition);
				}
			}

			View v = new CheckableScanLayout(STDispatchLoading.this);
			TextView itemNo = v.findViewById(R.id.item_no);
			TextView statusLabel = v.findViewById(R.id.carrier_ref);
			TextView additionalBarcode = v.findViewById(R.id.additional_barcode);
			additionalBarcode.setVisibility(View.GONE);
			View mainLayout = v.findViewById(R.id.main_layout);

			if (item != null) {
				itemNo.setText(item.getItemNo());

				// Status 0 = none, 3 = radio scanned, -1 = new, 2 = damaged, 1 = missing
				if (item.getItemStatus() == 0 || item.getItemStatus() == 3) {
					// Statuses 0 and 3 show no label. Statuses -1, 2 and 1 show new, damaged and
					// missing. Any other value shows the label with whatever text it already
					// holds.
					statusLabel.setVisibility(View.GONE);
				} else {
					statusLabel.setVisibility(View.VISIBLE);
					if (item.getItemStatus() == -1) {
						statusLabel.setText(getResources().getString(R.string.scanned_item_type_new));
					} else if (item.getItemStatus() == 2) {
						statusLabel.setText(getResources().getString(R.string.scanned_item_type_damaged));
					} else if (item.getItemStatus() == 1) {
						statusLabel.setText(getResources().getString(R.string.scanned_item_type_mssing));
					}
				}
			} else {
				Log.d("loadJob", "item = null");
			}

			// Loaded rows get a fixed opaque background and bold white text; unloaded rows get
			// normal grey text.
			if (groupPosition == 0) {
				/* Highlight the loaded items. */
				mainLayout.setBackgroundColor(0xFFED7020);
				itemNo.setEnabled(true);
				itemNo.setTextColor(Color.WHITE);
				itemNo.setTypeface(null, Typeface.BOLD);
				if (statusLabel != null){
					statusLabel.setEnabled(true);
					statusLabel.setTextColor(Color.BLACK);
				}
			} else {
				itemNo.setTypeface(null, Typeface.NORMAL);
				itemNo.setTextColor(Color.GRAY);
			}
			itemNo.setTextSize(16);
			v.setEnabled(true);
			// Titles are refreshed each time a row is drawn, so the header counts keep up with the
			// lists.
			refreshCount();
			((CheckableScanLayout) v).setCheckable(listView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE);
			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition == 0) {
				return loadedItems.size();
			} else if (groupPosition == 1) {
				return unloadedItems.size();
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if (groupPosition == 0) {
				return loadedItemsGroup;
			} else if (groupPosition == 1) {
				return unloadedItemsGroup;
			}
			return 0;
		}
		
		@Override
		public void onGroupCollapsed(int groupPosition) {
			// Groups are re-expanded in getGroupView
			super.onGroupCollapsed(groupPosition);
		}
		
		@Override
		public void onGroupExpanded(int groupPosition) {
			// All groups should stay expanded
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// There are always exactly two groups, even when a list is empty.
			return 2;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// A hidden group uses a separate layout with no title text.
			ExpandableListGroup group = (ExpandableListGroup) getGroup(groupPosition);
			View view;

			if (!group.isHidden()) {
				view = getLayoutInflater().inflate(R.layout.expandable_listrow_group, null);
				CheckedTextView ctv = (CheckedTextView) view;
				ctv.setText(group.getString());
			} else {
				view = getLayoutInflater().inflate(R.layout.expandable_listrow_group_hidden, null);
			}

			((ExpandableListView) parent).expandGroup(groupPosition);
			// expandGroup runs on every draw, so a group cannot stay collapsed, and header clicks
			// are switched off.
			view.setClickable(false);
			view.setOnClickListener(null);
			refreshCount();

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Also updates the shared totalItems field with the sum of both list sizes.
		 */
		protected void refreshCount() {
			totalItems = loadedItems.size() + unloadedItems.size();
			loadedItemsGroup.setString(getResources().getString(R.string.listgroup_loaddispatch_name_scanned)
					+ "(" + loadedItems.size() + " " + getResources().getString(R.string.listgroup_batchscan_name_of)
					+ " " + totalItems + ")");
			unloadedItemsGroup.setString(getResources().getString(R.string.listgroup_loaddispatch_name_notscanned)
					+ "(" + unloadedItems.size() + ")");
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Every child is selectable, so child clicks reach the OnChildClickListener set in
			// initialiseListView.
			return true;
		}
	}
}
