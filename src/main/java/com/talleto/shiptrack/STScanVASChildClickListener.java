/*
 * Child click handler for the extras list that remembers the tapped entry as the one to delete and
 * opens the context menu on the tapped row, consuming the click.
 */
package com.talleto.shiptrack;

import android.view.View;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.talleto.shiptrack.managers.STLogger;

class STScanVASChildClickListener implements ExpandableListView.OnChildClickListener {

    final STScanVAS activity;

    STScanVASChildClickListener(STScanVAS activity) {
        this.activity = activity;
    }

    @Override
    public boolean onChildClick(ExpandableListView view, View v,
                                int groupPosition, int childPosition, long id) {
        // The group position is ignored; childPosition indexes the selected list directly.
        this.activity.deleteVAS = (JsonObject) this.activity.selectedVAS.get(childPosition);
        STLogger.getInstance().logToConsole("Test", "TEST");
        this.activity.openContextMenu(v);
        return true;
    }

}
