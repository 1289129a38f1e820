/*
 * Add click handler for the extras screen that, once an extra is chosen and a valid quantity
 * entered, builds a JSON entry of description, code and quantity, appends it to the activity's
 * selected list, refreshes the adapter and resets the inputs; otherwise it shows an alert.
 */
package com.talleto.shiptrack;

import android.app.AlertDialog;
import android.view.View;

import com.google.gson.JsonObject;
import com.talleto.shiptrack.managers.STDevicesManager;

class STScanVASAddClickListener implements View.OnClickListener {

    final STScanVAS activity;

    STScanVASAddClickListener(STScanVAS activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The button still showing its default title means no extra was picked; that or an invalid
        // quantity blocks the add.
        if (this.activity.btnVAS.getText().toString().equals(this.activity.getResources().getString(R.string.title_selectextra)) || !this.activity.hasEnteredValidQuantity) {
            //Send an alert here
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(this.activity);
            mBuilder.setTitle(this.activity.getResources().getString(R.string.alert_msg_title_extra));
            mBuilder.setMessage(this.activity.getResources().getString(R.string.alert_msg_message_extra));
            mBuilder.setPositiveButton(this.activity.getResources().getString(R.string.alert_msg_option_ok), null);
            mBuilder.show();
        } else {
            JsonObject vas = new JsonObject();
            // Only the "en" language gets the English description; any other language takes the
            // French one.
            if (STDevicesManager.getInstance().getDeviceLanguage().equals("en")) {
                vas.addProperty("Description", this.activity.selectedScanCodeVAS.getDescription());
            } else {
                vas.addProperty("Description", this.activity.selectedScanCodeVAS.getDescription_fr());
            }
            vas.addProperty("Code", this.activity.selectedScanCodeVAS.getCode());
            // Value is the raw text of the quantity field, kept as a string.
            vas.addProperty("Value", this.activity.txtVASQty.getText().toString());
            this.activity.hasEnteredValidQuantity = false;
            this.activity.btnVAS.setText(this.activity.getResources().getString(R.string.title_selectextra));
            this.activity.txtVASQty.setText("");
            this.activity.selectedVAS.add(vas);
            this.activity.adapter.notifyDataSetChanged();
        }
    }

}
