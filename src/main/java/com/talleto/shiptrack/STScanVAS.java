/*
 * Builds the scan's list of value added services as JSON objects held in selectedVAS. The picker,
 * quantity, add, child click and back listeners each get this activity and work on its fields. The
 * list adapter reads selectedVAS live, so a change only needs notifyDataSetChanged. A context menu
 * deletes whatever deleteVAS holds. Next puts the list in scanData and goes on.
 */
package com.talleto.shiptrack;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talleto.shiptrack.object_models.STScanCodeVAS;
import com.talleto.shiptrack.utilities.NonEmptyTextWatcher;
import com.talleto.shiptrack.views.ExpandableListAdapter;
import com.talleto.shiptrack.views.ExpandableListChild;
import com.talleto.shiptrack.views.ExpandableListGroup;

/**
 * Extras (value added services) of the scan: pick an extra, enter its quantity, add; a listed extra
 * is deleted through its context menu. Next stores the list in scanData and goes on.
 */
public class STScanVAS extends STScanCaptureActivity {

    Button btnVAS;
    EditText txtVASQty;
    /**
     * Set by the quantity command that NonEmptyTextWatcher runs as the text changes.
     */
    boolean hasEnteredValidQuantity;
    STScanCodeVAS selectedScanCodeVAS = new STScanCodeVAS();
    /**
     * Each entry has at least the Description and Value fields read in getChild.
     */
    JsonArray selectedVAS = new JsonArray();
    /**
     * The entry the context menu removes; onContextItemSelected deletes whatever it holds.
     */
    JsonObject deleteVAS;
    ExpandableListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        step = STEP_VAS;
        setUp(R.layout.activity_stscan_vas);
        customActionBar.showLeftButton(getString(R.string.action_bar_back_btn), new STScanVASBackListener(this));
        customActionBar.showRightButton(getString(R.string.action_bar_next), v -> {
            // The whole list replaces scanData's services; an empty list is stored as well.
            scanData.setValueAddedServices(selectedVAS);
            processScanCode(selectedScanCode);
        });
        btnVAS = findViewById(R.id.vas_btn_select);
        // The picker needs at least one extra to pick from.
        if (selectedScanCode.getValueAddedServices().isEmpty())
            btnVAS.setEnabled(false);
        else
            btnVAS.setOnClickListener(new STScanVASPickerListener(this));
        txtVASQty = findViewById(R.id.vas_txt_qty);
        txtVASQty.addTextChangedListener(new NonEmptyTextWatcher(new STScanVASQuantityCommand(this)));
        findViewById(R.id.vas_btn_add).setOnClickListener(new STScanVASAddClickListener(this));

        SparseArray<ExpandableListGroup> groups = new SparseArray<>();
        groups.append(0, new ExpandableListGroup(getString(R.string.listgroup_vas), false));
        adapter = new ExpandableListAdapter(this, groups) {
            @Override
            public int getChildrenCount(int groupPosition) {
                // The count comes from selectedVAS, not from the group's own children.
                return selectedVAS.size();
            }

            @Override
            public Object getChild(int groupPosition, int childPosition) {
                JsonObject vas = selectedVAS.get(childPosition).getAsJsonObject();
                // Description "Tailgate" with Value "2" shows as "Tailgate × 2".
                return new ExpandableListChild(vas.get("Description").getAsString() + " × " + vas.get("Value").getAsString(), false);
            }
        };
        ExpandableListView listView = findViewById(R.id.vas_listView);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new STScanVASChildClickListener(this));
        // A long press on the list opens the single Delete entry.
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(R.string.vas_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // JsonArray.remove drops the first equal element, and does nothing when deleteVAS is not
        // in the list.
        selectedVAS.remove(deleteVAS);
        adapter.notifyDataSetChanged();
        return true;
    }
}
