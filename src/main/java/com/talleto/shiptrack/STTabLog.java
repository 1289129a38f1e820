/*
 * Shows a log of scans in an expandable list with two groups: unsynced scans, oldest first and
 * with their count, then synced scans, newest first. The list is rebuilt on a background thread
 * when the view is created and whenever a "Scan Synced" local broadcast arrives, and view changes
 * are posted back to the UI thread. Each rebuild also refreshes the tab badge with the unsynced
 * count. Tapping a synced row broadcasts "Check Barcode" with that scan's carrier reference and
 * switches navigation to item 2.
 */
package com.talleto.shiptrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.object_daos.ScanDAO;
import com.talleto.shiptrack.object_models.Scan;
import com.talleto.shiptrack.utilities.DateWithOffset;
import com.talleto.shiptrack.utilities.STConstants;
import com.talleto.shiptrack.views.ExpandableListAdapter;
import com.talleto.shiptrack.views.ExpandableListChild;
import com.talleto.shiptrack.views.ExpandableListGroup;
import com.talleto.shiptrack.views.FragmentWithBadge;

import java.util.ArrayList;

public class STTabLog extends FragmentWithBadge {
	
	private View rootView;
	private ArrayList<Scan> unsyncedScans;
	private ArrayList<Scan> syncedScans;
	private ExpandableListAdapter adapter;
	/**
	 * Key 0 holds the unsynced group and key 1 the synced group, so a group's key matches the
	 * groupPosition tested in the click handler.
	 */
	private SparseArray<ExpandableListGroup> groups = new SparseArray<>();
	private ScanDAO scanDAO;
	private ExpandableListView listView;

	/**
	 * Each "Scan Synced" broadcast triggers a full rebuild of both groups off the UI thread.
	 */
	private BroadcastReceiver updateScanLogListBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateScanLogListAsync();
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sttablog, container, false);

		listView = rootView.findViewById(R.id.log_listView);

		// listView is assigned before this call, so the rebuild can attach its adapter to it.
		updateScanLogListAsync();

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so the DAO exists before the first rebuild queries
		// it.
		scanDAO = new ScanDAO(getActivity());
		// Register the local broadcast receiver
		IntentFilter scanSyncedFilter = new IntentFilter("Scan Synced");
		// Registered on the application context, and the same receiver instance is unregistered in
		// onDestroy.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(updateScanLogListBroadcastReceiver,scanSyncedFilter);
	}

	private void updateScanLogListAsync() {
		// Starts a new thread on every call; only the badge and adapter updates are posted back to
		// the UI thread.
		new Thread(new Runnable() {
			public void run() {
				updateScanLogList();
			}
		}).start();
	}

	private void updateScanLogList(){
		try {
			updateTabBadge();
			
			unsyncedScans = scanDAO.getAll("unsynced", "ASC");
			syncedScans = scanDAO.getAll("synced", "DESC");
			
			ExpandableListGroup unsyncedScansGroup = new ExpandableListGroup(getResources().getString(R.string.listgroup_log_name_unsync) + " (" + unsyncedScans.size() + ")", false);
			// Unlike the unsynced header, this one shows the constant kMaxScans rather than the
			// number of synced rows loaded.
			ExpandableListGroup syncedScansGroup = new ExpandableListGroup(getResources().getString(R.string.listgroup_log_name_sync) + " (" + STConstants.kMaxScans + " " + getResources().getString(R.string.listgroup_log_name_latest) + ")", false);
			
			if (unsyncedScans.size() > 0) {
				for (int i=0; i<unsyncedScans.size(); i++){
					// Scans that are null or have no type get no row.
					if (unsyncedScans.get(i) != null && unsyncedScans.get(i).getType() != null) {
						String scanType = getScanTypeTitle(unsyncedScans.get(i));
						unsyncedScansGroup.addChild(getChild(unsyncedScans.get(i), scanType));
					}
				}
			}
			else { unsyncedScansGroup.addChild(new ExpandableListChild(getString(R.string.no_logs), false)); }
			
			// The rows of the synced group, in the order shown, so a tap finds its own scan.
			final ArrayList<Scan> shownSyncedScans = new ArrayList<Scan>();
			if (syncedScans.size() > 0) {
				for (int i=0; i<syncedScans.size(); i++){
					if (syncedScans.get(i) != null && syncedScans.get(i).getType() != null) {
						String scanType = getScanTypeTitle(syncedScans.get(i));
						syncedScansGroup.addChild(getChild(syncedScans.get(i), scanType));
						shownSyncedScans.add(syncedScans.get(i));
					}
				}
			}
			// Both groups go to fixed keys on every rebuild, and a new adapter is built over the
			// same groups array.
			groups.append(0, unsyncedScansGroup);
			groups.append(1, syncedScansGroup);
			
			adapter = new ExpandableListAdapter(getActivity(), groups);
			if (listView != null) {
				listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
												long id) {

						try {
							// childPosition indexes the rows shown in the synced group; for an
							// unsynced tap the lookup's result is discarded, because the group
							// test below fails.
							String ref = shownSyncedScans.get(childPosition).getCarrierRef();
							// Only synced rows act on a tap, and bulk or add-items references are
							// ignored.
							if (groupPosition == 1 && !ref.contains(getString(R.string.bulk_scan)) && !ref.contains(getString(R.string.add_items_to_job))) {
								Intent intent = new Intent("Check Barcode");
								intent.putExtra("carrierRef", ref);
								LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
								
								getActivity().getActionBar().setSelectedNavigationItem(2);
							}
						}
						catch (Exception e) {}
						
						// Returning true marks every child tap as handled, whether or not it
						// broadcast anything.
						return true;
					}
				});

				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						listView.setAdapter(adapter);
					}
				});
			}
		} catch (Exception e) {
			// Any failure during the rebuild is only logged, and the list keeps its previous
			// adapter.
			STLogger.getInstance().logToConsole("STTabLog", "Failed to update list : " + e.toString());
		}
	}


	/**
	 * The V2 and older type strings share a title, and any unlisted type falls back to the generic
	 * scan label.
	 */
	private String getScanTypeTitle (Scan currentScan) {
		String scanType;
		switch (currentScan.getType()) {
			case "Item PhotoV2":
			case "Item Photo":
				scanType = getString(R.string.item_photo);
				break;

			case "Shipment PhotoV2":
			case "Shipment Photo":
				scanType = getString(R.string.manifest_photo);
				break;

			case "Update Items":
				scanType = getString(R.string.shipment_exception);
				break;

			default:
				scanType = getString(R.string.scan);
				break;
		}
		return scanType;
	}

	/**
	 * A reference containing a comma, such as "A1,B2", is shown as the bulk scan label, while
	 * "ABC123" gives "<b>ABC123</b><br />" followed by the local date, " - " and the type title.
	 */
	private ExpandableListChild getChild (Scan currentScan, String scanType) {
		DateWithOffset dateWithOffset = new DateWithOffset();
		String offsetDate = dateWithOffset.offsetInLocalTime(currentScan.getDate());
		String carrierRef = "";
		if (currentScan.getCarrierRef().contains(",")) {
			carrierRef = getString(R.string.bulk_scan);
		}
		else if (currentScan.getCarrierRef().equals(getString(R.string.bulk_scan))) {
			carrierRef = getString(R.string.bulk_scan);
		}
		else {
			carrierRef = currentScan.getCarrierRef();
		}
		return new ExpandableListChild("<b>" + carrierRef + "</b><br />" + offsetDate + " - " + scanType, false);
	}

	private void updateTabBadge() {
		if (getActivity() != null) {
			// Queries the unsynced count separately from the list query in updateScanLogList.
			int unsyncedCount = scanDAO.getNumberOfUnsyncedScans();
			String unsyncedCountString = unsyncedCount + "";
			int visibility = View.GONE;
			if (unsyncedCount > 0) {
				// For example, 150 unsynced scans show "99+", and 0 leaves the text "0" with the
				// badge hidden.
				if (unsyncedCount > 99) {
					unsyncedCountString = "99+";
				}
				visibility = View.VISIBLE;
			}

			final String finalUnsyncedCountString = unsyncedCountString;
			final int finalVisibility = visibility;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// badge is inherited from FragmentWithBadge and may not be set yet, so the
					// update is skipped when it is null.
					if (badge != null) {
						badge.setText(finalUnsyncedCountString);
						badge.setVisibility(finalVisibility);
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so broadcasts stop reaching this fragment once it
		// is destroyed.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(updateScanLogListBroadcastReceiver);
	}
}
