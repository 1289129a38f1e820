/*
 * Keeps one shared GPSManager that listens to the Android LocationManager on the best enabled
 * provider and caches the fixes it accepts. Incoming locations pass through updateLocationFix,
 * which sorts them by accuracy into a short-lived best fix and a longer-lived best-effort fix.
 * Each accepted fix is forwarded to every registered LocationManagerListener. Provider choice is
 * revisited on every execute call and whenever a provider is enabled or disabled.
 * setLocationManager must run before start, because onStart reports failure while no
 * LocationManager is set.
 */
package com.talleto.shiptrack.managers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.listeners.LocationManagerListener;
import com.talleto.shiptrack.object_models.CompatibilityLocation;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class GPSManager extends SimpleHandlerManager<LocationManagerListener> {
    private static volatile GPSManager instance;

    // Set the minimum period between updates to 5000 milliseconds and
    // set the minimum change in distance between updates required to trigger
    // an update is 0 meters (actually this doesn't apply since we're using
    // putting an explicit time limit)
    private final long LOCATION_UPDATE_MINIMUM_TIME = TimeUnit.SECONDS.toMillis(5);
    private final float LOCATION_UPDATE_MINIMUM_DISTANCE = 0.0f;

    /**
     * These lifespans are handed to CompatibilityLocation through setMaximumLifespan and checked
     * through hasExpired: 5 minutes for the best fix and 1 hour for the best-effort fix.
     */
    private final long MAXIMUM_BEST_LOCATION_FIX_LIFESPAN_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private final long MAXIMUM_BEST_EFFORT_LOCATION_FIX_LIFESPAN_MILLIS = TimeUnit.HOURS.toMillis(1);

    // Define accuracy limits for caching location fixes
    private final int MINIMUM_BEST_LOCATION_FIX_ACCURACY = 100;
    private final int MINIMUM_BEST_EFFORT_LOCATION_FIX_ACCURACY = 1000;

    // Maximum accuracy drop, in meters, tolerated between old and new "best" locations
    private final int MAXIMUM_ACCURACY_DELTA = 200;

    private String currentProvider;
    private LocationManager locationManager;

    /**
     * Written only through the synchronized setters below and read under the same lock in
     * getLastKnownLocation.
     */
    private CompatibilityLocation lastBestLocationFix;
    private CompatibilityLocation lastBestEffortLocationFix;

    /**
     * Receives updates for currentProvider. The same instance is passed to every removeUpdates
     * call, so it must stay this one object for unregistration to match the earlier request.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(getName(), "Do we need to update ?: " + location.toString());

            // Update location fix if better location is available and fire
            // the update location event
            if (updateLocationFix(location)) {
                Log.d(getName(), "Location updated: " + location.toString());

                fireOnLocationChangedEvent(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            String StatusCode = "Out of Service";

            // Any status other than OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE is logged as
            // "Available".
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    StatusCode = "Out of Service";
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    StatusCode = "Temporarily unavailable";
                    break;

                default:
                    StatusCode = "Available";
            }

            Log.w(getName(), provider.toUpperCase() + " location provider changed status to \"" + StatusCode + "\"");
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Enabling the provider already in use needs no action, and without both location
            // permissions no request is made.
            if (provider.equals(GPSManager.this.currentProvider) || !haveLocationPermission()) {
                return;
            }

            // Get best available location provider
            String best = getBestAvailableProvider();

            // Example: while on network, enabling gps makes best gps, so the old request is
            // removed before a new one is registered on gps. Enabling passive leaves best as
            // network, and nothing happens.
            if (!"".equals(best)) {
                if (!best.equals(GPSManager.this.currentProvider)) {
                    GPSManager.this.currentProvider = best;

                    Log.d(getName(), "Stopping request");
                    GPSManager.this.locationManager.removeUpdates(locationListener);

                    Log.d(getName(), "Starting request");
                    GPSManager.this.locationManager.requestLocationUpdates(GPSManager.this.currentProvider, LOCATION_UPDATE_MINIMUM_TIME, LOCATION_UPDATE_MINIMUM_DISTANCE, locationListener);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Only losing the provider currently in use matters; another provider going away
            // leaves the active request intact.
            if (!provider.equals(GPSManager.this.currentProvider) || !haveLocationPermission()) {
                return;
            }

            Log.d(getName(), "Stopping request");
            GPSManager.this.locationManager.removeUpdates(locationListener);

            // This can yield "" when no provider remains enabled. Then no request is made, and
            // currentProvider stays empty until onExecute or onProviderEnabled finds a provider.
            GPSManager.this.currentProvider = getBestAvailableProvider();

            if (!"".equals(GPSManager.this.currentProvider)) {
                Log.d(getName(), "Starting request");
                GPSManager.this.locationManager.requestLocationUpdates(GPSManager.this.currentProvider, LOCATION_UPDATE_MINIMUM_TIME, LOCATION_UPDATE_MINIMUM_DISTANCE, locationListener);
            }
        }
    };

    private GPSManager() {
        super("GPSManager");

        setDelay(DEFAULT_DELAY);
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from both constructing one.
     */
    public static final GPSManager getInstance() {
        if (instance == null) {
            synchronized (GPSManager.class) {
                if(instance == null) {
                    instance = new GPSManager();
                }
            }
        }

        return instance;
    }

    public LocationManager getLocationManager() {
        return this.locationManager;
    }

    /**
     * Stops first so that removeUpdates goes to the old LocationManager, then swaps in the new
     * one. If neither cache holds an unexpired fix, the new manager's last known location seeds
     * them. A manager that was running is restarted on the new LocationManager; one that was
     * stopped stays stopped.
     */
    public void setLocationManager(LocationManager locationManager) {
        boolean isStarted = false;

        if (isStarted()) {
            isStarted = true;

            stop();
        }

        this.locationManager = locationManager;

        if (this.lastBestLocationFix == null || this.lastBestLocationFix.hasExpired()) {
            if (this.lastBestEffortLocationFix == null || this.lastBestEffortLocationFix.hasExpired()) {
                setInitialLocation();
            }
        }

        if (isStarted) {
            start();
        }
    }

    public String getCurrentProvider() {
        return this.currentProvider;
    }

    /**
     * Prefers the best fix and falls back to the best-effort fix. Returns null when both are
     * missing or expired. Each call logs the result.
     */
    public synchronized Location getLastKnownLocation() {
        CompatibilityLocation bestFix = null;

        if (!isExpiredLocationFix(this.lastBestLocationFix)) {
            bestFix = this.lastBestLocationFix;
        }
        else if (!isExpiredLocationFix(this.lastBestEffortLocationFix)) {
            bestFix = this.lastBestEffortLocationFix;
        }

        STLogger.getInstance().logProcess(GPSManager.class, "getLastKnownLocation", bestFix != null ? bestFix.toString() : null);

        return bestFix;
    }

    private synchronized void setLastBestLocationFix(CompatibilityLocation best) {
        this.lastBestLocationFix = best;
    }

    private synchronized void setLastBestEffortLocationFix(CompatibilityLocation bestEffort) {
        this.lastBestEffortLocationFix = bestEffort;
    }

    /**
     * Runs on each execute call. When the best enabled provider differs from the current one, the
     * old request is removed (skipped when no provider was in use) and updates are requested from
     * the new one. Returns true even when no switch happens.
     */
    @Override
    protected boolean onExecute() {
        String best = getBestAvailableProvider();

        // If the provider has changed or been discovered for the
        // first time.
        if (!"".equals(best) && !this.currentProvider.equals(best)) {
            if (haveLocationPermission()) {
                if (!"".equals(this.currentProvider)) {
                    // Stop listening to current provider
                    Log.d(getName(), "Stopping request");
                    this.locationManager.removeUpdates(locationListener);
                }

                this.currentProvider = best;

                // Request location updates from new best provider
                Log.d(getName(), "Starting request");
                this.locationManager.requestLocationUpdates(this.currentProvider, LOCATION_UPDATE_MINIMUM_TIME, LOCATION_UPDATE_MINIMUM_DISTANCE, locationListener);
            }
        }

        return true;
    }

    @Override
    protected boolean onStart() {
        // On start we must set up the GPS Listener to perform location
        // updates periodically

        if (this.locationManager != null) {
            if (haveLocationPermission()) {
                String best = getBestAvailableProvider();

                this.currentProvider = best;

                // With no enabled provider, currentProvider is left as "" and onStart returns
                // false, so start fails and the manager stays stopped.
                if (!"".equals(best)) {
                    Log.d(getName(), "Starting request on " + this.currentProvider);
                    this.locationManager.requestLocationUpdates(this.currentProvider, LOCATION_UPDATE_MINIMUM_TIME, LOCATION_UPDATE_MINIMUM_DISTANCE, locationListener);

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected boolean onStop() {
        // Returns true even without a LocationManager, so stop always clears the started flag.
        if (this.locationManager != null) {
            Log.d(getName(), "Stopping request");
            this.locationManager.removeUpdates(locationListener);
        }

        return true;
    }

    /**
     * Seeds the caches from the best provider's last known location. The fix passes through the
     * same accuracy filter as live updates.
     */
    private void setInitialLocation() {
        String best = getBestAvailableProvider();

        if (haveLocationPermission()) {
            Location lastLocation = locationManager.getLastKnownLocation(best);

            if (lastLocation != null) {
                CompatibilityLocation newFix = new CompatibilityLocation(lastLocation);

                // Initialize device time to the fix's own timestamp
                newFix.setDeviceTime(newFix.getTime());

                if (updateLocationFix(newFix)) {
                    Log.d(getName(), "Set initial location fix using last known location from " + best.toUpperCase() + " location provider");
                }
            }
        }
    }

    /**
     * Wraps a live location with a one-hour lifespan before applying the accuracy filter.
     */
    private boolean updateLocationFix(Location newLocation) {
        // Check if we have a new best location
        CompatibilityLocation newLocationFix = new CompatibilityLocation(newLocation, MAXIMUM_BEST_EFFORT_LOCATION_FIX_LIFESPAN_MILLIS, true);

        return updateLocationFix(newLocationFix);
    }

    /**
     * Accuracy 50 m: an object with a 5-minute lifespan becomes the best fix, and the original,
     * with a 1-hour lifespan, becomes the best-effort fix. Accuracy 500 m: only the best-effort
     * fix is replaced, and any earlier best fix stays. Accuracy 1500 m: nothing changes and false
     * is returned, so no listener is notified.
     */
    private boolean updateLocationFix(CompatibilityLocation newLocationFix) {
        if (newLocationFix.getAccuracy() <= MINIMUM_BEST_LOCATION_FIX_ACCURACY || newLocationFix.getAccuracy() <= MINIMUM_BEST_EFFORT_LOCATION_FIX_ACCURACY) {
            boolean updated = false;

            // Always set maximum lifespan for the new fix
            newLocationFix.setMaximumLifespan(MAXIMUM_BEST_EFFORT_LOCATION_FIX_LIFESPAN_MILLIS);

            // If we have a high accuracy fix then it also becomes our current last-best location,
            // which is the best location fix that qualifies for the MINIMUM_BEST_LOCATION_FIX_ACCURACY
            if (newLocationFix.getAccuracy() <= MINIMUM_BEST_LOCATION_FIX_ACCURACY) {
                // A second object carries the 5-minute lifespan, so the best-effort fix stored
                // below keeps its 1-hour one.
                CompatibilityLocation newBestLocationFix = new CompatibilityLocation(newLocationFix);
                newBestLocationFix.setMaximumLifespan(MAXIMUM_BEST_LOCATION_FIX_LIFESPAN_MILLIS);

                setLastBestLocationFix(newBestLocationFix);
                updated = true;
            }

            // Either way we keep it as our last-best-effort fix, which is any new fix
            // within the limits of our MINIMUM_BEST_EFFORT_LOCATION_FIX_ACCURACY
            setLastBestEffortLocationFix(newLocationFix);
            updated = true;

            return updated;
        }

        return false;
    }

    /**
     * A missing fix counts as expired, so callers need no separate null check.
     */
    private boolean isExpiredLocationFix(CompatibilityLocation location) {
        return location != null ? location.hasExpired() : true;
    }

    /**
     * Ranks enabled providers as gps, then network, then passive. "" means there is no
     * LocationManager or none of these is enabled; callers such as onStart and onExecute test for
     * "" before requesting updates.
     */
    private String getBestAvailableProvider() {
        if (this.getLocationManager() != null)  {
            List<String> availableProviders = getLocationManager().getProviders(true);

            if (availableProviders.contains(LocationManager.GPS_PROVIDER)) {
                return LocationManager.GPS_PROVIDER;
            }
            else if (availableProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                return LocationManager.NETWORK_PROVIDER;
            }

            else if (availableProviders.contains(LocationManager.PASSIVE_PROVIDER)) {
                return LocationManager.PASSIVE_PROVIDER;
            }
        }

        return "";
    }

    private void fireOnLocationChangedEvent(Location location) {
        for (LocationManagerListener listener : getManagerListeners()) {
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }
    }

    /**
     * Requires both fine and coarse location grants, checked against the application context. The
     * provider callbacks and onExecute skip all request changes when this is false.
     */
    private boolean haveLocationPermission() {
        return ActivityCompat.checkSelfPermission(ShiptrackApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(ShiptrackApp.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
