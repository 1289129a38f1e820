/*
 * Orders dispatch jobs by their address strings using String.compareTo, which is case-sensitive,
 * so "Z" sorts before "a".
 */
package com.talleto.shiptrack;

import com.talleto.shiptrack.object_models.DispatchJob;

import java.util.Comparator;

class STTabDispatchJobComparator implements Comparator<DispatchJob> {

    final STTabDispatchRefresh refresh;

    STTabDispatchJobComparator(STTabDispatchRefresh refresh) {
        this.refresh = refresh;
    }

    @Override
    public int compare(DispatchJob job1, DispatchJob job2) {
        return job1.getAddressString().compareTo(job2.getAddressString());
    }

}
