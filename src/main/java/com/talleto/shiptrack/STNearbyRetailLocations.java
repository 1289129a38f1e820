/*
 * Fetches the retail locations nearest the GPS manager's last known location and shows them in an
 * expandable list. With ShouldAllowLocationSelection and a list to show, tapping a location copies
 * its name and address into scanData's delivery fields and goes on. Next always goes on without a
 * selection. Any failed or unsuccessful request shows the list with no locations.
 */
package com.talleto.shiptrack;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.talleto.shiptrack.managers.GPSManager;
import com.talleto.shiptrack.object_models.RetailLocation;
import com.talleto.shiptrack.object_models.response_wrappers.RetailLocationListResponseWrapper;
import com.talleto.shiptrack.services.web.ShiptrackClient;
import com.talleto.shiptrack.services.web.listeners.WebServiceCallback;
import com.talleto.shiptrack.utilities.RetailLocationExpandableListAdapter;

import java.io.IOException;

/**
 * The retail locations nearest to the device. With "ShouldAllowLocationSelection" a tapped location
 * becomes the delivery address of the scan; Next goes on without one.
 */
public class STNearbyRetailLocations extends STScanCaptureActivity {

    private ExpandableListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The step is set before any use so that going on from here skips this screen's own retail
        // step.
        step = STEP_RETAIL;
        setUp(R.layout.activity_stnearby_retail_locations);
        // Next goes on without changing the delivery fields.
        customActionBar.showRightButton(getString(R.string.action_bar_next), v -> processScanCode(selectedScanCode));
        listView = findViewById(R.id.retail_listView);
        ShiptrackClient.getInstance().getNearestRetailLocations(GPSManager.getInstance().getLastKnownLocation(),
                new WebServiceCallback("GetNearestRetailLocations") {
                    @Override
                    public void onSuccess(Response response) throws IOException {
                        RetailLocation[] locations = null;
                        // A response that is not successful leaves locations null, which show
                        // treats like a failed request.
                        if (response.isSuccessful())
                            locations = new Gson().fromJson(response.body().string(), RetailLocationListResponseWrapper.class).getRetailLocations();
                        // The callback may run off the main thread, so show posts the adapter
                        // change through runOnUiThread.
                        show(locations);
                    }

                    @Override
                    public void onFailure(Request request) {
                        show(null);
                    }
                });
    }

    private void show(RetailLocation[] locations) {
        // Selection needs both the extra and an actual list; a null list is never clickable.
        boolean selectable = locations != null && getIntent().getBooleanExtra("ShouldAllowLocationSelection", false);
        ExpandableListView.OnChildClickListener select = (parent, v, groupPosition, childPosition, id) -> {
            // childPosition indexes straight into the same array the adapter was given.
            RetailLocation location = locations[childPosition];
            scanData.setDelCompanyName(location.getAgentName());
            scanData.setDelAddress(location.getAddress1());
            scanData.setDelCity(location.getCity());
            scanData.setDelProvince(location.getProvState());
            scanData.setDelPostal(location.getPostalZip());
            // Going on after a pick leaves this screen on the stack; a 500 or 400 result from
            // further on closes it.
            processScanCode(selectedScanCode);
            return true;
        };
        runOnUiThread(() -> listView.setAdapter(new RetailLocationExpandableListAdapter(this, locations, selectable ? select : null, selectable)));
    }
}
