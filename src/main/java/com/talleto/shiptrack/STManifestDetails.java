/*
 * Lists the barcodes of every item in the scan's item parameters under one group whose title
 * includes their count; each item must carry a Barcode field.
 */
package com.talleto.shiptrack;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ExpandableListView;

import com.google.gson.JsonElement;
import com.talleto.shiptrack.views.ExpandableListAdapter;
import com.talleto.shiptrack.views.ExpandableListChild;
import com.talleto.shiptrack.views.ExpandableListGroup;

/**
 * Shows the items the scan is for, from the signature screen's Next.
 */
public class STManifestDetails extends STScanCaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_stdetails);
        // The title is filled in with the number of items, e.g. 3 items give the group a count of
        // 3.
        ExpandableListGroup group = new ExpandableListGroup(getString(R.string.details_items, scanData.getItemsParams().size()), false);
        for (JsonElement item : scanData.getItemsParams())
            group.addChild(new ExpandableListChild(item.getAsJsonObject().get("Barcode").getAsString(), false));
        SparseArray<ExpandableListGroup> groups = new SparseArray<>();
        // A single group at key 0 holds every barcode as a child.
        groups.append(0, group);
        ((ExpandableListView) findViewById(R.id.details_listView)).setAdapter(new ExpandableListAdapter(this, groups));
    }
}
