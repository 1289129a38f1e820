/*
 * Lists each batch item with a positive COD value as a child of one expandable group, whose label
 * carries the sum of those values.
 */
package com.talleto.shiptrack;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ExpandableListView;

import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.views.ExpandableListAdapter;
import com.talleto.shiptrack.views.ExpandableListChild;
import com.talleto.shiptrack.views.ExpandableListGroup;

/**
 * Shows the COD amounts of the items and their total, from the signature screen's Next.
 */
public class STSummaryDetails extends STScanCaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_stdetails);
        customActionBar.showLeftButton(getString(R.string.action_bar_back_btn), new STSummaryDetailsBackListener(this));
        double total = 0;
        ExpandableListGroup group = new ExpandableListGroup("", false);
        for (BatchShipmentItem item : STBatchShipmentManager.getInstance().getBatchShipmentItems()) {
            // Items with a zero or negative COD value are left out of both the rows and the total;
            // for values 12.5, 0 and 7.5 there are two rows and a total of 20.0.
            if (item.getCodValue() > 0) {
                group.addChild(new ExpandableListChild(getString(R.string.details_cod_item, item.getItemNo(), item.getCodValue()), false));
                total += item.getCodValue();
            }
        }
        // The label is set after the loop because the total is only known then.
        group.setString(getString(R.string.details_cod_total, total));
        SparseArray<ExpandableListGroup> groups = new SparseArray<>();
        groups.append(0, group);
        ((ExpandableListView) findViewById(R.id.details_listView)).setAdapter(new ExpandableListAdapter(this, groups));
    }
}
