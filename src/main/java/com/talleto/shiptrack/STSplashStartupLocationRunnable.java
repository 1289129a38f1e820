/*
 * Runnable posted to the UI thread that hands the system location service, taken from the
 * application context, to the GPS manager singleton.
 */
package com.talleto.shiptrack;

import android.content.Context;
import android.location.LocationManager;

import com.talleto.shiptrack.managers.GPSManager;

class STSplashStartupLocationRunnable implements Runnable {

    final STSplashStartup startup;

    STSplashStartupLocationRunnable(STSplashStartup startup) {
        this.startup = startup;
    }

    @Override
    public void run() {
        GPSManager.getInstance().setLocationManager((LocationManager) startup.activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
    }

}
