/*
 * Postpone click handler that stores the day picked on the scheduler as the scan's postpone date,
 * then hands the selected scan code to the activity for processing.
 */
package com.talleto.shiptrack;

import android.view.View;

import com.talleto.shiptrack.utilities.DateWithOffset;

import java.util.Calendar;

class STScanSchedulerPostponeListener implements View.OnClickListener {

    final STScanScheduler activity;

    STScanSchedulerPostponeListener(STScanScheduler activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Calendar calendar = Calendar.getInstance();
        // DatePicker months are zero-based, as Calendar expects; the time is set to midnight, but
        // milliseconds keep the current value from getInstance.
        calendar.set(activity.dpScheduleDate.getYear(), activity.dpScheduleDate.getMonth(), activity.dpScheduleDate.getDayOfMonth(), 0, 0, 0);
        activity.scanData.setPostPoneDate(new DateWithOffset().UTCDateWithOffset(calendar.getTime()));
        activity.processScanCode(activity.selectedScanCode);
    }

}
