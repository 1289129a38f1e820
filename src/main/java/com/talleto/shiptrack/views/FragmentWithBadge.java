/*
 * Fragment that keeps a badge text view given to it, for subclasses to use.
 */
package com.talleto.shiptrack.views;

import android.app.Fragment;
import android.widget.TextView;

public class FragmentWithBadge extends Fragment {

    protected TextView badge;

    public void setBadge(TextView badge) {

        this.badge = badge;
    }
}
