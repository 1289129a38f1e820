/*
 * Wraps one scanned barcode: the text as read, a processed form, a description, a type code from
 * BarcodeType and flag bits. equals and hashCode depend on the processed value alone, so two scans
 * that end up with the same processed text count as one barcode. getTypeString turns the type code
 * into a quoted label, which toString uses.
 */
package com.talleto.shiptrack.object_models;

import java.util.Arrays;

public class Barcode {
    public interface Flag {
        int NONE = 0;
    }

    // raw or as-is barcode value
    private String rawValue;
    
    // processed value
    private String processedValue;
    
    // human-readable description
    private String description;
    
    // barcode type, see BarcodeType
    protected int type;

    // flags associated with a barcode
    protected int flags;

    /**
     * Runs the default constructor first for description, type and flags, then stores the same
     * text as both raw and processed value.
     */
    public Barcode(final String value) {
        this();
        
        this.processedValue = value;
        this.rawValue = value;
    }

    /**
     * This constructor sets every field: empty strings, type NONE and no flags.
     */
    public Barcode() {
        this.rawValue = "";
        this.processedValue = "";
        this.description = "";
        this.type = BarcodeType.NONE;
        this.flags = Flag.NONE;
    }

    public String getRawValue() {
        return rawValue;
    }

    public void setRawValue(final String value) {
        this.rawValue = value;
    }

    public String getProcessedValue() {
        return processedValue;
    }

    public void setProcessedValue(final String value) {
        this.processedValue = value;
    }

    public int getType() {
        return this.type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Matches each concrete sub-type constant; bare carrier codes such as PUROLATOR or DHL, and
     * any other value, fall through to 'NONE'.
     */
    public String getTypeString() {
        switch(type) {
            case BarcodeType.NONE:                       return "'NONE'";

            case BarcodeType.FEDEX:                      return "'FEDEX'";

            case BarcodeType.Purolator.MANUAL_WAYBILL:   return "'PUROLATOR_MANUAL_WAYBILL'";
            case BarcodeType.Purolator.NGB:              return "'PUROLATOR_NGB'";
            case BarcodeType.Purolator.PDF_417:          return "'PUROLATOR_PDF_417'";

            case BarcodeType.CanadaPost.PIN:             return "'CANADA_POST_PIN'";
            case BarcodeType.CanadaPost.NGB:             return "'CANADA_POST_NGB'";

            case BarcodeType.TransForce.ATS:             return "'TRANS_FORCE_ATS'";
            case BarcodeType.TransForce.CANPAR_POSTAL_CODE_BARCODE: return "'TRANS_FORCE_CANPAR_POSTAL_CODE'";
            case BarcodeType.TransForce.CANPAR:          return "'CANPAR'";
        }
        return "'NONE'";
    }

    @Override
    public boolean equals(final Object o) {
        // Object.equals is identity, so the same instance returns true before any field is read.
        if(super.equals(o)) {
            return true;
        }
        else if(o instanceof Barcode) {
            return ((Barcode)o).processedValue.equals(this.processedValue);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built only from processedValue, matching equals; a null processedValue still hashes, to
        // 31.
        return Arrays.hashCode(new Object[] { this.processedValue });
    }

    @Override
    public String toString() {
        // Leaves out description and flags; the type appears through getTypeString, already
        // quoted.
        return "Barcode{" +
                "rawValue='" + rawValue + '\'' +
                ", processedValue='" + processedValue + '\'' +
                ", type=" + getTypeString() +
                '}';
    }
}
