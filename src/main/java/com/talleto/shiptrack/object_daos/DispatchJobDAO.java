package com.talleto.shiptrack.object_daos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talleto.shiptrack.R;
import com.talleto.shiptrack.STSplash;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.DispatchJob;
import com.talleto.shiptrack.object_models.DispatchJobItem;
import com.talleto.shiptrack.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Interface to the offline database that stores information on a per-DispatchJob and per-DispatchJobItem basis in
 * a table that corresponds to the Object type that the DAO handles.
 */
public class DispatchJobDAO extends AbstractDAO
{
    private final String primaryKey, tableName;
    // DBInterface for this class
    private SQLiteDatabase db;
    // "DispatchJobItem"s DAO.
    private DispatchJobItemDAO dispatchJobItemDAO;
    /**
     * Used for the notification text and the sync broadcast. When it is null,
     * updateDispatchJobList falls back to the application context for the notification.
     */
    private Context context;

    /**
     * Extra key on the "Dispatch Synced" broadcast; holds the number of jobs added in that sync.
     */
    public static String NUMBER_OF_NEW_JOBS_EXTRA = "numberOfNewJobs";

    /**
     * Constructs a DispatchJobDAO; invokes the abstract DAO.
     *
     * @pre Requires the application's context
     *
     * @param context   This application's context.
     */
    public DispatchJobDAO(Context context)
    {
        // Get the table name and the primary key, for calls to other methods.
        this.tableName = "DispatchJobs";
        // SQLite column names ignore case, so this matches the CarrierRef column.
        this.primaryKey = "carrierRef";
        // Store the context for internal functionality.
        this.context = context;
        // Get an instance of the "DispatchJobItem"s database to work with.
        this.dispatchJobItemDAO = new DispatchJobItemDAO(context);
    }

    /**
     * Get the value of the primary key of the table "DispatchJobs" for a DispatchJob instance,
     * that has the passed object.
     *
     * @pre Requires an Object that is of the type of the class to be parsed.
     * @post Returns the value of the primary key from a "DispatchJobs" instance.
     *
     * @param obj   The object whose primary key's value that is required.
     *
     * @return      The value of the primary key in the passed object and the "DispatchJobs" table.
     */
    @Override
    public String getPrimaryKeyValue(Object obj)
    {
        return ((DispatchJob)obj).getCarrierRef();
    }

    /**
     * Returns passed object's values as "ContentValues" object, to be put into the
     * concerned database.
     *
     * @pre Requires passed object to be an instance of the class on which to invoked.
     * @post Returns a ContentValue for the passed instance of "DispatchJob".
     *
     * @param obj   The object whose values are requested.
     *
     * @return      The ContentValues object that contains the data in the passed object.
     */
    @Override
    public ContentValues getContentValues(Object obj)
    {
        DispatchJob job = (DispatchJob)obj;
        ContentValues cV = new ContentValues();
        cV.put("Address1", job.getAddress1());
        cV.put("Address2", job.getAddress2());
        cV.put("Address3", job.getAddress3());
        cV.put("CarrierRef", job.getCarrierRef());
        cV.put("City", job.getCity());
        cV.put("Comments", job.getComments());
        cV.put("Company", job.getCompany());
        cV.put("Country", job.getCountry());
        cV.put("Email", job.getEmail());
        cV.put("JobDescription", job.getJobDescription());
        cV.put("JobMode", job.getJobMode()); // "DL" for "Delivery", "PK" for "Pick-Up"
        cV.put("JobStatus", job.getJobStatus());
        // Dates are stored as toGMTString text and parsed back with new Date(String) in
        // getDispatchJobFromCursor, so a change of format here needs the same change there.
        // Milliseconds are not kept.
        cV.put("LastModifiedDateTime", job.getLastModifiedDatetime() != null ? job.getLastModifiedDatetime().toGMTString() : null);
        cV.put("LastEditedDateTime", job.getLastEditedDatetime() != null ? job.getLastEditedDatetime().toGMTString() : null);
        cV.put("LastEditedBy", job.getLastEditedBy());
        cV.put("Loaded", job.isLoaded() ? 1 : 0); // Stored as 1 for loaded, 0 otherwise.
        cV.put("ParcelDescription", job.getParcelDescription());
        cV.put("Phone", job.getPhone());
        cV.put("PickupRequested", job.getPickupRequested() != null ? job.getPickupRequested().toGMTString() : null);
        cV.put("PostalZip", job.getPostalZip());
        cV.put("ProvState", job.getProvState());
        cV.put("PurchaseOrderNo", job.getPurchaseOrderNo());
        cV.put("Reference1", job.getReference1());
        cV.put("Reference2", job.getReference2());
        cV.put("SalesOrderNo", job.getSalesOrderNo());
        cV.put("Scheduled", job.getScheduled() != null ? job.getScheduled().toGMTString() : null);
        cV.put("SortOrder", job.getSortOrder());
        cV.put("GroupName", job.getGroupName());
        cV.put("JobID", job.getJobId());
        cV.put("ServiceTypeColor", job.getServiceTypeColor());
        cV.put("ClientName", job.getClientName());
        cV.put("Second_Company", job.getSecondaryCompany());
        cV.put("Second_Address1", job.getSecondaryAddress1());
        cV.put("Second_Address2", job.getSecondaryAddress2());
        cV.put("Second_Address3", job.getSecondaryAddress3());
        cV.put("Second_City", job.getSecondaryCity());
        cV.put("Second_ProvState", job.getSecondaryProvState());
        cV.put("Second_PostalZip", job.getSecondaryPostalCode());
        cV.put("Second_Country", job.getSecondaryCountry());
        cV.put("Second_Phone", job.getSecondaryPhone());
        cV.put("Second_Email", job.getSecondaryEmail());
        cV.put("ServiceTypeDescription", job.getServiceTypeDescription());
        cV.put("ServiceTypeDescription_fr", job.getServiceTypeDescriptionFr());
        cV.put("CreationDate", job.getCreationDate() != null ? job.getCreationDate().toGMTString() : null);
        cV.put("ExpectedCompletionDate", job.getExpectedCompletionDate() != null ? job.getExpectedCompletionDate().toGMTString() : null);
        cV.put("ServiceTypePickupTresholdWarning", job.getServiceTypePickupTresholdWarning());
        cV.put("ServiceTypePickupTresholdOverdue", job.getServiceTypePickupTresholdOverdue());
        cV.put("ServiceTypeDeliveryTresholdWarning", job.getServiceTypeDeliveryTresholdWarning());
        cV.put("ServiceTypeDeliveryTresholdOverdue", job.getServiceTypeDeliveryTresholdOverdue());
        // SQLite stores this boolean as 1 or 0; getDispatchJobFromCursor reads it back with
        // getInt(...) != 0.
        cV.put("ServiceTypeEnableETA", job.isServiceTypeEnableETA());
        cV.put("CreatedBy", job.getCreatedBy());
        cV.put("ReadyTime", job.getReadyTime());
        cV.put("CloseTime", job.getCloseTime());
        return cV;
    }

    /**
     * Returns an instance of the class supported by this class corresponding to
     * the cursor's current row of the database.
     *
     * @pre Requires a valid cursor.
     * @post An instance of the class supported by this class representing the current row will
     *       be returned.
     *
     * @param cursor    The cursor to parse the row's data from.
     *
     * @return          The instance created from the row's data for the class supported by this
     *                  class.
     */
    public DispatchJob getDispatchJobFromCursor(Cursor cursor)
    {
        cursor.getColumnIndex("JobID");

        // NULL text columns become "", NULL date columns stay null, and booleans are true for any
        // non-zero value. Dates are parsed from the toGMTString text written by getContentValues.
        // A cursor with no JobID column yields a job id of 0.
        DispatchJob job = new DispatchJob(
            cursor.getColumnIndex("JobID") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("JobID")),
            cursor.getString(cursor.getColumnIndex("Address1")) != null ? cursor.getString(cursor.getColumnIndex("Address1")) : "",
            cursor.getString(cursor.getColumnIndex("Address2")) != null ? cursor.getString(cursor.getColumnIndex("Address2")) : "",
            cursor.getString(cursor.getColumnIndex("Address3")) != null ? cursor.getString(cursor.getColumnIndex("Address3")) : "",
            cursor.getString(cursor.getColumnIndex("CarrierRef")),
            cursor.getString(cursor.getColumnIndex("City")) != null ? cursor.getString(cursor.getColumnIndex("City")) : "",
            cursor.getString(cursor.getColumnIndex("Comments")) != null ? cursor.getString(cursor.getColumnIndex("Comments")) : "",
            cursor.getString(cursor.getColumnIndex("Company")) != null ? cursor.getString(cursor.getColumnIndex("Company")) : "",
            cursor.getString(cursor.getColumnIndex("Country")) != null ? cursor.getString(cursor.getColumnIndex("Country")) : "",
            cursor.getString(cursor.getColumnIndex("Email")) != null ? cursor.getString(cursor.getColumnIndex("Email")) : "",
            cursor.getString(cursor.getColumnIndex("JobDescription")) != null ? cursor.getString(cursor.getColumnIndex("JobDescription")) : "",
            cursor.getString(cursor.getColumnIndex("JobMode")) != null ? cursor.getString(cursor.getColumnIndex("JobMode")) : "",
            cursor.getInt(cursor.getColumnIndex("JobStatus")),
            cursor.getString(cursor.getColumnIndex("LastModifiedDateTime")) != null ? new Date(cursor.getString(cursor.getColumnIndex("LastModifiedDateTime"))) : null,
            cursor.getInt(cursor.getColumnIndex("Loaded")) != 0, // True for non-zero, false for zero.
            cursor.getString(cursor.getColumnIndex("ParcelDescription")) != null ? cursor.getString(cursor.getColumnIndex("ParcelDescription")) : "",
            cursor.getString(cursor.getColumnIndex("Phone"))!= null ? cursor.getString(cursor.getColumnIndex("Phone")) : "",
            cursor.getString(cursor.getColumnIndex("PickupRequested")) != null ? new Date(cursor.getString(cursor.getColumnIndex("PickupRequested"))) : null,
            cursor.getString(cursor.getColumnIndex("PostalZip")) != null ? cursor.getString(cursor.getColumnIndex("PostalZip")) : "",
            cursor.getString(cursor.getColumnIndex("ProvState")) != null ? cursor.getString(cursor.getColumnIndex("ProvState")) : "",
            cursor.getString(cursor.getColumnIndex("PurchaseOrderNo")) != null ? cursor.getString(cursor.getColumnIndex("PurchaseOrderNo")) : "",
            cursor.getString(cursor.getColumnIndex("Reference1")) != null ? cursor.getString(cursor.getColumnIndex("Reference1")) : "",
            cursor.getString(cursor.getColumnIndex("Reference2")) != null ? cursor.getString(cursor.getColumnIndex("Reference2")) : "",
            cursor.getString(cursor.getColumnIndex("SalesOrderNo")) != null ? cursor.getString(cursor.getColumnIndex("SalesOrderNo")) : "",
            cursor.getString(cursor.getColumnIndex("Scheduled")) != null ? new Date(cursor.getString(cursor.getColumnIndex("Scheduled"))) : null,
            cursor.getInt(cursor.getColumnIndex("SortOrder")),
            cursor.getString(cursor.getColumnIndex("GroupName")) != null ? cursor.getString(cursor.getColumnIndex("GroupName")) : "",
            cursor.getString(cursor.getColumnIndex("ServiceTypeColor")) != null ? cursor.getString(cursor.getColumnIndex("ServiceTypeColor")) : "",
            cursor.getString(cursor.getColumnIndex("ClientName")) != null ? cursor.getString(cursor.getColumnIndex("ClientName")) : "",
            cursor.getString(cursor.getColumnIndex("Second_Company")) != null ? cursor.getString(cursor.getColumnIndex("Second_Company")) : "",
            cursor.getString(cursor.getColumnIndex("Second_Address1")) != null ? cursor.getString(cursor.getColumnIndex("Second_Address1")) : "",
            cursor.getString(cursor.getColumnIndex("Second_Address2")) != null ? cursor.getString(cursor.getColumnIndex("Second_Address2")) : "",
            cursor.getString(cursor.getColumnIndex("Second_Address3")) != null ? cursor.getString(cursor.getColumnIndex("Second_Address3")) : "",
            cursor.getString(cursor.getColumnIndex("Second_City")) != null ? cursor.getString(cursor.getColumnIndex("Second_City")) : "",
            cursor.getString(cursor.getColumnIndex("Second_ProvState")) != null ? cursor.getString(cursor.getColumnIndex("Second_ProvState")) : "",
            cursor.getString(cursor.getColumnIndex("Second_PostalZip")) != null ? cursor.getString(cursor.getColumnIndex("Second_PostalZip")) : "",
            cursor.getString(cursor.getColumnIndex("Second_Country")) != null ? cursor.getString(cursor.getColumnIndex("Second_Country")) : "",
            cursor.getString(cursor.getColumnIndex("Second_Phone")) != null ? cursor.getString(cursor.getColumnIndex("Second_Phone")) : "",
            cursor.getString(cursor.getColumnIndex("Second_Email")) != null ? cursor.getString(cursor.getColumnIndex("Second_Email")) : "",
            cursor.getString(cursor.getColumnIndex("ServiceTypeDescription")) != null ? cursor.getString(cursor.getColumnIndex("ServiceTypeDescription")) : "",
            cursor.getString(cursor.getColumnIndex("ServiceTypeDescription_fr")) != null ? cursor.getString(cursor.getColumnIndex("ServiceTypeDescription_fr")) : "",
            cursor.getString(cursor.getColumnIndex("CreationDate")) != null ? new Date(cursor.getString(cursor.getColumnIndex("CreationDate"))) : null,
            cursor.getString(cursor.getColumnIndex("ExpectedCompletionDate")) != null ? new Date(cursor.getString(cursor.getColumnIndex("ExpectedCompletionDate"))) : null,
            cursor.getInt(cursor.getColumnIndex("ServiceTypePickupTresholdWarning")),
            cursor.getInt(cursor.getColumnIndex("ServiceTypePickupTresholdOverdue")),
            cursor.getInt(cursor.getColumnIndex("ServiceTypeDeliveryTresholdWarning")),
            cursor.getInt(cursor.getColumnIndex("ServiceTypeDeliveryTresholdOverdue")),
            cursor.getInt(cursor.getColumnIndex("ServiceTypeEnableETA")) != 0,
            cursor.getString(cursor.getColumnIndex("ReadyTime")) != null ? cursor.getString(cursor.getColumnIndex("ReadyTime")) : "",
            cursor.getString(cursor.getColumnIndex("CloseTime")) != null ? cursor.getString(cursor.getColumnIndex("CloseTime")) : ""
        );
        // Items are read from the current DispatchJobItems table by carrierRef, one extra query
        // per row, even when the row comes from JobsHistory.
        job.setItems(this.dispatchJobItemDAO.getDispatchJobItemsByCarrierRef(job.getCarrierRef()));
        job.setLastEditedDatetime(cursor.getString(cursor.getColumnIndex("LastEditedDateTime")) != null ? new Date(cursor.getString(cursor.getColumnIndex("LastEditedDateTime"))) : null);
        job.setLastEditedBy(cursor.getString(cursor.getColumnIndex("LastEditedBy")) != null ? cursor.getString(cursor.getColumnIndex("LastEditedBy")) : "");
        job.setCreatedBy(cursor.getString(cursor.getColumnIndex("CreatedBy")) != null ? cursor.getString(cursor.getColumnIndex("CreatedBy")) : "");
        return job;
    }

    /**
     * Gets all the DispatchJobs in this table.
     *
     * @pre None.
     * @post The set of all the "DispatchJobs" instances within this DAO's table
     *       will be returned.
     *
     * @return The set of all the "DispatchJobs" instances within this DAO's table.
     */
    public ArrayList<DispatchJob> getAll()
    {
        ArrayList<DispatchJob> dispatchJobList = new ArrayList<>();
        this.db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor = this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery(this.db, "SELECT * FROM " + this.tableName + " ORDER BY SortOrder ASC", null) : this.db.rawQuery("SELECT * FROM " + this.tableName + " ORDER BY SortOrder ASC", null);

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Get the field values from the cursor to have the individual values of the DispatchJob
                DispatchJob dispatchJob = getDispatchJobFromCursor(cursor);
                // Add the DispatchJob to our set list
                dispatchJobList.add(dispatchJob);
            }
        } finally {
            cursor.close();
        }
        STSQLManager.getInstance().closeDatabase();
        return dispatchJobList;
    }

    /**
     * Grab all Dispatch Jobs that are not Grouped
     *
     * @return ArrayList<DispatchJob></>
     */
    public ArrayList<DispatchJob> getAllUnGrouped()
    {
        ArrayList<DispatchJob> dispatchJobList = new ArrayList<>();

        Cursor cursor = null;
        try {
            this.db = STSQLManager.getInstance().openWritableDatabase();
            // Ungrouped means GroupName equals the empty string; a NULL GroupName does not match.
            cursor = this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery(this.db, "SELECT * FROM " + this.tableName + " WHERE " + "GroupName = '' ORDER BY SortOrder ASC", null) : this.db.rawQuery("SELECT * FROM " + this.tableName + " WHERE " + "GroupName = '' ORDER BY SortOrder ASC", null);

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Get the field values from the cursor to have the individual values of the DispatchJob
                DispatchJob dispatchJob = getDispatchJobFromCursor(cursor);
                // Add the DispatchJob to our set list
                dispatchJobList.add(dispatchJob);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                STSQLManager.getInstance().closeDatabase();
            }
        }
        return dispatchJobList;
    }

    /**
     * Grab all Dispatch Jobs that that has a job type of Delivery and that are not Grouped
     *
     * @return ArrayList<DispatchJob></>
     */
    public ArrayList<DispatchJob> getDeliveries()
    {
        ArrayList<DispatchJob> dispatchJobList = new ArrayList<>();
        this.db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor = this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery(this.db, "SELECT * FROM " + this.tableName + " WHERE " + "GroupName = '' AND JobMode = 'DL' ORDER BY SortOrder ASC", null) : this.db.rawQuery("SELECT * FROM " + this.tableName + " WHERE " + "GroupName = '' AND JobMode = 'DL' ORDER BY SortOrder ASC", null);

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Get the field values from the cursor to have the individual values of the DispatchJob
                DispatchJob dispatchJob = getDispatchJobFromCursor(cursor);
                // Add the DispatchJob to our set list
                dispatchJobList.add(dispatchJob);
            }
        } finally {
            cursor.close();
        }

        STSQLManager.getInstance().closeDatabase();
        return dispatchJobList;
    }

    /**
     * Grab all Dispatch Jobs that that has a job type of Pickup and that are not Grouped
     *
     * @return ArrayList<DispatchJob></>
     */
    public ArrayList<DispatchJob> getPickups()
    {
        ArrayList<DispatchJob> dispatchJobList = new ArrayList<>();
        this.db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor = this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery(this.db, "SELECT * FROM " + this.tableName + " WHERE " + "GroupName = '' AND JobMode = 'PK' ORDER BY SortOrder ASC", null) : this.db.rawQuery("SELECT * FROM " + this.tableName + " WHERE " + "GroupName = '' AND JobMode = 'PK' ORDER BY SortOrder ASC", null);

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Get the field values from the cursor to have the individual values of the DispatchJob
                DispatchJob dispatchJob = getDispatchJobFromCursor(cursor);
                // Add the DispatchJob to our set list
                dispatchJobList.add(dispatchJob);
            }
        } finally {
            cursor.close();
        }

        STSQLManager.getInstance().closeDatabase();
        return dispatchJobList;
    }

    /**
     * Filters through the standard Dispatch Jobs, looking for Job(s) that satisfy the filter.
     * Item barcodes are searched too, so a scanned barcode finds its job.
     *
     * @param query The DispatchJob filter String as a parameter.
     *
     * @return The DispatchJob that satisfies the filter. An empty set, otherwise.
     */
    public ArrayList<DispatchJob> getFilteredJobs(String query)
    {
        //String to prevent single-quote(') wildcard issue string.
        String wildCardSafeQuery = query.replace("'", "''");
        // Only single quotes are doubled, which keeps the term inside the SQL string literal; %
        // and _ typed by the user still act as LIKE wildcards. query must not be null.
        ArrayList<DispatchJob> dispatchJobList = new ArrayList<DispatchJob>();
        this.db = STSQLManager.getInstance().openWritableDatabase();
        //Starting rawQuery to create a table that passes the Query Filters.
        String sQLQuery = "SELECT distinct dj.* FROM "
                + this.tableName + " as dj LEFT JOIN DispatchJobItems as dji on dj.CarrierRef = dji.CarrierRef WHERE "
                + "dj.GroupName = '' AND ("
                //Filter fields for DispatchJobs
                    + "dj.CarrierRef LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Company LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Phone LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.ServiceTypeDescription LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.ServiceTypeDescription_fr LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.ClientName LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Address1 LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Address2 LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Address3 LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.City LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.ProvState LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.PostalZip LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Country LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Email LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Phone LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Second_Company LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Second_Address1 LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Second_Address2 LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Second_Address3 LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Second_City LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Second_ProvState LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Second_PostalZip LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Second_Country LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Second_Phone LIKE '%"+wildCardSafeQuery+"%' OR "
                    + "dj.Second_Email LIKE '%"+wildCardSafeQuery+"%' OR "
                //Filter Field for Items (Barcodes)
                    + "(dji.Barcode IS NOT NULL AND dji.Barcode like '%"+wildCardSafeQuery+"%')"
                + ") "
                //Order By
                + " ORDER BY dj.SortOrder ASC";

        // The LEFT JOIN keeps jobs that have no items, and DISTINCT collapses the repeated job
        // rows when several of its items match. Only ungrouped jobs are searched, and SQLite LIKE
        // ignores case for ASCII letters.
        Cursor cursor = this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery(this.db, sQLQuery, null) : this.db.rawQuery(sQLQuery, null);

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Get the field values from the cursor to have the individual values of the DispatchJob
                DispatchJob dispatchJob = getDispatchJobFromCursor(cursor);
                // Add the DispatchJob to our set list
                dispatchJobList.add(dispatchJob);
            }
        } finally {
            cursor.close();
        }

        STSQLManager.getInstance().closeDatabase();
        return dispatchJobList;
    }

    /**
     * Get all jobs by a Group Name
     *
     * @return ArrayList<DispatchJob> corresponds to the group name requested
     */
    public ArrayList<DispatchJob> getJobsByGroupName(String groupName)
    {
        ArrayList<DispatchJob> dispatchJobList = new ArrayList<>();
        this.db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor = this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery(this.db, "SELECT * FROM " + this.tableName + " WHERE GroupName = ? ORDER BY SortOrder ASC", new String[] {groupName}) : this.db.rawQuery("SELECT * FROM " + this.tableName + " WHERE GroupName = ? ORDER BY SortOrder ASC", new String[] {groupName});

        try {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Get the field values from the cursor to have the individual values of the DispatchJob
                DispatchJob dispatchJob = getDispatchJobFromCursor(cursor);
                // Add the DispatchJob to our set list
                dispatchJobList.add(dispatchJob);
            }
        } finally {
            cursor.close();
        }

        STSQLManager.getInstance().closeDatabase();
        return dispatchJobList;
    }

    /**
     * Finds a Job with a specific Carrier Ref.
     * This method is used when the app needs to find a Dispatch Job that already exists and is
     * registered on the device.
     *
     * @pre Requires the carrier ref of a registered object.
     * @post Returns the job with the passed Carrier Reference.
     *
     * @param carrierRef The Dispatch Job's corresponding Carrier Ref.
     *
     * @return The corresponding Dispatch Job, if it's registered, an empty Dispatch Job, otherwise.
     */
    public DispatchJob getDispatchJobByCarrierRef(String carrierRef)
    {
        DispatchJob dispatchJob = new DispatchJob();
        // Get an instance of this database's Interface for the method to interact with it.
        this.db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor = this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery(this.db, "SELECT * FROM " + this.tableName + " WHERE CarrierRef = ?", new String[] {carrierRef}) : this.db.rawQuery("SELECT * FROM " + this.tableName + " WHERE CarrierRef = ?", new String[] {carrierRef});
        try {
            // If several rows share the CarrierRef, the last one wins. With no match the empty job
            // built above is returned, never null.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // Get the field values from the cursor to have the individual values of the DispatchJob
                dispatchJob = getDispatchJobFromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        STSQLManager.getInstance().closeDatabase();
        return dispatchJob;
    }

    /**
     * Finds the Job that owns an item with a specific barcode.
     * This method is used when the app needs to find a Dispatch Job that already exists and is
     * registered on the device.
     *
     * @pre Requires the barcode of a registered item.
     * @post Returns the job whose items include the passed barcode.
     *
     * @param itemBarcode The barcode of one of the Dispatch Job's items.
     *
     * @return The corresponding Dispatch Job, if it's registered, an empty Dispatch Job, otherwise.
     */
    public DispatchJob getDispatchJobByItemBarcode(String itemBarcode)
    {
        DispatchJob dispatchJob = new DispatchJob();
        // Get an instance of this database's Interface for the method to interact with it.
        this.db = STSQLManager.getInstance().openWritableDatabase();
        // The scalar subquery yields only the first item row with this barcode, so a barcode held
        // by several jobs resolves to one of them. No match leaves the empty job.
        Cursor cursor = this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery(this.db, "SELECT * FROM " + this.tableName + " WHERE CarrierRef = (SELECT CarrierRef FROM DispatchJobItems WHERE Barcode = ?)", new String[] {itemBarcode}) : this.db.rawQuery("SELECT * FROM " + this.tableName + " WHERE CarrierRef = (SELECT CarrierRef FROM DispatchJobItems WHERE Barcode = ?)", new String[] {itemBarcode});
        try{
		        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
		            // Get the field values from the cursor to have the individual values of the DispatchJob
		            dispatchJob = getDispatchJobFromCursor(cursor);
		        }
        } finally {
        	cursor.close();
        }
        STSQLManager.getInstance().closeDatabase();
        return dispatchJob;
    }

    /**
     * Updates this table with a DispatchJob list from the server.
     *
     * - If the DispatchJob is in the old list, but not in the new list from the server, it is
     *   removed from this table.
     * - If it is in the new list from the server, but not in the old list, it is added to this
     *   table.
     * - If it is in both lists, but the lastModifiedDatetime of the one from the new list is
     *   different, then it is updated.
     * - If it is in both lists, but the lastModifiedDatetime of the one from the new list isn't
     *   different, then it is left as-is.
     *
     * @pre A list of "DispatchJob"s from the server.
     * @post This table should be updated with the passed server list.
     *
     * @param serverList The "DispatchJob"s list from the server.
     */
    public void updateDispatchJobList(ArrayList<DispatchJob> serverList)
    {
        // Set when at least one job was added, rebuilt or removed; it gates the item rewrite and
        // the notification below.
        Boolean updated = false;
        ArrayList<DispatchJob> clientList = getAll();
        ArrayList<Object> newJobs = new ArrayList<>();
        ArrayList<Object> newJobItems = new ArrayList<>();
        ArrayList<DispatchJob> pivotList = new ArrayList<>();
        int nbJobsAdded = 0, nbJobsUpdated = 0, nbJobsRemoved = 0;
        // Get the old List and check whether they exist in the new list; if not, then remove them.
        for (int j = 0; j < clientList.size(); j++) {
            // contains uses DispatchJob.equals to match a local job with a server job.
            if (!serverList.contains(clientList.get(j))) {
                // Old item(s) to be removed from the local list
                STLogger.getInstance().logToConsole("updateDispatchJobList", "Dispatch Job not found in server list, removing job: " + clientList.get(j).getCarrierRef());
                delete(clientList.get(j));
                nbJobsRemoved++;
                updated = true;
            }
        }
        // For every job in the server list, check whether it's in the local list and, if so,
        // whether its lastModifiedDatetime differs.
        for (int i = 0; i < serverList.size(); i++) {
            DispatchJob remoteJob = serverList.get(i);
            if (clientList.contains(remoteJob)) {
                // getIndex matches by carrierRef while contains relies on DispatchJob.equals; the
                // two must agree, or index is -1 and get throws.
                int index = getIndex(clientList, serverList.get(i).getCarrierRef());
                DispatchJob localJob = clientList.get(index);
                // A job is rebuilt only when both last modified dates exist and differ. Dates read
                // back from the table carry whole seconds only, because toGMTString does not keep
                // milliseconds.
                if (
                    localJob.getLastModifiedDatetime() != null
                    &&
                    remoteJob.getLastModifiedDatetime() != null
                    &&
                    localJob.getLastModifiedDatetime().compareTo(remoteJob.getLastModifiedDatetime()) != 0
                ) {
                    // Loaded state and group name are taken from the local job, so a sync never
                    // overwrites them; every other field comes from the server copy.
                    STLogger.getInstance().logToConsole("updateDispatchJobList", "Updating Dispatch Job : " + serverList.get(i).getCarrierRef());
                    // Rebuild the job from the server copy, keeping the local loaded state and group name.
                    DispatchJob job = new DispatchJob(
                        serverList.get(i).getJobId(),
                        remoteJob.getAddress1(),
                        remoteJob.getAddress2(),
                        remoteJob.getAddress3(),
                        remoteJob.getCarrierRef(),
                        remoteJob.getCity(),
                        remoteJob.getComments(),
                        remoteJob.getCompany(),
                        remoteJob.getCountry(),
                        remoteJob.getEmail(),
                        remoteJob.getJobDescription(),
                        remoteJob.getJobMode(),
                        remoteJob.getJobStatus(),
                        remoteJob.getLastModifiedDatetime(),
                        clientList.get(getIndex(clientList, remoteJob.getCarrierRef())).isLoaded(),
                        remoteJob.getParcelDescription(),
                        remoteJob.getPhone(),
                        remoteJob.getPickupRequested(),
                        remoteJob.getPostalZip(),
                        remoteJob.getProvState(),
                        remoteJob.getPurchaseOrderNo(),
                        remoteJob.getReference1(),
                        remoteJob.getReference2(),
                        remoteJob.getSalesOrderNo(),
                        remoteJob.getScheduled(),
                        remoteJob.getSortOrder(),
                        clientList.get(getIndex(clientList, remoteJob.getCarrierRef())).getGroupName(),
                        remoteJob.getServiceTypeColor(),
                        remoteJob.getClientName(),
                        remoteJob.getSecondaryCompany(),
                        remoteJob.getSecondaryAddress1(),
                        remoteJob.getSecondaryAddress2(),
                        remoteJob.getSecondaryAddress3(),
                        remoteJob.getSecondaryCity(),
                        remoteJob.getSecondaryProvState(),
                        remoteJob.getSecondaryPostalCode(),
                        remoteJob.getSecondaryCountry(),
                        remoteJob.getSecondaryPhone(),
                        remoteJob.getSecondaryEmail(),
                        remoteJob.getServiceTypeDescription() ,
                        remoteJob.getServiceTypeDescriptionFr(),
                        remoteJob.getCreationDate(),
                        remoteJob.getExpectedCompletionDate(),
                        remoteJob.getServiceTypePickupTresholdWarning(),
                        remoteJob.getServiceTypePickupTresholdOverdue(),
                        remoteJob.getServiceTypeDeliveryTresholdWarning(),
                        remoteJob.getServiceTypeDeliveryTresholdOverdue(),
                        remoteJob.isServiceTypeEnableETA(),
                        remoteJob.getReadyTime(),
                        remoteJob.getCloseTime()
                    );
                    job.setLastEditedDatetime(remoteJob.getLastEditedDatetime());
                    job.setLastEditedBy(remoteJob.getLastEditedBy());
                    job.setCreatedBy(remoteJob.getCreatedBy());
                    newJobs.add(job);
                    // Each item is stamped with its job's carrierRef, since that column links
                    // items to jobs in DispatchJobItems.
                    if (remoteJob.getItems().size() > 0) {
                        for (DispatchJobItem item : remoteJob.getItems()) {
                            item.setCarrierRef(remoteJob.getCarrierRef());
                            newJobItems.add(item);
                        }
                    }

                    // History is written only when the edit date changed or the item count
                    // changed. The snapshot is the local job as it was before the server copy
                    // replaces it, so getLastHistoryForCarrierRef then returns that earlier
                    // version.
                    if (
                            // Add the Update to the Job History when this item has been Edited OR when the number of Items
                            // have changed.
                            (
                                localJob.getLastEditedDatetime() != null
                                &&
                                remoteJob.getLastEditedDatetime() != null
                                &&
                                localJob.getLastEditedDatetime().compareTo(remoteJob.getLastEditedDatetime()) != 0
                            )
                            ||
                            remoteJob.getItems().size() != localJob.getItems().size()
                        ) {
                        nbJobsUpdated++;
                        newJobHistory(localJob);
                        // Also, gotta add the items to the history.
                        this.dispatchJobItemDAO.newJobHistory(localJob.getCarrierRef(), localJob.getItems());
                    }
                    updated = true;
                } else {
                    // Unchanged also covers the case where either side has no last modified date;
                    // such a job keeps its local row and is never rebuilt from the server copy.
                    pivotList.add(localJob);
                    if (remoteJob.getItems().size() > 0) {
                        for (DispatchJobItem item : remoteJob.getItems()) {
                            item.setCarrierRef(remoteJob.getCarrierRef());
                            newJobItems.add(item);
                        }
                    }
                }
            } else {
                STLogger.getInstance().logToConsole("updateDispatchJobList", "Adding Dispatch Job : " + remoteJob.getCarrierRef());
                // New pick-up jobs start out loaded.
                if (remoteJob.getJobMode().equals("PK")) {
                    remoteJob.setLoaded(true);
                }
                if (remoteJob.getItems().size() > 0) {
                    for (DispatchJobItem item : remoteJob.getItems()) {
                        item.setCarrierRef(remoteJob.getCarrierRef());
                        newJobItems.add(item);
                    }
                }
                newJobs.add(remoteJob);
                nbJobsAdded++;
                updated = true;
            }
        }
        // Update the list.
        clientList.removeAll(pivotList);
        // After unchanged jobs are dropped and this removeAll drops the rebuilt ones through
        // DispatchJob.equals, what is left are the jobs missing from the server list, already
        // deleted by the first loop. This block clears their job history and item history, and
        // runs only when this removeAll changed the list.
        if (clientList.removeAll(newJobs)) {
            for (DispatchJob job : clientList) {
                // Remove the job together with its history and its items' history.
                this.deleteHistory(job.getCarrierRef());
                this.dispatchJobItemDAO.deleteHistory(job.getCarrierRef());
                delete(job);
            }
        }
        // Replace all stored items with the new item list.
        if (updated) {
            // All stored items are wiped and replaced, which is why the unchanged branch above
            // also collects the server's items; an item left out of newJobItems would be lost.
            // When no job was added, rebuilt or removed, this block is skipped and items stay as
            // they are, even if the server's items for an unchanged job differ.
            this.dispatchJobItemDAO.deleteAllItems();
            saveMultiple(newJobs);
            this.dispatchJobItemDAO.saveMultiple(newJobItems);
            // Send a notification to the user to indicate that the Job List has been updated
            Context context = this.context;
            if (context == null) {
                // Fall back to the Application context.
                context = ShiptrackApp.getAppContext();
            }
            if (context != null) {
                String message = "";
                // Construct a message and send a notification to the user
                if (nbJobsAdded > 0) {
                    message += String.format(context.getString(R.string.jobs_newly_assigned), nbJobsAdded );
                }
                if (nbJobsUpdated > 0) {
                    message += (message.length() > 0) ? "\r\n" : "";
                    message += String.format(context.getString(R.string.jobs_updated ), nbJobsUpdated );
                }
                if (nbJobsRemoved > 0) {
                    message += (message.length() > 0) ? "\r\n" : "";
                    message += String.format(context.getString(R.string.jobs_unassigned), nbJobsRemoved);
                }
                if (message.length() > 0) {
                    String notificationMessage = message;
                    // A "\r\n" means more than one kind of change; the short text then becomes a
                    // generic summary and the full lines appear only in the expanded notification.
                    // Example: 2 added and 1 removed gives two lines of full text.
                    if (notificationMessage.contains("\r\n")) {
                        // Several kinds of change: use a generic summary as the short text
                        notificationMessage = context.getString(R.string.job_list_updated);
                    }
                    sendJobListUpdateNotification(context, context.getString(R.string.app_name), notificationMessage, message);
                }
            }
        }
        STLogger.getInstance().logToConsole("updateDispatchJobList", "Dispatch List Updated.");
        // These counts rerun full queries, loading the items of every job again.
        STLogger.getInstance().logToConsole("updateDispatchJobList", "Dispatch Jobs: " + getAll().size());
        STLogger.getInstance().logToConsole("updateDispatchJobList", "Dispatch Job Items: " + this.dispatchJobItemDAO.getAll().size());

        // Tell listeners how many new jobs were assigned
        Intent intent = new Intent("Dispatch Synced");
        // Sent on every call, even when nothing changed, in which case the count is 0. Listeners
        // must register for this exact action string.
        intent.putExtra(NUMBER_OF_NEW_JOBS_EXTRA, nbJobsAdded);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    /*
     * Method to get Dispatch Jobs for a List of BatchShipmentItems; if the BSIs have a CarrierRef assigned, or, if it has one
     * of the item numbers assigned that matches a Barcode in the Dispatch Job Items list, then add the Dispatch Job, with
     * its items, to the return list. If nothing's found, then return an empty List; null if the passed list is null or
     * the query fails.
     */
    public List<DispatchJob> getDispatchJobsForBatchShipmentItems(List<BatchShipmentItem> batchShipmentItems, String jobMode, boolean createMissingJobs) {
        // A null list returns null; an empty list returns an empty list without opening the
        // database.
        List<DispatchJob> resultsList = null;
        Cursor cursor = null;

        // If we got a list of the incoming dispatch jobs then we should be able to query the offline DB using the CarrierRefs of what we were supplied
        if ( batchShipmentItems != null ) {
            resultsList = new ArrayList<>();

            // Keep going as long as there are items to process
            if ( batchShipmentItems.size() > 0 ) {
                // Create some lists for the Barcodes and CarrierRefs that we're interested in

                List<String> carrierRefsFromLabels = new ArrayList<>();
                List<String> barcodesToMatchAgainst = new ArrayList<>();

                BatchShipmentItem batchShipmentItem;

                String parameterizedQuery;
                String barCodeParametersPlaceholder;
                String carrierRefParametersPlaceholder;
                String labelCarrierRefsPlaceholder;

                String barcodeFromLabel, carrierRefFromLabel;

                // Iterate over each of the BatchShipmentItems, grab their BatchShipmentItem.itemNo and BatchShipmentItem.carrierRef and put them in their respective Lists
                for ( int biSIndex = 0; biSIndex < batchShipmentItems.size(); biSIndex++ ) {
                    // Null entries are skipped. Unless createMissingJobs is set, only items the
                    // user has already scanned are used.
                    batchShipmentItem = batchShipmentItems.get(biSIndex);

                    // Skip missing items. If we haven't been requested to include "new jobs" - these are places where the user scanned an item that doesn't yet exist inside the local Dispatch Jobs list,
                    // then let's only add the ones the user has already scanned into this list
                    if ( batchShipmentItem == null || ( !createMissingJobs && !batchShipmentItem.getItemScanned() ) ) {
                        continue;
                    }

                    // Add the strings to the Lists but only if they are NOT null or empty
                    barcodeFromLabel = batchShipmentItem.getItemNo();
                    carrierRefFromLabel = batchShipmentItem.getCarrierRef();

                    // Barcodes keep their duplicates; carrier refs are added only once each.
                    if(( ! StringUtilities.isNullOrEmptyString( barcodeFromLabel  )) ) {
                        barcodesToMatchAgainst.add(barcodeFromLabel);
                    }

                    if(( ! StringUtilities.isNullOrEmptyString( carrierRefFromLabel ) ) && !carrierRefsFromLabels.contains(carrierRefFromLabel)) {
                        carrierRefsFromLabels.add(carrierRefFromLabel);
                    }
                }

                // With no item number to match, the query below would be incomplete SQL, so the
                // result stays empty.
                if ( barcodesToMatchAgainst.isEmpty() ) {
                    return resultsList;
                }

                // Now that we have a List of Barcodes and CarrierRefs, we can turn these into a paramterized query string
                barCodeParametersPlaceholder = DispatchJobDAO.buildPlaceholderStringForListOfParameters("Barcode", barcodesToMatchAgainst.size());
                // Sized by the barcode count, not the carrier ref count, so each item number from
                // a label is also matched directly against a job's CarrierRef.
                labelCarrierRefsPlaceholder = DispatchJobDAO.buildPlaceholderStringForListOfParameters("CarrierRef", barcodesToMatchAgainst.size());
                carrierRefParametersPlaceholder = DispatchJobDAO.buildPlaceholderStringForListOfParameters("CarrierRef", carrierRefsFromLabels.size());

                String[] parameterizedQueryContents;

                // Now we get to build the list that we need to build an array of string parameters from since we'll be doing something like an "IN (xyz, abc, one, two, three)" type query
                List<String> tempStringList = new ArrayList<>();

                // First and foremost - the requested job mode
                tempStringList.add(jobMode);

                // Then add the barcodes and carrier refs to the list
                tempStringList.addAll(barcodesToMatchAgainst);
                // The barcodes are added twice because they fill two placeholder groups: first the
                // CarrierRef group built from the barcode count, then the Barcode group in the
                // item subquery. The argument order must match the SQL exactly: job mode,
                // barcodes, barcodes, carrier refs.
                tempStringList.addAll(barcodesToMatchAgainst);
                tempStringList.addAll(carrierRefsFromLabels);

                // Construct our query in such a way that we only grab those Dispatch Job records, from local memory, that have a CarrierRef from our batch list
                // OR, those that have an item that is also part of our batch list.
                try {
                    SQLiteDatabase database = STSQLManager.getInstance().openWritableDatabase();
                    // Example with two barcodes and one label carrier ref: "JobMode = ? AND
                    // (CarrierRef IN (?, ?) OR CarrierRef IN (SELECT CarrierRef FROM
                    // DispatchJobItems WHERE Barcode IN (?, ?)) OR CarrierRef = ?)", bound with
                    // six arguments. The outer parenthesis is left open here and closed by one of
                    // the two branches below.
                    final String SELECT_ALL_BY_QUERY = "SELECT * FROM " + this.tableName + " WHERE JobMode = ? AND (" + labelCarrierRefsPlaceholder + " OR CarrierRef IN (SELECT CarrierRef FROM DispatchJobItems WHERE " + barCodeParametersPlaceholder + ")";

                    // If the carrier refs from labels placeholder is not null, or not an empty string, then allow this OR check on the supplied CarrierRefs of our records
                    if ( carrierRefParametersPlaceholder != null && ! "".equals( carrierRefParametersPlaceholder ) ) {
                        parameterizedQuery = SELECT_ALL_BY_QUERY + " OR " + carrierRefParametersPlaceholder + ")";    // Closes the outer parenthesis
                    } else {
                        parameterizedQuery = SELECT_ALL_BY_QUERY + ")"; // Closes the outer parenthesis
                    }

                    parameterizedQueryContents = tempStringList.toArray(new String[tempStringList.size()]);

                    cursor = database instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery(database, parameterizedQuery, parameterizedQueryContents) : database.rawQuery(parameterizedQuery, parameterizedQueryContents);

                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        // Get the field values from the cursor to have the individual values of the DispatchJob
                        DispatchJob djIfFound = getDispatchJobFromCursor(cursor);
                        // Add the DispatchJob to our return list, only if it's valid
                        if (djIfFound != null) {
                            resultsList.add(djIfFound);
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including one while closing below, discards partial results and
                    // returns null.
                    e.printStackTrace();
                    resultsList = null;
                } finally {
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                        STSQLManager.getInstance().closeDatabase();
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultsList = null;
                    }
                }
            }
        }

        // Return the results list, which is empty if nothing matched, or null if we ran into trouble.
        return resultsList;
    }

    /**
     * Method that accepts a field name string and int number of parameters to query against; it returns a string arranged and formatted in such a way that we can do a parameterized query against it, such as in an SQL query with a db.rawQuery() method
     *
     * @param sqlColumnName Name of the Column in the Database that this parameters string will be querying in a statement such as "COLUMN_NAME = 'Stuff'".
     * @param parameterCount The amount of parameters to provide in this string that will be applied to the ststement; this is how many question marks will appear in our provided string; can only accept positive integers, to return a valid string.
     * @return Parameterized string that can be used to query a database in an sql statement.
     */
    public static String buildPlaceholderStringForListOfParameters(String sqlColumnName, int parameterCount) {
        // Examples: ("Barcode", 0) gives "", ("Barcode", 1) gives "Barcode = ?", ("Barcode", 3)
        // gives "Barcode IN (?, ?, ?)". The caller must bind exactly parameterCount arguments for
        // each string.
        String buildString = null;
        String pElement = "?";

        // Check to see if the column name is null or empty after trim
        if (StringUtilities.isNullOrEmptyString(sqlColumnName, true)) {
            // A null or blank column name returns null. The name is inserted into the SQL as
            // written, so it must be a fixed column name from code.
            return buildString;
        }

        // An empty string for no parameters, an equality for one, an IN clause for more
        if ( parameterCount <= 0 ) {
            buildString = "";
        } else if ( parameterCount == 1) {
            buildString = String.format(Locale.US, "%s = %s", sqlColumnName, pElement);
        } else {
            // Repeat the pElement (e.g. "?") "parameterCount" times, separated by commas.
            StringBuilder sb = new StringBuilder(sqlColumnName)
                    .append(" IN (")
                    .append(pElement);

            for ( int pElementIndex = 1; pElementIndex < parameterCount; pElementIndex++ ) {
                sb.append(", ").append(pElement);
            }

            // This place would be a good place to add the closing paren bracket for the IN clause statement
            sb.append(")");

            // Assign the final version of the item back to the var
            buildString = sb.toString();
        }

        return buildString;
    }

    /**
     * Gets the most recent job history entry for the given Carrier Ref.
     *
     * @pre A valid CarrierRef string.
     * @post Returns the most recent history entry for the given Carrier Ref.
     *
     * @param carrierRef The carrierRef of the DispatchJob.
     *
     * @return The most recent history entry for the given Carrier Ref; null if there is none.
     */
    public DispatchJob getLastHistoryForCarrierRef(String carrierRef)
    {
        DispatchJob job = null;
        // A null carrierRef returns null without opening the database.
        if (carrierRef != null) {
            this.db = STSQLManager.getInstance().openWritableDatabase();
            // Newest entry by Id. History rows go through getDispatchJobFromCursor, so JobsHistory
            // needs the same columns as DispatchJobs.
            Cursor cursor = this.db instanceof SQLiteDatabase ? SQLiteInstrumentation.rawQuery(this.db, "SELECT * FROM " + "JobsHistory" + " WHERE CarrierRef = ? ORDER BY Id DESC LIMIT 1", new String[] {carrierRef}) : this.db.rawQuery("SELECT * FROM " + "JobsHistory" + " WHERE CarrierRef = ? ORDER BY Id DESC LIMIT 1", new String[]{carrierRef});

            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    job = getDispatchJobFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
            STSQLManager.getInstance().closeDatabase();
        }
        return job;
    }

    /**
     * Gets the index of the DispatchJob from a list with the passed Carrier Ref.
     *
     * @pre None.
     * @post Returns the index of the DispatchJob from a list with the passed Carrier Ref.
     *
     * @param jobList Dispatch List
     * @param carrierRef Job's Carrier Reference
     *
     * @return The index of the corresponding DispatchJob, -1 if it isn't in the list.
     */
    private int getIndex(ArrayList<DispatchJob> jobList, String carrierRef)
    {
       int index = -1;
       for (int i = 0; i < jobList.size(); i++) {
           // carrierRef must not be null, since equals is called on it; the first match wins.
           if (carrierRef.equals(jobList.get(i).getCarrierRef())) {
               index = i;
               break;
           }
       }
       return index;
   }

    /**
     * Replaces the Job History entry for the passed job's carrierRef with a snapshot of the job.
     *
     * @pre Requires a job with a carrierRef.
     * @post The job is the only history entry for its carrierRef.
     *
     * @param localJob Job from the client list.
     */
    private void newJobHistory(DispatchJob localJob)
    {
        this.db = STSQLManager.getInstance().openWritableDatabase();
        if (this.db == null || !this.db.isOpen()) {
            this.db = STSQLManager.getInstance().openWritableDatabase();
        }
        // Delete and insert run in one transaction, so the carrierRef ends with exactly one
        // history row. The columns come from getContentValues, so JobsHistory must accept all of
        // them.
        this.db.beginTransactionNonExclusive();
        if (this.db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.delete(this.db, "JobsHistory", "CarrierRef = ?", new String[] {localJob.getCarrierRef()});
        } else {
            this.db.delete("JobsHistory", "CarrierRef = ?", new String[]{localJob.getCarrierRef()});
        }
        if (this.db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.insert(this.db, "JobsHistory", null, getContentValues(localJob));
        } else {
            this.db.insert("JobsHistory", null, getContentValues(localJob));
        }
        this.db.setTransactionSuccessful();
        this.db.endTransaction();
        STSQLManager.getInstance().closeDatabase();
    }

    /**
     * Removes all the Job History entries for the DispatchJob with the passed Carrier Ref.
     *
     * @pre Requires a valid carrierRef.
     * @post The history entries for the passed carrierRef are removed from the DB.
     *
     * @param carrierRef The carrierRef of the Dispatch Job whose history is to be deleted.
     */
    private void deleteHistory(String carrierRef)
    {
        this.db = STSQLManager.getInstance().openWritableDatabase();
        this.db.beginTransactionNonExclusive();
        if (this.db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.delete(this.db, "JobsHistory", "CarrierRef = ?", new String[] {carrierRef});
        } else {
            this.db.delete("JobsHistory", "CarrierRef = ?", new String[]{carrierRef});
        }
        this.db.setTransactionSuccessful();
        this.db.endTransaction();
        STSQLManager.getInstance().closeDatabase();
    }

    /**
     * Provides fast access to notification contents. It catches the long and short version of text
     * and provides easy methods to retrieve proper values and check whether any value exists.
     */
    private static final class NotificationMessage {

        private final String longVersion;
        private final String shortVersion;

        NotificationMessage(final String longVersion, final String shortVersion) {
            this.longVersion = longVersion;
            this.shortVersion = shortVersion;
        }

        String getLongVersion() {
            return longVersion;
        }

        String getShortVersion() {
            return shortVersion;
        }

        /**
         * Only the short text decides emptiness; the long version may still be empty.
         */
        boolean isEmpty() {
            return shortVersion.isEmpty();
        }

        @Override
        public String toString() {
            return "NotificationMessage{" +
                    "longVersion='" + longVersion + '\'' +
                    ", shortVersion='" + shortVersion + '\'' +
                    '}';
        }
    }

    /**
     * Sends a notification to a user
     *
     * @param context Android context
     * @param title   Notification title text
     * @param message Short notification text
     * @param fullMessage Full notification text, shown in the expanded notification
     */
    private void sendJobListUpdateNotification(
        final Context context,
        final String title,
        final String message,
        final String fullMessage
    ) {
        // fullMessage holds the full text and message the short one. Nothing is shown when the short
        // text is empty.
        final NotificationMessage nMessage = new NotificationMessage(fullMessage, message);
        if (!nMessage.isEmpty()) {
            // Fixed request code: later calls with the same intent get the same PendingIntent.
            // FLAG_IMMUTABLE is required by apps targeting Android 12 or newer.
            int requestCode = 9999;
            PendingIntent contentIntent;
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Intent launchSplash = new Intent(context, STSplash.class);
                launchSplash.putExtra("fromNotification", true);
                launchSplash.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                contentIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    launchSplash,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
                );
                final Notification notification;
                final Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = notificationManager
                            .getNotificationChannel(ShiptrackApp.NOTIFICATION_CHANNEL_ID_JOB_LIST);
                    // The channel is created only once; after that the system keeps its
                    // importance, lights and vibration, so changing them here has no effect where
                    // the channel already exists.
                    if (notificationChannel == null) {
                        notificationChannel = new NotificationChannel(
                                ShiptrackApp.NOTIFICATION_CHANNEL_ID_JOB_LIST,
                                context.getString(R.string.job_list_updates_notification_channel_name),
                                NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableLights(true);
                        notificationChannel.enableVibration(true);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    builder = new Notification.Builder(context, ShiptrackApp.NOTIFICATION_CHANNEL_ID_JOB_LIST);
                } else {
                    // Before Android O there are no channels, so priority and defaults set the
                    // alerting behaviour instead.
                    builder = new Notification.Builder(context);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        builder.setPriority(Notification.PRIORITY_HIGH);
                    }
                    builder.setDefaults(Notification.DEFAULT_ALL);
                }
                builder.setContentTitle(title);
                builder.setContentText(nMessage.getShortVersion());
                builder.setSmallIcon(R.drawable.ic_logo_white);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                   builder.setPriority(Notification.PRIORITY_HIGH);
                }
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);

                // Check whether the notification has a long version.
                // Any notification with SDK version lower than 16 will be without any long description
                if (!nMessage.getLongVersion().isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Create style with the long message
                    final Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                    // Shows the full text when the notification is expanded.
                    bigTextStyle.setBigContentTitle(title);
                    bigTextStyle.bigText(nMessage.getLongVersion());

                    builder.setStyle(bigTextStyle);
                }

                // Fixed id, so each new summary replaces the previous notification instead of
                // stacking.
                int noteId = 999;
                // getNotification stands in for build on versions below 16.
                notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
                notificationManager.notify(noteId, notification);
            }
        }
    }

    @Override
    public String getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String getTableName() {
        return tableName;
    }
}
