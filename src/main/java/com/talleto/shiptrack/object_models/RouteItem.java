/*
 * Holds one route entry filled from JSON through Gson field names, with an English and a French
 * latest status, and supports case-insensitive text filtering. containsText checks the barcode,
 * the company and the status picked by the enUS flag; jobId and the carrier reference are not
 * searched.
 */
package com.talleto.shiptrack.object_models;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class RouteItem {
    @SerializedName("Barcode")
    private String barcode;

    @SerializedName("Company")
    private String company;

    @SerializedName("LatestStatus")
    private String latestStatus;

    /**
     * French counterpart of latestStatus, chosen instead of it whenever enUS is false.
     */
    @SerializedName("LatestStatus_fr")
    private String latestStatusFr;

    @SerializedName("JobID")
    private int jobId;

    @SerializedName("CarrierRef")
    private String carrierReference;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    private String getLowerCaseBarcode(){
        if(this.getBarcode() == null){
            return "";
        }
        return this.getBarcode().toLowerCase();
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    private String getLowerCaseCompany(){
        if(this.getCompany() == null){
            return "";
        }
        return this.getCompany().toLowerCase();
    }

    public String getLatestStatus() {
        return latestStatus;
    }

    public void setLatestStatus(String latestStatus) {
        this.latestStatus = latestStatus;
    }

    public String getLatestStatusFr() {
        return latestStatusFr;
    }

    public void setLatestStatusFr(String latestStatusFr) {
        this.latestStatusFr = latestStatusFr;
    }

    /**
     * Looks the language status up twice; both calls read the same field, and null becomes the
     * empty string.
     */
    private String getLowerCaseLatestStatus(Boolean enUS){
        if(this.getLatestStatusByLanguage(enUS) == null){
            return "";
        }
        return this.getLatestStatusByLanguage(enUS).toLowerCase();
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public String getCarrierReference() {
        return carrierReference;
    }

    public void setCarrierReference(String carrierReference) {
        this.carrierReference = carrierReference;
    }

    /**
     * Lowercases the text once and tests it as a substring of each field; e.g. text "Del" with
     * enUS false checks latestStatusFr, not latestStatus. Null text gives false, empty text
     * matches any item, and any exception is logged and gives false.
     */
    public boolean containsText(String text, boolean enUS) {
        try {
            if (text == null) {
                return false;
            } else {
                text = text.toLowerCase();
                return (
                    this.getLowerCaseBarcode().contains(text) ||
                    this.getLowerCaseCompany().contains(text) ||
                    this.getLowerCaseLatestStatus(enUS).contains(text)
                );
            }
        } catch (Exception ex) {
            Log.e("Route items", "containsText(String) exception: " + ex.toString());
            return false;
        }
    }

    /**
     * Gets The correct status from the RouteItem based on the passed in language variable.
     * @param enUS indicated whether or not the user actively uses english (en-US)
     */
    private String getLatestStatusByLanguage(boolean enUS) {
        // True selects the English field and false the French one; no other language is handled.
        if(enUS) {
            return this.getLatestStatus();
        } else {
            return this.getLatestStatusFr();
        }
    }
}
