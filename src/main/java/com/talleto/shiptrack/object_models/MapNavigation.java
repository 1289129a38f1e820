/*
 * Shares navigation state toward a NavigableAddress, namely the address, the ETA time, the ETA
 * distance and the unit system, among threads. Each getter and setter locks only its own field, so
 * no call ever sees two fields as one consistent snapshot.
 */
package com.talleto.shiptrack.object_models;

/**
 * Navigation state for a map; each attribute is guarded by its own lock.
 */
public class MapNavigation {
    /**
     * The lock objects are final so that the monitors never change, and transient so that Java
     * serialization and Gson skip them.
     */
    private final transient Object addressLock = new Object();
    private final transient Object distanceLock = new Object();
    private final transient Object timeLock = new Object();
    private final transient Object metricSystemLock = new Object();

    private NavigableAddress address;

    private Integer etaTime;
    private Integer etaDistance;

    private boolean metricSystemUsed;

    /**
     * Leaves the address and both ETAs null and metricSystemUsed false, unlike the address
     * constructor, which sets it to true.
     */
    public MapNavigation() {
        super();
    }

    /**
     * The ETAs start as null, meaning not yet known, rather than zero.
     */
    public MapNavigation(NavigableAddress address) {
        this();
        this.address = address;
        this.etaTime = null;
        this.etaDistance = null;
        this.metricSystemUsed = true;
    }

    public NavigableAddress getAddress() {
        synchronized (this.addressLock) {
            return this.address;
        }
    }

    public void setAddress(NavigableAddress address) {
        synchronized (this.addressLock) {
            this.address = address;
        }
    }

    public Integer getEtaTime() {
        synchronized (this.timeLock) {
            return this.etaTime;
        }
    }

    public void setEtaTime(Integer time) {
        synchronized (this.timeLock) {
            this.etaTime = time;
        }
    }

    public Integer getEtaDistance() {
        synchronized (this.distanceLock) {
            return this.etaDistance;
        }
    }

    public void setEtaDistance(Integer distance) {
        synchronized (this.distanceLock) {
            this.etaDistance = distance;
        }
    }

    public boolean isMetricSystemUsed() {
        synchronized (this.metricSystemLock) {
            return this.metricSystemUsed;
        }
    }

    public void setMetricSystemUsed(boolean usesMetricSystem) {
        synchronized (this.metricSystemLock) {
            this.metricSystemUsed = usesMetricSystem;
        }
    }

    /**
     * A null other returns false, and two null addresses count as the same; otherwise the
     * comparison is handed to NavigableAddress.isSameAs.
     */
    public boolean hasSameAddressAs(MapNavigation other) {
        // Takes this address once under its lock, then reads the other address under the other
        // object's own lock, so the two reads are not atomic together.
        NavigableAddress address = this.getAddress();
        if (other == null) {
            return false;
        }

        if (address == null) {
            return other.getAddress() == null;
        }

        return address.isSameAs(other.getAddress());
    }
}
