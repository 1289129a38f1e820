/*
 * A manager listener that is also told each new device location.
 */
package com.talleto.shiptrack.managers.listeners;

import android.location.Location;

public interface LocationManagerListener extends ManagerListener {
    void onLocationChanged(Location location);
}
