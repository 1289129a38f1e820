/*
 * Records one scanned barcode together with the time it was scanned.
 */
package com.talleto.shiptrack.object_models;

import java.util.Date;

public class LoadJob {

    private String barcode;
    private Date scannedDateTime;

    /**
     * Stores the Date reference that is passed in, so later changes to that Date object change
     * this job's scan time too.
     */
    public LoadJob(String barcode, Date scannedDateTime) {
        this.barcode = barcode;
        this.scannedDateTime = scannedDateTime;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Date getScannedDateTime() {
        return scannedDateTime;
    }

    public void setScannedDateTime(Date scannedDateTime) {
        this.scannedDateTime = scannedDateTime;
    }
}
