/*
 * Extends Location with a maximum lifespan in milliseconds and a wall-clock capture time, so a fix
 * can report whether it is too old to use. hasExpired measures age with the elapsed-realtime clock
 * on API 17 and above. On older systems it uses deviceTime, which only recordDeviceTime or the
 * setter fill.
 */
package com.talleto.shiptrack.object_models;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class CompatibilityLocation extends Location {

    /**
     * Both default to 0; a zero lifespan makes any fix with positive age count as expired.
     */
    private long maximumLifespan, deviceTime;
    
    public void recordDeviceTime() {
        setDeviceTime(System.currentTimeMillis());
    }

    public CompatibilityLocation(final String provider) {
        super(provider);
    }

    public CompatibilityLocation(final Location location) {
        super(location);
    }
    
    public CompatibilityLocation(final Location location, final long maximumLifespan, final boolean recordDeviceTime) {
        super(location);

        this.maximumLifespan = maximumLifespan;

        if(recordDeviceTime) {
            recordDeviceTime();
        }
    }

    public CompatibilityLocation(final CompatibilityLocation location) {
        super(location);
        
        this.deviceTime = location.getDeviceTime();
        this.maximumLifespan = location.getMaximumLifespan();
    }

    public long getDeviceTime() {
        return deviceTime;
    }

    public void setDeviceTime(final long deviceTime) {
        this.deviceTime = deviceTime;
    }

    public long getMaximumLifespan() {
        return maximumLifespan;
    }

    public void setMaximumLifespan(final long maximumLifespan) {
        this.maximumLifespan = maximumLifespan;
    }

    public boolean hasExpired() {
        boolean hasExpired = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Compares age in nanoseconds with the lifespan converted to nanoseconds: a 30000 ms
            // lifespan is 30,000,000,000 ns, so a fix 31 s old has expired.
            hasExpired = (SystemClock.elapsedRealtimeNanos() - this.getElapsedRealtimeNanos() > TimeUnit.MILLISECONDS.toNanos(maximumLifespan));
        }
        else {
            long timeSpan = System.currentTimeMillis() - deviceTime;
            
            // Also expires a fix whose recorded time is more than the lifespan ahead of the clock;
            // with deviceTime left at 0 the span is huge and the fix counts as expired.
            hasExpired = ((timeSpan > maximumLifespan) || (timeSpan < -maximumLifespan));
        }
        return hasExpired;
    }
}
