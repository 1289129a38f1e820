/*
 * Callback that hands a fragment the context and the CustomActionBar so it can set up the bar.
 */
package com.talleto.shiptrack.views;

import android.content.Context;

public interface ICustomActionBarFragment {
    void onCreateActionBar(Context activity, CustomActionBar actionBar);
}
