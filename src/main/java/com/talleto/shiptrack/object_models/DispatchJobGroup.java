/*
 * Holds a named group of dispatch jobs and derives display values from them, such as joined
 * carrier references, joined barcodes, a piece count and a flat item list. Group identity is the
 * group name alone: equals and hashCode both use only groupName, so jobs, description and the
 * automatic flag do not affect set or map lookups. The group moves between Android components as a
 * Parcelable, and writeToParcel and readFromParcel must keep the same field order. toJSON exports
 * only the three scalar fields; the job list is carried only through the parcel.
 */
package com.talleto.shiptrack.object_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.talleto.shiptrack.managers.STLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DispatchJobGroup implements Parcelable {
    private boolean automatic;
    private String groupDescription;
    private String groupName;
    private ArrayList<DispatchJob> jobs;

    public DispatchJobGroup() {
        this.jobs = new ArrayList<>();
    }

    public DispatchJobGroup(boolean automatic, String groupDescription, String groupName) {
        this.automatic = automatic;
        this.groupDescription = groupDescription;
        this.groupName = groupName;

        this.jobs = new ArrayList<>();
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ArrayList<DispatchJob> getJobs() {
        return jobs;
    }

    public void setJobs(ArrayList<DispatchJob> jobs) {
        this.jobs = jobs;
    }

    /**
     * Two groups with the same name are equal even if their jobs differ, and two groups that both
     * have a null name are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        //Basic checks.
        if (obj == null || !(obj instanceof DispatchJobGroup)) {
            return false;
        }
        DispatchJobGroup other = (DispatchJobGroup) obj;

        if (groupName == null) {
            return other.groupName == null;
        }

        return groupName.equals(other.groupName);
    }

    /**
     * Kept consistent with equals: a null name hashes to 0, and any other name uses its String
     * hash, so equal groups always hash alike.
     */
    @Override
    public int hashCode() {
        return groupName == null ? 0 : groupName.hashCode();
    }

    /**
     * Generates a JSON object with the dispatch job group's data.
     *
     * @return JSON object with the dispatch job group's data.
     */
    public JSONObject toJSON() {
        // Writes the description, the name and the automatic flag only; if a put fails, the error
        // is logged and the partly filled object is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("groupDescription", groupDescription);
            json.put("groupName", groupName);
            json.put("automatic", automatic);
        } catch (JSONException e) {
            STLogger.getInstance().logWebServiceCall("DISPATCHJOBGROUP", e.toString());
            STLogger.getInstance().logToConsole("DISPATCHJOBGROUP", "JSON Parse Error " + e.toString());
        }

        return json;
    }

    /**
     * Rebuilds groups through the Parcel constructor, so unparcelling always starts from an empty,
     * non-null job list.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public DispatchJobGroup createFromParcel(Parcel parcel) {
            return new DispatchJobGroup(parcel);
        }

        @Override
        public DispatchJobGroup[] newArray(int size) {
            return new DispatchJobGroup[size];
        }
    };

    /**
     * Calls this() first so that jobs exists before readTypedList fills it; without that, reading
     * the job list would have no target list.
     */
    public DispatchJobGroup(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the description, the name, the automatic flag as an int 1 or 0, and then the typed
     * job list; readFromParcel reads them back in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.groupDescription);
        parcel.writeString(this.groupName);
        parcel.writeInt(this.automatic ? 1 : 0);
        parcel.writeTypedList(this.jobs);
    }

    /**
     * Mirrors writeToParcel step for step: any nonzero int reads back as true, and the job entries
     * are added into the list made by the constructor.
     */
    private void readFromParcel(Parcel parcel) {
        this.groupDescription = parcel.readString();
        this.groupName = parcel.readString();
        this.automatic = parcel.readInt() != 0;
        parcel.readTypedList(this.jobs, DispatchJob.CREATOR);
    }

    /**
     * Joins each job's carrier reference with the platform line separator; for three distinct jobs
     * A, B and C the result is "A\nB\nC", and an empty group gives "".
     */
    public String getCarrierRefsMultiLine() {
        StringBuilder carrierRefs = new StringBuilder();
        // A job is treated as last when indexOf finds it at size - 1, and only then is the
        // separator skipped.
        for (DispatchJob job : jobs) {
            carrierRefs.append(job.getCarrierRef());

            // Add new line.
            if (jobs.indexOf(job) != jobs.size() - 1) {
                carrierRefs.append(System.getProperty("line.separator"));
            }
        }
        return carrierRefs.toString();
    }

    /**
     * Same joining rule as getCarrierRefsMultiLine, but each job contributes its own multi-line
     * barcode text, so the result has one block per job.
     */
    public String getBarcodesMultiLine() {
        StringBuilder barcodes = new StringBuilder();
        for (DispatchJob job : jobs) {
            barcodes.append(job.getBarcodesMultiLine());

            // Add new line.
            if (jobs.indexOf(job) != jobs.size() - 1) {
                barcodes.append(System.getProperty("line.separator"));
            }
        }
        return barcodes.toString();
    }

    /**
     * Adds up the item counts of all jobs and returns the total as text; for example, jobs with 2
     * and 3 items give "5", and an empty group gives "0".
     */
    public String getPieceCount() {
        int count = 0;
        for (DispatchJob job : jobs) {
            count += job.getItems().size();
        }
        return count + "";
    }

    /**
     * Uses only the first job's address, so the group must contain at least one job; on an empty
     * list, get(0) throws IndexOutOfBoundsException.
     */
    public String getAddressStringMultiLine() {
        return jobs.get(0).getAddressStringMultiLine();
    }

    /**
     * Builds a new list each time, with the items of every job in job order; adding to or removing
     * from the returned list leaves the jobs unchanged.
     */
    public ArrayList<DispatchJobItem> getItems() {
        ArrayList<DispatchJobItem> jobItems = new ArrayList<>();
        for (DispatchJob job : jobs) {
            jobItems.addAll(job.getItems());
        }
        return jobItems;
    }
}
