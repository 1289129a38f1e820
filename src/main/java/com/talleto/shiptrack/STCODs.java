/*
 * Collects a COD type and amount for each scanned batch item. Each row shows the item number, a
 * spinner of the scan code's COD type descriptions in the app language, and an amount field. On
 * Done every amount is parsed first, and any failure refuses the whole entry, so no item changes
 * unless all amounts are valid. Only then are the values written and the scan code processed.
 */
package com.talleto.shiptrack;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.CODType;

import java.util.ArrayList;

/**
 * COD of each scanned item: a COD type of the scan code and the amount. Each item's COD value is set
 * and its ItemsParams entry gets ShipmentsCOD [{Code, Amount}].
 */
public class STCODs extends STScanCaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        step = STEP_COD;
        setUp(R.layout.activity_stcods);
        ArrayList<CODType> types = selectedScanCode.getCODTypes();
        String[] names = new String[types.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = isEnglish() ? types.get(i).getDescription() : types.get(i).getDescription_fr();
        // Rows are added in the order of items, so row i of the container belongs to item i; the
        // Done handler relies on the container holding only these rows.
        ArrayList<BatchShipmentItem> items = STBatchShipmentManager.getInstance().getScannedBatchShipmentItems();
        LinearLayout rows = findViewById(R.id.cods_container);
        for (BatchShipmentItem item : items) {
            View row = getLayoutInflater().inflate(R.layout.cod_row, rows, false);
            ((TextView) row.findViewById(R.id.cod_txt_item)).setText(item.getItemNo());
            ((Spinner) row.findViewById(R.id.cod_spn_type)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
            rows.addView(row);
        }
        findViewById(R.id.capture_btn_done).setOnClickListener(v -> {
            double[] amounts = new double[items.size()];
            for (int i = 0; i < amounts.length; i++) {
                try {
                    // "12.50" gives 12.5; an empty or non-numeric amount names its item in the
                    // refusal and stops before anything is written.
                    amounts[i] = Double.parseDouble(((EditText) rows.getChildAt(i).findViewById(R.id.cod_txt_amount)).getText().toString());
                } catch (NumberFormatException e) {
                    refuse(getString(R.string.alert_msg_message_cod_amount, items.get(i).getItemNo()));
                    return;
                }
            }
            for (int i = 0; i < amounts.length; i++) {
                items.get(i).setCodValue(amounts[i]);
                JsonObject cod = new JsonObject();
                // The spinner position indexes types directly, because names was built from types
                // in the same order.
                cod.addProperty("Code", types.get(((Spinner) rows.getChildAt(i).findViewById(R.id.cod_spn_type)).getSelectedItemPosition()).getCode());
                cod.addProperty("Amount", amounts[i]);
                JsonArray cods = new JsonArray();
                cods.add(cod);
                // Each barcode-matching entry gets the same one-element array; an item with no
                // matching entry gets none.
                for (JsonElement param : scanData.getItemsParams())
                    if (param.getAsJsonObject().get("Barcode").getAsString().equals(items.get(i).getItemNo()))
                        param.getAsJsonObject().add("ShipmentsCOD", cods);
            }
            processScanCode(selectedScanCode);
        });
    }
}
