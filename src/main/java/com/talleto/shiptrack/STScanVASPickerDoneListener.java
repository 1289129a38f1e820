/*
 * Done button of the extras picker dialog that takes the picker's current value as the chosen
 * extra of the selected scan code and shows its description, in the device language, on the extras
 * button.
 */
package com.talleto.shiptrack;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.talleto.shiptrack.managers.STDevicesManager;

class STScanVASPickerDoneListener implements DialogInterface.OnClickListener {

    final NumberPicker numberPicker;
    final STScanVASPickerListener listener;

    STScanVASPickerDoneListener(STScanVASPickerListener parentListener, NumberPicker picker) {
        this.listener = parentListener;
        numberPicker = picker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The picker value is a list index because the picker runs from 0 to size minus one; the
        // third row gives value 2 and item 2.
        this.listener.activity.selectedScanCodeVAS = this.listener.activity.selectedScanCode.getValueAddedServices().get(numberPicker.getValue());
        if (STDevicesManager.getInstance().getDeviceLanguage().equals("en")) {
            this.listener.activity.btnVAS.setText(this.listener.activity.selectedScanCodeVAS.getDescription());
        } else {
            this.listener.activity.btnVAS.setText(this.listener.activity.selectedScanCodeVAS.getDescription_fr());
        }
    }

}
