/*
 * Date screen for postponing a scan; the cancel, postpone and back listeners each get this
 * activity and work on dpScheduleDate.
 */
package com.talleto.shiptrack;

import android.os.Bundle;
import android.widget.DatePicker;

/**
 * Postpone: the picked date, at midnight, goes into PostPoneDate.
 */
public class STScanScheduler extends STScanCaptureActivity {

    DatePicker dpScheduleDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        step = STEP_SCHEDULER;
        setUp(R.layout.activity_stscan_scheduler);
        // This replaces the plain Back button that setUp installs with the scheduler's own
        // listener.
        customActionBar.showLeftButton(getString(R.string.action_bar_back_btn), new STScanSchedulerBackListener(this));
        dpScheduleDate = findViewById(R.id.scheduler_dp_date);
        findViewById(R.id.scheduler_btn_cancel).setOnClickListener(new STScanSchedulerCancelListener(this));
        findViewById(R.id.scheduler_btn_postpone).setOnClickListener(new STScanSchedulerPostponeListener(this));
    }
}
