/*
 * Shows dispatch jobs in an expandable list: one group per stored job group, plus the ungrouped
 * jobs. It drives the action bar from the job selected in STDispatchManager. Loading runs through
 * STTabDispatchRefresh on its own thread, which hands the sorted groups back to showGroups on the
 * UI thread. A "Dispatch Synced" local broadcast triggers the same reload. A tapped row becomes
 * the selected job, and each change of selection redraws the rows and rebuilds the action bar
 * buttons.
 */
package com.talleto.shiptrack;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STDispatchManager;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.DispatchJob;
import com.talleto.shiptrack.object_models.DispatchJobGroup;
import com.talleto.shiptrack.object_models.DispatchJobItem;
import com.talleto.shiptrack.object_models.NavigableAddress;
import com.talleto.shiptrack.views.CheckableLinearLayout;
import com.talleto.shiptrack.views.CustomActionBar;
import com.talleto.shiptrack.views.FragmentWithBadge;
import com.talleto.shiptrack.views.ICustomActionBarFragment;
import com.talleto.shiptrack.views.IHardButtonHandler;

import java.util.ArrayList;

/**
 * Dispatch tab: the stored job groups, then the ungrouped jobs, each sorted by address. A tapped
 * job becomes the dispatch manager's selected job; the action bar then offers navigating to it
 * and loading it (a delivery not loaded yet) or scanning its items (any other job).
 */
public class STTabDispatch extends FragmentWithBadge implements IHardButtonHandler, ICustomActionBarFragment {

    /**
     * Replaced as a whole by showGroups. The adapter reads this field on each call, so a new list
     * plus notifyDataSetChanged is enough to redraw.
     */
    private ArrayList<DispatchJobGroup> groups = new ArrayList<>();
    /**
     * Null until onCreateActionBar, so updateActionBar does nothing before then.
     */
    private CustomActionBar customActionBar;

    private final BroadcastReceiver dispatchSyncedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).getJobs().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).getJobs().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, which is why hasStableIds reports false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            DispatchJobGroup group = groups.get(groupPosition);
            // A new view is inflated on every call; convertView is not reused.
            CheckedTextView view = (CheckedTextView) getActivity().getLayoutInflater().inflate(R.layout.expandable_listrow_group, parent, false);
            view.setText(group.getGroupDescription() + " (" + group.getJobs().size() + ")");
            ((ExpandableListView) parent).expandGroup(groupPosition);
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            DispatchJob job = (DispatchJob) getChild(groupPosition, childPosition);
            CheckableLinearLayout row = new CheckableLinearLayout(getActivity());
            TextView indicator = row.findViewById(R.id.dispatch_job_row_indicator);
            indicator.setText(job.getJobMode());
            indicator.setBackgroundColor(job.tryParseServiceTypeColor());
            // Loaded jobs other than pickups get the loaded wording around this title.
            String title = job.getCarrierRef() + " - " + job.getCompany();
            ((TextView) row.findViewById(R.id.dispatch_job_row_title)).setText(job.isLoaded() && !DispatchJob.JOB_MODE_PICKUP.equals(job.getJobMode())
                    ? getString(R.string.dispatch_job_loaded, title) : title);
            ((TextView) row.findViewById(R.id.dispatch_job_row_address)).setText(job.getAddressString());
            // Only the row whose job equals the selected job shows as checked.
            row.setChecked(job.equals(STDispatchManager.getInstance().getSelectedJob()));
            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not just while its view exists, and
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(dispatchSyncedReceiver,
                new IntentFilter("Dispatch Synced"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(dispatchSyncedReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ExpandableListView listView = (ExpandableListView) inflater.inflate(R.layout.fragment_sttabdispatch, container, false);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            STDispatchManager.getInstance().setSelectedJob((DispatchJob) adapter.getChild(groupPosition, childPosition));
            adapter.notifyDataSetChanged();
            updateActionBar();
            // Returning true marks the click as handled.
            return true;
        });
        // Each new view starts its own reload.
        refresh();
        return listView;
    }

    /**
     * Reads the stored jobs off the UI thread (see STTabDispatchRefresh).
     */
    private void refresh() {
        new Thread(new STTabDispatchRefresh(this)).start();
    }

    /**
     * Runs on the UI thread, called by STTabDispatchRefresh.
     */
    void showGroups(ArrayList<DispatchJobGroup> groups) {
        this.groups = groups;
        adapter.notifyDataSetChanged();
        // A hidden fragment leaves the action bar alone.
        if (!isHidden()) {
            updateActionBar();
        }
    }

    @Override
    public void onCreateActionBar(Context activity, CustomActionBar actionBar) {
        customActionBar = actionBar;
        updateActionBar();
    }

    /**
     * Called after every selection change, when the bar arrives and when new groups are shown.
     */
    private void updateActionBar() {
        final DispatchJob job = STDispatchManager.getInstance().getSelectedJob();
        if (customActionBar == null) {
            return;
        }
        if (job == null) {
            customActionBar.hideLeftButton();
            customActionBar.hideRightButton();
            return;
        }
        customActionBar.showLeftButton(getString(R.string.dispatch_navigate), v -> navigateTo(job));
        // Only a delivery not yet loaded offers Load; a loaded delivery, a pickup or any other
        // mode offers Scan.
        if (DispatchJob.JOB_MODE_DELIVERY.equals(job.getJobMode()) && !job.isLoaded()) {
            customActionBar.showRightButton(getString(R.string.dispatch_load), v -> {
                Intent intent = new Intent(getActivity(), STDispatchLoading.class);
                // Loading starts with nothing loaded and every job item still to load.
                intent.putParcelableArrayListExtra("loadedItems", new ArrayList<BatchShipmentItem>());
                intent.putParcelableArrayListExtra("unloadedItems", batchItems(job));
                startActivity(intent);
            });
        } else {
            // The scan tab opens the batch screen with these items; the job stays selected for it.
            customActionBar.showRightButton(getString(R.string.dispatch_scan), v -> {
                STBatchShipmentManager.getInstance().setBatchShipmentItems(batchItems(job));
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("Process Batch Shipment Items"));
            });
        }
    }

    /**
     * The job's items; a job without items stands for itself.
     */
    private static ArrayList<BatchShipmentItem> batchItems(DispatchJob job) {
        ArrayList<BatchShipmentItem> items = new ArrayList<>();
        // A job with barcodes A and B gives two items, A and B, both with the job's carrier
        // reference. A job with no items gives one item whose item number is the carrier reference
        // itself.
        for (DispatchJobItem jobItem : job.getItems()) {
            BatchShipmentItem item = new BatchShipmentItem();
            item.setItemNo(jobItem.getBarcode());
            item.setCarrierRef(job.getCarrierRef());
            items.add(item);
        }
        if (items.isEmpty()) {
            BatchShipmentItem item = new BatchShipmentItem();
            item.setItemNo(job.getCarrierRef());
            item.setCarrierRef(job.getCarrierRef());
            items.add(item);
        }
        return items;
    }

    /**
     * Waze when chosen in settings (and it takes the request), else the default maps app.
     */
    private void navigateTo(DispatchJob job) {
        // No coordinates are given, so navigation goes by the address text alone.
        NavigableAddress address = new NavigableAddress(job.getAddressString(), null, null);
        SharedPreferences pref = ShiptrackApp.getSharedPreferences();
        // Waze is handed this pending intent, which opens STMain with the Dispatch extra. The
        // flags reuse an STMain already on the stack instead of stacking a new one.
        Intent back = new Intent(getActivity(), STMain.class).putExtra("Dispatch", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (ShiptrackApp.SHARED_PREF_WAZE_NAVIGATION.equals(pref.getString(ShiptrackApp.SHARED_PREF_KEY_CURRENT_NAVIGATION_SETTING, ""))
                && ((ShiptrackApp) getActivity().getApplication()).requestWazeNavigation(address,
                        PendingIntent.getActivity(getActivity(), 0, back, PendingIntent.FLAG_IMMUTABLE), null)) {
            // The navigated address is stored as JSON only when Waze accepted the request.
            pref.edit().putString(ShiptrackApp.SHARED_PREF_KEY_CURRENT_MAP_NAVIGATION, new Gson().toJson(address)).apply();
        } else {
            // A geo URI with 0,0 and a q query asks the maps app to search for the encoded address
            // text.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address.toString()))));
        }
    }

    @Override
    public void onBackPressed() {
        // With no selection, Back closes the activity. With a selection, the first Back clears the
        // dispatch manager and redraws, so the tab stays open.
        if (STDispatchManager.getInstance().getSelectedJob() == null) {
            getActivity().finish();
            return;
        }
        STDispatchManager.getInstance().clear();
        adapter.notifyDataSetChanged();
        updateActionBar();
    }
}
