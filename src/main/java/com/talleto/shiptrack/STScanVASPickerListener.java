/*
 * Opens a dialog with a number picker listing the selected scan code's extras in the device
 * language; Done stores the picked extra and Cancel clears it, through the two dialog listeners.
 */
package com.talleto.shiptrack;

import android.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import com.talleto.shiptrack.managers.STDevicesManager;

class STScanVASPickerListener implements View.OnClickListener {

    final STScanVAS activity;

    STScanVASPickerListener(STScanVAS activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this.activity);
        final NumberPicker numberPicker = new NumberPicker(this.activity);
        numberPicker.setMinValue(0);
        // Values 0 to size minus one map one-to-one onto the list, so 4 extras give 0 to 3.
        numberPicker.setMaxValue(this.activity.selectedScanCode.getValueAddedServices().size() - 1);
        numberPicker.setValue(0);
        if (STDevicesManager.getInstance().getDeviceLanguage().equals("en")) {
            numberPicker.setDisplayedValues(this.activity.selectedScanCode.getVASStrings());
        } else {
            numberPicker.setDisplayedValues(this.activity.selectedScanCode.getVASStrings_fr());
        }
        // Blocking descendant focus keeps the picker's text field from taking focus, so rows are
        // chosen by scrolling rather than typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mBuilder.setView(numberPicker);
        mBuilder.setNegativeButton(this.activity.getResources().getString(R.string.alert_msg_option_cancel), new STScanVASPickerCancelListener(this));
        mBuilder.setPositiveButton(this.activity.getResources().getString(R.string.alert_msg_option_done), new STScanVASPickerDoneListener(this, numberPicker));
        mBuilder.show();
    }

}
