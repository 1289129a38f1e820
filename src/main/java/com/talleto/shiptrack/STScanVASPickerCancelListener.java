/*
 * Cancel button of the extras picker dialog that drops any chosen extra by replacing it with an
 * empty one and restores the button's default title, which the add handler treats as nothing
 * selected.
 */
package com.talleto.shiptrack;

import android.content.DialogInterface;

import com.talleto.shiptrack.object_models.STScanCodeVAS;

class STScanVASPickerCancelListener implements DialogInterface.OnClickListener {

    final STScanVASPickerListener listener;

    STScanVASPickerCancelListener(STScanVASPickerListener parentListener) {
        this.listener = parentListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.listener.activity.selectedScanCodeVAS = new STScanCodeVAS();
        this.listener.activity.btnVAS.setText(this.listener.activity.getResources().getString(R.string.title_selectextra));
    }

}
