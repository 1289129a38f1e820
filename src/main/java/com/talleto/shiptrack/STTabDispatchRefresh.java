package com.talleto.shiptrack;

import android.app.Activity;

import com.talleto.shiptrack.object_daos.DispatchJobDAO;
import com.talleto.shiptrack.object_daos.DispatchJobGroupDAO;
import com.talleto.shiptrack.object_models.DispatchJobGroup;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The dispatch tab's refresh step: reads the stored groups and the ungrouped jobs, sorts each list
 * with STTabDispatchJobComparator and hands them to the tab on the UI thread.
 */
class STTabDispatchRefresh implements Runnable {

    private final STTabDispatch tab;

    STTabDispatchRefresh(STTabDispatch tab) {
        this.tab = tab;
    }

    @Override
    public void run() {
        final Activity activity = tab.getActivity();
        if (activity == null) {
            return;
        }
        final ArrayList<DispatchJobGroup> groups = new DispatchJobGroupDAO(activity).getAll();
        DispatchJobGroup ungrouped = new DispatchJobGroup(false, activity.getString(R.string.listgroup_dispatch_jobs), "");
        ungrouped.setJobs(new DispatchJobDAO(activity).getAllUnGrouped());
        groups.add(ungrouped);
        for (DispatchJobGroup group : groups) {
            Collections.sort(group.getJobs(), new STTabDispatchJobComparator(this));
        }
        activity.runOnUiThread(() -> tab.showGroups(groups));
    }
}
