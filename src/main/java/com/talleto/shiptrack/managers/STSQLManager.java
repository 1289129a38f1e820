/*
 * Owns the app's single SQLite database file. A lazily created singleton helper builds and
 * migrates the schema and hands out one shared connection under a reference count. The schema is
 * never declared in one place: it is the result of running an ordered array of patches, where the
 * patch at index i moves the schema from version i to version i+1. A fresh install replays every
 * patch through onCreate, while onUpgrade replays only those past the stored version, so all
 * installs reach the same layout. Callers pair each openWritableDatabase or openReadableDatabase
 * with one closeDatabase. onDelete empties the tables in one transaction and relies on the
 * triggers the patches install to tidy dependent rows.
 */
package com.talleto.shiptrack.managers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talleto.shiptrack.application.ShiptrackApp;
import com.talleto.shiptrack.object_daos.BatchShipmentItemDAO;
import com.talleto.shiptrack.object_daos.HubDAO;
import com.talleto.shiptrack.object_daos.LastUsedScreenDAO;
import com.talleto.shiptrack.object_daos.RouteDAO;
import com.talleto.shiptrack.utilities.STConstants;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate or onUpgrade when a connection is
 * first requested and the stored version differs from DATABASE_VERSION. The table-name constants
 * are public so other code can address the same tables.
 */
public class STSQLManager extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 17;

    // Database Name
    private static final String DATABASE_NAME = "shiptrack.db";

    // Scan table name
    public static final String SCAN_TABLE_NAME = "Scans";

    // Dispatch Jobs table name
    public static final String DISPATCHJOB_TABLE_NAME = "DispatchJobs";

    // Dispatch Job Items table name
    public static final String DISPATCHJOBITEMS_TABLE_NAME = "DispatchJobItems";

    // DispatchJobGroups table
    public static final String DISPATCHJOBGROUPS_TABLE_NAME = "DispatchJobGroups";

    // DispatchJobs to be load table name
    public static final String LOADJOB_TABLE_NAME = "LoadJobs";

    /**
     * History copy of dispatch jobs, created in V12 with the job columns of that time; later
     * patches add each new job column here as well as to DispatchJobs.
     */
    public static final String JOBHISTORY_TABLE_NAME = "JobsHistory";

    /**
     * Created in V17 as the history counterpart of DispatchJobItems.
     */
    public static final String DISPATCH_JOB_ITEM_HISTORY_TABLE_NAME = "DispatchJobItemsHistory";

    /**
     * Saved address rows, created in V6 and given three more columns in V7.
     */
    public static final String ADDRESSBOOK_TABLE_NAME = "SavedAddresses";

    /**
     * Created in V10 from LastUsedScreenDAO's creation query, so its columns are defined there
     * rather than here.
     */
    public static final String LAST_USED_SCREEN_TABLE_NAME = "LastUsedScreen";

    /**
     * Number of opens not yet matched by closeDatabase. The synchronized open and close methods
     * guard it and read it to decide when to open a fresh connection and when to close the shared
     * one.
     */
    private int openCounter;

    /**
     * volatile, so the double-checked locking in getInstance cannot hand another thread a partly
     * built helper.
     */
    private static volatile STSQLManager instance = null;
    /**
     * The one connection shared by all callers. It stays null until the first open and is assigned
     * and closed only by the singleton's methods.
     */
    private static SQLiteDatabase sqLiteDatabase;

    /**
     * Private, so getInstance is the only way to obtain the helper. It uses the application-wide
     * context, and building the helper neither opens nor creates the file; that waits for the
     * first open call.
     */
    private STSQLManager() {
        super(ShiptrackApp.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Double-checked locking: the unsynchronized first test keeps later calls lock-free, and the
     * second test inside the lock stops two threads that both saw null from each creating a
     * helper.
     */
    public static final STSQLManager getInstance() {
        // Fast path: once the helper exists, callers return it without taking the lock.
        if (instance == null) {
            synchronized (STSQLManager.class) {
                // A thread that waited on the lock while another created the helper finds it
                // already set here and reuses it.
                if (instance == null)
                    instance = new STSQLManager();
            }
        }
        return instance;
    }

    /**
     * Runs when the database file does not exist yet and applies every patch from V1 to V17 in
     * array order. A fresh install therefore builds its schema through the same steps an upgraded
     * install went through, including the rename-and-copy of the still empty DispatchJobs table in
     * V2 and V4. SQLiteOpenHelper runs this inside a transaction and records DATABASE_VERSION
     * afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for(Patch patch : PATCHES){
            patch.apply(db);
        }
    }

    /**
     * Applies only the patches past the stored version, because PATCHES[i] lifts the schema from
     * version i to i+1. For example, moving from 15 to 17 runs PATCHES[15] (V16) and then
     * PATCHES[16] (V17). PATCHES must hold exactly DATABASE_VERSION entries in order; otherwise
     * the index throws and the surrounding SQLiteOpenHelper transaction rolls the upgrade back.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLiteOpenHelper calls this method only when newVersion is greater than oldVersion, so
        // the loop runs at least once; downgrades go to onDowngrade instead.
        for (int i = oldVersion; i < newVersion; i++)
            PATCHES[i].apply(db);
    }

    /**
     * Clear all The Data From The Database
     */
    public void onDelete() {
        // Takes a counted reference like any other caller; the closeDatabase at the end releases
        // it. The local variable hides the static field of the same name but holds the same
        // object.
        SQLiteDatabase sqLiteDatabase = openWritableDatabase();
        // All twelve deletes run in one transaction, so they commit together when it ends. The
        // non-exclusive form takes the write lock without an exclusive lock on readers.
        sqLiteDatabase.beginTransactionNonExclusive();
        // sqLiteDatabase is typed SQLiteDatabase, so for any non-null value this test is true and
        // the delete goes through SQLiteInstrumentation.delete, the monitoring wrapper imported
        // above. The same two-branch shape repeats for every statement in this file. A null where
        // clause deletes every row.
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete(SCAN_TABLE_NAME, null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, SCAN_TABLE_NAME, null, null);
        // Each DispatchJobs row deleted fires two triggers. From V2/V4, its DispatchJobItems rows
        // are deleted before it goes. From V4, after it goes, its group row is removed once no job
        // still carries that GroupName.
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete(DISPATCHJOB_TABLE_NAME, null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, DISPATCHJOB_TABLE_NAME, null, null);
        // Item rows that belonged to a job are already gone through the cascade trigger; this call
        // also removes item rows whose CarrierRef matches no job.
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete(DISPATCHJOBITEMS_TABLE_NAME, null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, DISPATCHJOBITEMS_TABLE_NAME, null, null);
        // Removes the groups that remain, including groups that never had a job. Each group
        // deletion fires the trigger that sets GroupName to '' on its jobs, but DispatchJobs is
        // already empty here, so nothing is updated.
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete(DISPATCHJOBGROUPS_TABLE_NAME, null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, DISPATCHJOBGROUPS_TABLE_NAME, null, null);
        // No trigger created in this file links SavedAddresses, LoadJobs, the history tables or
        // the DAO-defined tables to other tables, so their order among these deletes does not
        // matter.
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete(ADDRESSBOOK_TABLE_NAME, null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, ADDRESSBOOK_TABLE_NAME, null, null);
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete(LOADJOB_TABLE_NAME, null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, LOADJOB_TABLE_NAME, null, null);
        // Job history is wiped too, so after onDelete no job data remains in either the live
        // tables or the history tables.
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete(JOBHISTORY_TABLE_NAME, null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, JOBHISTORY_TABLE_NAME, null, null);
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete(DISPATCH_JOB_ITEM_HISTORY_TABLE_NAME, null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, DISPATCH_JOB_ITEM_HISTORY_TABLE_NAME, null, null);
        // BatchShipmentItems, Hubs and Routes are named by literal strings because this class has
        // no constants for them. The strings must match the names in the DAOs' creation queries,
        // or the delete fails on a missing table.
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete("BatchShipmentItems", null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, "BatchShipmentItems", null, null);
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete("Hubs", null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, "Hubs", null, null);
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete(LAST_USED_SCREEN_TABLE_NAME, null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, LAST_USED_SCREEN_TABLE_NAME, null, null);
        if (!(sqLiteDatabase instanceof SQLiteDatabase))
            sqLiteDatabase.delete("Routes", null, null);
        else
            SQLiteInstrumentation.delete(sqLiteDatabase, "Routes", null, null);
        // Marks the transaction for commit; without this call, endTransaction would roll back
        // every delete above.
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
        // Releases the reference taken at the start of the method; the connection closes only if
        // no other caller still holds one.
        closeDatabase();
    }

    /**
     * Counted open: the first caller (count 1) always gets a fresh getWritableDatabase, and later
     * callers reuse the shared connection. Example: A opens (count 1, connection created), B opens
     * (count 2, same connection), A closes (count 1, still open), B closes (count 0, closed).
     */
    public synchronized SQLiteDatabase openWritableDatabase() {
        openCounter++;
        // The null and isOpen checks reopen a connection that was closed outside closeDatabase, so
        // a caller is not handed a closed handle while the count is above one.
        if (openCounter == 1 || sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
            // getWritableDatabase is where SQLiteOpenHelper creates the file and runs onCreate or
            // onUpgrade when needed. The first open on a device, or the first open after the
            // version rises, therefore runs the patches and fails if one of them throws.
            sqLiteDatabase = getWritableDatabase();
        }
        return sqLiteDatabase;
    }

    /**
     * Shares the counter and the connection with openWritableDatabase. Whichever call opens first
     * decides which getter produced the connection that later callers reuse until the count falls
     * back to zero.
     */
    public synchronized SQLiteDatabase openReadableDatabase() {
        openCounter++;
        if (openCounter == 1 || sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
            sqLiteDatabase = getReadableDatabase();
        }
        return sqLiteDatabase;
    }

    /**
     * Each open must be matched by exactly one call here. The shared connection is closed only
     * when the last holder releases it, so one caller closing does not take the database away from
     * another that still holds it.
     */
    public synchronized void closeDatabase() {
        openCounter--;
        // Only the move to zero closes the connection; with two holders, the first close just
        // drops the count to 1.
        if (openCounter == 0) {
            sqLiteDatabase.close();
        }
    }

    /**
     * Not synchronized and does not touch the counter; it only reports the state of the shared
     * connection. Any exception, such as the NullPointerException thrown while nothing has opened
     * the database yet, is logged and answered with false.
     */
    public boolean isOpen() {
        try {
            return sqLiteDatabase.isOpen();
        } catch (Exception e) {
            STLogger.getInstance().logToConsole("isOpen", e.toString());
        }
        return false;
    }

    /**
     * Base type for one schema step. Each array element overrides apply with the SQL for a single
     * version, and an element that overrides nothing changes nothing.
     */
    private static class Patch {
        public void apply(SQLiteDatabase db) {}
        public void revert(SQLiteDatabase db) {}
    }

    /**
     * Position defines the version: element i holds the changes for version i+1, matching the
     * V-numbers in the log lines. A new schema change is appended as a new element together with a
     * DATABASE_VERSION increase. Editing an existing element changes only fresh installs, because
     * devices already past that version never run it again.
     */
    private static final Patch[] PATCHES = new Patch[] {
            new Patch(){
                // V1 creates Scans, its row-limit trigger, and the first DispatchJobs layout with
                // Pickup-prefixed address columns.
                @Override
                public void apply(SQLiteDatabase db) {
                    // Only logs progress; every patch starts with a line like this naming its
                    // version.
                    STLogger.getInstance().logToConsole("SQLite DB V1","Applying DB V1 Patches");
                    // IF NOT EXISTS makes this statement harmless on a file that already has
                    // Scans. AUTOINCREMENT keeps Ids rising and never reuses them after deletes,
                    // which the limit trigger's ORDER BY Id DESC depends on to find the newest
                    // rows.
                    String scanTableCreationQuery = "CREATE TABLE IF NOT EXISTS "
                            + SCAN_TABLE_NAME
                            + "( "
                            + "Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "CarrierRef TEXT NOT NULL,"
                            + "Data TEXT NOT NULL,"
                            + "Date TEXT NOT NULL,"
                            + "Synced INTEGER NOT NULL,"
                            + "Type TEXT NOT NULL"
                            + ")";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(scanTableCreationQuery);
                    else
                        SQLiteInstrumentation.execSQL(db, scanTableCreationQuery);

                    // After each insert, keeps only the kMaxScans rows with the highest Id and
                    // deletes the rest; with a limit of 3 and Ids 1 to 4 present, the subquery
                    // returns 4, 3, 2 and row 1 is deleted. The limit is concatenated into the SQL
                    // when the patch runs, so the stored trigger keeps that value until a later
                    // patch drops and recreates it. There is no IF NOT EXISTS, so the statement
                    // fails if the trigger already exists.
                    String scanTableLimitTrigger = "CREATE TRIGGER scan_table_limit_trigger AFTER INSERT ON "
                            + SCAN_TABLE_NAME
                            + " BEGIN DELETE FROM "
                            + SCAN_TABLE_NAME
                            + " WHERE Id NOT IN (SELECT Id FROM "
                            + SCAN_TABLE_NAME
                            + " ORDER BY Id DESC LIMIT "
                            + STConstants.kMaxScans
                            + "); END;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(scanTableLimitTrigger);
                    else
                        SQLiteInstrumentation.execSQL(db, scanTableLimitTrigger);


                    // First DispatchJobs layout, keyed by CarrierRef. Comments is declared without
                    // a type, so it has no affinity and keeps values as given. V2 replaces this
                    // table and maps the Pickup columns onto plain names.
                    String dispatchJobTableCreationQuery = "CREATE TABLE IF NOT EXISTS "
                            + DISPATCHJOB_TABLE_NAME
                            + "( "
                            + "CarrierRef TEXT PRIMARY KEY NOT NULL,"
                            + "Comments,"
                            + "LastModifiedDateTime TEXT,"
                            + "NbItems INTEGER,"
                            + "ParcelDescription TEXT,"
                            + "PickupAddress1 TEXT,"
                            + "PickupAddress2 TEXT,"
                            + "PickupAddress3 TEXT,"
                            + "PickupCity TEXT,"
                            + "PickupCompany TEXT,"
                            + "PickupCountry TEXT,"
                            + "PickupDescription TEXT,"
                            + "PickupEmail TEXT,"
                            + "PickupPhone TEXT,"
                            + "PickupPostalZip TEXT,"
                            + "PickupProvState TEXT,"
                            + "PickupRequested TEXT,"
                            + "PickupScheduled TEXT,"
                            + "SortOrder INTEGER NOT NULL"
                            + ")";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobTableCreationQuery);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobTableCreationQuery);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){
                // V2 rebuilds DispatchJobs by rename, create, copy and drop so the old rows move
                // into a new column layout. It then adds DispatchJobItems and a trigger that
                // cascades job deletes to their items.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V2","Applying DB V2 Patches");
                    // Moving the old table aside frees the name DispatchJobs for the new layout
                    // while keeping its rows for the copy below.
                    String renameTables = "ALTER TABLE " + DISPATCHJOB_TABLE_NAME + " RENAME TO temp_" + DISPATCHJOB_TABLE_NAME + ";";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(renameTables);
                    else
                        SQLiteInstrumentation.execSQL(db, renameTables);

                    // New layout without the Pickup prefix. JobStatus defaults to 7 and Loaded to
                    // 0, so copied rows, which supply neither, get those values. NbItems from V1
                    // has no column here, and its values are not carried over.
                    String dispatchJobTableCreationQuery = "CREATE TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + "("
                            + "Address1 TEXT,"
                            + "Address2 TEXT,"
                            + "Address3 TEXT,"
                            + "CarrierRef TEXT NOT NULL,"
                            + "City TEXT,"
                            + "Comments TEXT,"
                            + "Company TEXT,"
                            + "Country TEXT,"
                            + "Email TEXT,"
                            + "JobDescription TEXT,"
                            + "JobMode TEXT,"
                            + "JobStatus INTEGER DEFAULT 7,"
                            + "LastModifiedDateTime TEXT,"
                            + "Loaded INTEGER DEFAULT 0,"
                            + "ParcelDescription TEXT,"
                            + "Phone TEXT,"
                            + "PickupRequested TEXT,"
                            + "PostalZip TEXT,"
                            + "ProvState TEXT,"
                            + "PurchaseOrderNo TEXT,"
                            + "Reference1 TEXT,"
                            + "Reference2 TEXT,"
                            + "SalesOrderNo TEXT,"
                            + "Scheduled TEXT,"
                            + "SortOrder INTEGER NOT NULL,"
                            + "PRIMARY KEY(CarrierRef)"
                            + ");";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobTableCreationQuery);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobTableCreationQuery);

                    // Copies each old row across, pairing columns by position: PickupAddress1 to
                    // Address1, PickupCity to City, PickupDescription to JobDescription,
                    // PickupScheduled to Scheduled, and so on. Columns not listed (JobMode,
                    // JobStatus, Loaded, PurchaseOrderNo, Reference1, Reference2, SalesOrderNo)
                    // take their defaults or NULL.
                    String insertValues = "INSERT INTO "
                            + DISPATCHJOB_TABLE_NAME
                            + "(Address1, Address2, Address3, CarrierRef, City, Comments, Company, Country, Email, JobDescription, LastModifiedDateTime, ParcelDescription, Phone, PickupRequested, PostalZip, ProvState, Scheduled, SortOrder) "
                            + "SELECT PickupAddress1, PickupAddress2, PickupAddress3, CarrierRef, PickupCity, Comments, PickupCompany, PickupCountry, PickupEmail, PickupDescription, LastModifiedDateTime, ParcelDescription, PickupPhone, PickupRequested, PickupPostalZip, PickupProvState, PickupScheduled, SortOrder FROM temp_"
                            + DISPATCHJOB_TABLE_NAME
                            + ";";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(insertValues);
                    else
                        SQLiteInstrumentation.execSQL(db, insertValues);

                    // Drops the copy source; it must run after the insert, since dropping first
                    // would lose the rows.
                    String dropTemp = "DROP TABLE temp_" + DISPATCHJOB_TABLE_NAME + ";";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dropTemp);
                    else
                        SQLiteInstrumentation.execSQL(db, dropTemp);

                    /* DispatchJobItems Table Creation */
                    String dispatchJobItemsTableCreationQuery = "CREATE TABLE "
                            + DISPATCHJOBITEMS_TABLE_NAME
                            + " ("
                            + "CarrierRef TEXT NOT NULL,"
                            + "Barcode TEXT,"
                            + "ItemNo INTEGER DEFAULT 0,"
                            + "Uomw TEXT,"
                            + "Wgt NUMERIC DEFAULT 0,"
                            + "FOREIGN KEY(CarrierRef) REFERENCES "
                            + DISPATCHJOB_TABLE_NAME
                            + "(CarrierRef)"
                            + ");";


                    // DispatchJobItems has no primary key, so one job can own many item rows
                    // sharing its CarrierRef. The FOREIGN KEY clause is enforced only if
                    // foreign-key enforcement is switched on for the connection, which nothing in
                    // this file does; the trigger below performs the cascade instead.
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobItemsTableCreationQuery);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobItemsTableCreationQuery);

                    // Before any DispatchJobs row is deleted, every DispatchJobItems row with the
                    // same CarrierRef is deleted. Example: deleting job 'A', which has three
                    // items, removes the three item rows first and then the job.
                    String dispatchJobsDispatchJobItemsTableCascadeTrigger = "CREATE TRIGGER dispatch_jobs_table_cascade_job_items "
                            + "BEFORE DELETE ON "
                            + DISPATCHJOB_TABLE_NAME
                            + " FOR EACH ROW BEGIN DELETE FROM "
                            + DISPATCHJOBITEMS_TABLE_NAME
                            + " WHERE "
                            + DISPATCHJOBITEMS_TABLE_NAME
                            + ".CarrierRef = old.CarrierRef; END";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobsDispatchJobItemsTableCascadeTrigger);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobsDispatchJobItemsTableCascadeTrigger);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){
                // V3 rebuilds the Scans limit trigger so it picks up the current kMaxScans value.
                // The DROP with IF EXISTS is needed because the CREATE below has no IF NOT EXISTS
                // and would fail on the trigger V1 made.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V3","Applying DB V3 Patches");
                    String scanTableLimitTriggerDROP = "DROP TRIGGER IF EXISTS scan_table_limit_trigger;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(scanTableLimitTriggerDROP);
                    else
                        SQLiteInstrumentation.execSQL(db, scanTableLimitTriggerDROP);

                    String scanTableLimitTrigger = "CREATE TRIGGER scan_table_limit_trigger AFTER INSERT ON "
                            + SCAN_TABLE_NAME
                            + " BEGIN DELETE FROM "
                            + SCAN_TABLE_NAME
                            + " WHERE Id NOT IN (SELECT Id FROM "
                            + SCAN_TABLE_NAME
                            + " ORDER BY Id DESC LIMIT "
                            + STConstants.kMaxScans
                            + "); END;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(scanTableLimitTrigger);
                    else
                        SQLiteInstrumentation.execSQL(db, scanTableLimitTrigger);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){
                // V4 adds job groups, rebuilds DispatchJobs with a GroupName column, and installs
                // triggers that keep groups and jobs consistent on delete.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V4","Applying DB V4 Patches");
                    /* Dispatch Job Groups Table Creation */
                    String dispatchJobGroupsTableCreationQuery = "CREATE TABLE "
                            + DISPATCHJOBGROUPS_TABLE_NAME
                            + "("
                            + "GroupDescription TEXT,"
                            + "GroupName TEXT NOT NULL PRIMARY KEY,"
                            + "Automatic INTEGER NOT NULL"
                            + ")";

                    // GroupName is the key, so inserting a second group with the same name
                    // violates it; Automatic must always be supplied.
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobGroupsTableCreationQuery);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobGroupsTableCreationQuery);

                    // SQLite moves V2's dispatch_jobs_table_cascade_job_items trigger onto
                    // temp_DispatchJobs with the rename. The DROP further down removes it with
                    // that table, which is why the trigger is created again at the end of this
                    // patch.
                    String renameDispatchJobsTable = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " RENAME TO temp_"
                            + DISPATCHJOB_TABLE_NAME
                            + ";";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(renameDispatchJobsTable);
                    else
                        SQLiteInstrumentation.execSQL(db, renameDispatchJobsTable);

                    // Same columns as V2 plus GroupName, which defaults to '' and references
                    // DispatchJobGroups. As with DispatchJobItems, that reference is not enforced
                    // unless foreign keys are switched on. CarrierRef is now declared inline as
                    // NOT NULL PRIMARY KEY.
                    String dispatchJobsTableCreationQueryAdditionalColumn = "CREATE TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + "("
                            + "Address1 TEXT,"
                            + "Address2 TEXT,"
                            + "Address3 TEXT,"
                            + "CarrierRef TEXT NOT NULL PRIMARY KEY,"
                            + "City TEXT,"
                            + "Comments TEXT,"
                            + "Company TEXT,"
                            + "Country TEXT,"
                            + "Email TEXT,"
                            + "JobDescription TEXT,"
                            + "JobMode TEXT,"
                            + "JobStatus INTEGER DEFAULT 7,"
                            + "LastModifiedDateTime TEXT,"
                            + "Loaded INTEGER DEFAULT 0,"
                            + "ParcelDescription TEXT,"
                            + "Phone TEXT,"
                            + "PickupRequested TEXT,"
                            + "PostalZip TEXT,"
                            + "ProvState TEXT,"
                            + "PurchaseOrderNo TEXT,"
                            + "Reference1 TEXT,"
                            + "Reference2 TEXT,"
                            + "SalesOrderNo TEXT,"
                            + "Scheduled TEXT,"
                            + "SortOrder INTEGER NOT NULL,"
                            + "GroupName TEXT DEFAULT '',"
                            + "FOREIGN KEY(GroupName) REFERENCES "
                            + DISPATCHJOBGROUPS_TABLE_NAME
                            + "(GroupName)"
                            + ")";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobsTableCreationQueryAdditionalColumn);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobsTableCreationQueryAdditionalColumn);

                    // Copies every V2 column by the same name. GroupName is left out, so each
                    // migrated job gets '' and belongs to no group.
                    String insertIntoDispatchJobTable = "INSERT INTO "
                            + DISPATCHJOB_TABLE_NAME
                            + "(Address1, Address2, Address3, CarrierRef, City, Comments, Company, Country, Email, JobDescription, JobMode, JobStatus, LastModifiedDateTime, Loaded, ParcelDescription, Phone, PickupRequested, PostalZip, ProvState, PurchaseOrderNo, Reference1, Reference2, SalesOrderNo, Scheduled, SortOrder) "
                            + "SELECT Address1, Address2, Address3, CarrierRef, City, Comments, Company, Country, Email, JobDescription, JobMode, JobStatus, LastModifiedDateTime, Loaded, ParcelDescription, Phone, PickupRequested, PostalZip, ProvState, PurchaseOrderNo, Reference1, Reference2, SalesOrderNo, Scheduled, SortOrder FROM temp_"
                            + DISPATCHJOB_TABLE_NAME
                            + ";";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(insertIntoDispatchJobTable);
                    else
                        SQLiteInstrumentation.execSQL(db, insertIntoDispatchJobTable);

                    // Dropping the backup also drops the triggers that moved to it with the
                    // rename.
                    String dropBackupTable = "DROP TABLE temp_"
                            + DISPATCHJOB_TABLE_NAME
                            + ";";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dropBackupTable);
                    else
                        SQLiteInstrumentation.execSQL(db, dropBackupTable);

                    // Before a group row is deleted, its jobs are detached by setting their
                    // GroupName to '', so jobs outlive their group. This is an UPDATE, not a
                    // DELETE, so it does not fire the job-deletion triggers.
                    String dispatchJobsDispatchJobGroupsTableCascadeTrigger = "CREATE TRIGGER dispatch_job_groups_table_cascade_job "
                            + "BEFORE DELETE ON "
                            + DISPATCHJOBGROUPS_TABLE_NAME
                            + " FOR EACH ROW BEGIN UPDATE "
                            + DISPATCHJOB_TABLE_NAME
                            + " SET GroupName = '' WHERE "
                            + DISPATCHJOB_TABLE_NAME
                            + ".GroupName = old.GroupName; END";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobsDispatchJobGroupsTableCascadeTrigger);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobsDispatchJobGroupsTableCascadeTrigger);

                    // After a job is deleted, the WHEN clause counts the jobs still carrying the
                    // deleted row's GroupName; at zero, that group row is deleted too. Example:
                    // group 'X' has jobs A and B; deleting A leaves a count of 1 and nothing
                    // happens, while deleting B gives 0 and 'X' is removed. Jobs with GroupName ''
                    // behave the same way, removing a group row named '' if one exists.
                    String dispatchJobsRemoveEmptyJobGroupsTrigger = "CREATE TRIGGER distpatch_jobs_remove_empty_job_groups "
                            + "AFTER DELETE ON "
                            + DISPATCHJOB_TABLE_NAME
                            + " WHEN (SELECT COUNT(*) FROM "
                            + DISPATCHJOB_TABLE_NAME
                            + " WHERE "
                            + DISPATCHJOB_TABLE_NAME
                            + ".GroupName = OLD.GroupName) = 0 "
                            + "BEGIN DELETE FROM "
                            + DISPATCHJOBGROUPS_TABLE_NAME
                            + " WHERE  "
                            + DISPATCHJOBGROUPS_TABLE_NAME
                            + ".GroupName = OLD.GroupName; END";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobsRemoveEmptyJobGroupsTrigger);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobsRemoveEmptyJobGroupsTrigger);

                    // Drops the Scans limit trigger without creating a new one in this patch. From
                    // V4 until V8 recreates it, inserts into Scans are not trimmed.
                    String scanTableLimitTriggerDROP = "DROP TRIGGER IF EXISTS scan_table_limit_trigger;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(scanTableLimitTriggerDROP);
                    else
                        SQLiteInstrumentation.execSQL(db, scanTableLimitTriggerDROP);

                    // Recreates the job-item cascade on the new DispatchJobs table, since the
                    // previous trigger was dropped along with temp_DispatchJobs.
                    String dispatchJobsDispatchJobItemsTableCascadeTrigger = "CREATE TRIGGER dispatch_jobs_table_cascade_job_items "
                            + "BEFORE DELETE ON "
                            + DISPATCHJOB_TABLE_NAME
                            + " FOR EACH ROW BEGIN DELETE FROM "
                            + DISPATCHJOBITEMS_TABLE_NAME
                            + " WHERE "
                            + DISPATCHJOBITEMS_TABLE_NAME
                            + ".CarrierRef = old.CarrierRef; END";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobsDispatchJobItemsTableCascadeTrigger);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobsDispatchJobItemsTableCascadeTrigger);

                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){
                // V5: ADD with a default fills JobID with 0 on every existing row, and new rows
                // that omit JobID also get 0.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V5","Applying DB V5 Patches");
                    String alterDispatchJobs = "ALTER TABLE DispatchJobs ADD JobID  INTEGER DEFAULT 0";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(alterDispatchJobs);
                    else
                        SQLiteInstrumentation.execSQL(db, alterDispatchJobs);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){

                // V6 creates the saved-address table. Latitude and Longitude are declared DOUBLE,
                // which SQLite treats as REAL affinity; Id AUTOINCREMENT never reuses deleted Ids.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V6","Applying DB V6 Patches");
                    String addressQueryString = "CREATE TABLE IF NOT EXISTS "
                            + ADDRESSBOOK_TABLE_NAME
                            + "( "
                            + "Id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "Name TEXT,"
                            + "Address TEXT,"
                            + "City TEXT,"
                            + "Province TEXT,"
                            + "Postal TEXT,"
                            + "Country TEXT,"
                            + "CompanyName TEXT,"
                            + "Latitude DOUBLE,"
                            + "Longitude DOUBLE"
                            + ")";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(addressQueryString);
                    else
                        SQLiteInstrumentation.execSQL(db, addressQueryString);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch() {
                @Override
                public void apply(SQLiteDatabase db) {
                    // V7 adds three nullable TEXT columns to SavedAddresses. One try covers all
                    // three statements, so if one fails (for example, because the column already
                    // exists), the stack trace is printed and the remaining ALTERs here are
                    // skipped. The exception does not propagate, so the upgrade goes on to the
                    // next patch instead of rolling back.
                    try {
                        STLogger.getInstance().logToConsole("SQLite DB V7","Applying DB V7 Patches");
                        String sqlUpgradeQuery = "ALTER TABLE "
                                + ADDRESSBOOK_TABLE_NAME
                                + " ADD SyncState TEXT DEFAULT NULL;";
                        if (!(db instanceof SQLiteDatabase))
                            db.execSQL(sqlUpgradeQuery);
                        else
                            SQLiteInstrumentation.execSQL(db, sqlUpgradeQuery);

                        sqlUpgradeQuery = "ALTER TABLE "
                                + ADDRESSBOOK_TABLE_NAME
                                + " ADD RemoteId TEXT DEFAULT NULL;";
                        if (!(db instanceof SQLiteDatabase))
                            db.execSQL(sqlUpgradeQuery);
                        else
                            SQLiteInstrumentation.execSQL(db, sqlUpgradeQuery);

                        sqlUpgradeQuery = "ALTER TABLE "
                                + ADDRESSBOOK_TABLE_NAME
                                + " ADD LastTimeUsed TEXT DEFAULT NULL;";
                        if (!(db instanceof SQLiteDatabase))
                            db.execSQL(sqlUpgradeQuery);
                        else
                            SQLiteInstrumentation.execSQL(db, sqlUpgradeQuery);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){
                // V8 replaces the Scans limit trigger so only synced rows are trimmed. After an
                // insert, rows with Synced = 1 beyond the newest kMaxScans synced rows are
                // deleted, and rows whose Synced is not 1 are never touched. Example with a limit
                // of 2, synced Ids 3, 5 and 8, and unsynced Id 9: the subquery returns 8 and 5, so
                // only Id 3 is deleted.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V8","Applying DB V8 Patches");
                    // IF EXISTS matters here: V4 already dropped this trigger and did not recreate
                    // it, so there is nothing to drop, and a plain DROP TRIGGER would fail.
                    String scanTableLimitTriggerDROP = "DROP TRIGGER IF EXISTS scan_table_limit_trigger;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(scanTableLimitTriggerDROP);
                    else
                        SQLiteInstrumentation.execSQL(db, scanTableLimitTriggerDROP);

                    String scanTableLimitTrigger = "CREATE TRIGGER scan_table_limit_trigger AFTER INSERT ON "
                            + SCAN_TABLE_NAME
                            + " BEGIN DELETE FROM "
                            + SCAN_TABLE_NAME
                            + " WHERE Synced == 1 AND Id NOT IN (SELECT Id FROM "
                            + SCAN_TABLE_NAME
                            + " WHERE Synced == 1 ORDER BY Id DESC LIMIT "
                            + STConstants.kMaxScans
                            + "); END;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(scanTableLimitTrigger);
                    else
                        SQLiteInstrumentation.execSQL(db, scanTableLimitTrigger);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch() {
                // V9 adds service-type, client, second-address and date columns to DispatchJobs,
                // one ALTER per column because SQLite's ADD takes a single column. Existing rows
                // read NULL for the TEXT columns and 0 for the four threshold columns and
                // ServiceTypeEnableETA.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V9","Applying DB V9 Patches");
                    String serviceTypeColor = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD ServiceTypeColor TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(serviceTypeColor);
                    else
                        SQLiteInstrumentation.execSQL(db, serviceTypeColor);
                    String clientname = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD ClientName TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(clientname);
                    else
                        SQLiteInstrumentation.execSQL(db, clientname);
                    String second_company = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD Second_Company TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(second_company);
                    else
                        SQLiteInstrumentation.execSQL(db, second_company);
                    String second_Address1 = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD Second_Address1 TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(second_Address1);
                    else
                        SQLiteInstrumentation.execSQL(db, second_Address1);
                    String second_Address2 = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD Second_Address2 TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(second_Address2);
                    else
                        SQLiteInstrumentation.execSQL(db, second_Address2);
                    String second_Address3 = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD Second_Address3 TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(second_Address3);
                    else
                        SQLiteInstrumentation.execSQL(db, second_Address3);
                    String second_City = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD Second_City TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(second_City);
                    else
                        SQLiteInstrumentation.execSQL(db, second_City);
                    String second_ProvState = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD Second_ProvState TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(second_ProvState);
                    else
                        SQLiteInstrumentation.execSQL(db, second_ProvState);
                    String second_PostalZip = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD Second_PostalZip TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(second_PostalZip);
                    else
                        SQLiteInstrumentation.execSQL(db, second_PostalZip);
                    String second_Country = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD Second_Country TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(second_Country);
                    else
                        SQLiteInstrumentation.execSQL(db, second_Country);
                    String second_Phone = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD Second_Phone TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(second_Phone);
                    else
                        SQLiteInstrumentation.execSQL(db, second_Phone);
                    String second_Email = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD Second_Email TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(second_Email);
                    else
                        SQLiteInstrumentation.execSQL(db, second_Email);
                    String serviceTypeDescription = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD ServiceTypeDescription TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(serviceTypeDescription);
                    else
                        SQLiteInstrumentation.execSQL(db, serviceTypeDescription);
                    String serviceTypeDescription_fr = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD ServiceTypeDescription_fr TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(serviceTypeDescription_fr);
                    else
                        SQLiteInstrumentation.execSQL(db, serviceTypeDescription_fr);
                    // CreationDate and ExpectedCompletionDate are TEXT with no default, so
                    // existing jobs read NULL until a row is written with them.
                    String creationDate = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD CreationDate TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(creationDate);
                    else
                        SQLiteInstrumentation.execSQL(db, creationDate);
                    String expectedCompletionDate = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD ExpectedCompletionDate TEXT;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(expectedCompletionDate);
                    else
                        SQLiteInstrumentation.execSQL(db, expectedCompletionDate);
                    String serviceTypePickupTresholdWarning = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD ServiceTypePickupTresholdWarning INTEGER DEFAULT 0;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(serviceTypePickupTresholdWarning);
                    else
                        SQLiteInstrumentation.execSQL(db, serviceTypePickupTresholdWarning);
                    String serviceTypePickupTresholdOverdue = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD ServiceTypePickupTresholdOverdue INTEGER DEFAULT 0;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(serviceTypePickupTresholdOverdue);
                    else
                        SQLiteInstrumentation.execSQL(db, serviceTypePickupTresholdOverdue);
                    String serviceTypeDeliveryTresholdWarning = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD ServiceTypeDeliveryTresholdWarning INTEGER DEFAULT 0;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(serviceTypeDeliveryTresholdWarning);
                    else
                        SQLiteInstrumentation.execSQL(db, serviceTypeDeliveryTresholdWarning);
                    String serviceTypeDeliveryTresholdOverdue = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD ServiceTypeDeliveryTresholdOverdue INTEGER DEFAULT 0;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(serviceTypeDeliveryTresholdOverdue);
                    else
                        SQLiteInstrumentation.execSQL(db, serviceTypeDeliveryTresholdOverdue);
                    String serviceTypeEnableETA = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD ServiceTypeEnableETA INTEGER DEFAULT 0;";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(serviceTypeEnableETA);
                    else
                        SQLiteInstrumentation.execSQL(db, serviceTypeEnableETA);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){
                // V10 creates both tables from SQL strings supplied by their DAOs, read when this
                // patch runs. On a fresh install the current strings are used, and V14 and V16
                // still ALTER BatchShipmentItems afterwards. Its DAO string must therefore not
                // already contain Container or IsASR, or those ALTERs fail on a duplicate column.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V10","Applying DB V10 Patches");
                    /* BatchShipmentItems Table*/
                    String batchShipmentItemTableQuery = BatchShipmentItemDAO.getTableCreationQueryString();
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(batchShipmentItemTableQuery);
                    else
                        SQLiteInstrumentation.execSQL(db, batchShipmentItemTableQuery);
                    // LastUsedScreen follows the same pattern. A later change to it must go
                    // through a new patch, since devices past V10 never rerun this query.
                    String lastUsedScreenTableQuery = LastUsedScreenDAO.getTableCreationQueryString();
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(lastUsedScreenTableQuery);
                    else
                        SQLiteInstrumentation.execSQL(db, lastUsedScreenTableQuery);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){
                // V11: Barcode is the primary key, so each barcode is stored at most once.
                // Inserting a barcode that already exists violates the key unless the insert
                // chooses a conflict strategy.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V11","Applying DB V11 Patches");
                    String loadJobCreationPatch = "CREATE TABLE IF NOT EXISTS "
                            + LOADJOB_TABLE_NAME
                            + "( "
                            + "Barcode TEXT PRIMARY KEY, "
                            + "ScannedDateTime TEXT"
                            + ")";

                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(loadJobCreationPatch);
                    else
                        SQLiteInstrumentation.execSQL(db, loadJobCreationPatch);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch() {
                // V12: JobsHistory repeats the DispatchJobs columns as they stand after V9, with
                // its own Id INTEGER PRIMARY KEY, which aliases the rowid so SQLite assigns it
                // when an insert leaves it out. It has no NOT NULL, defaults or key on CarrierRef,
                // so one job can appear in the history many times. V13, V14 and V17 add each new
                // job column to both tables to keep them matching.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V12","Applying DB V12 Patches");
                    String jobHistoryCreationQuery = "CREATE TABLE IF NOT EXISTS "
                            + JOBHISTORY_TABLE_NAME
                            + "("
                            + "Id INTEGER PRIMARY KEY, "
                            + "Address1 TEXT, "
                            + "Address2 TEXT, "
                            + "Address3 TEXT, "
                            + "CarrierRef TEXT, "
                            + "City TEXT, "
                            + "Comments TEXT, "
                            + "Company TEXT, "
                            + "Country TEXT, "
                            + "Email TEXT, "
                            + "JobDescription TEXT, "
                            + "JobMode TEXT, "
                            + "JobStatus INTEGER, "
                            + "LastModifiedDateTime TEXT, "
                            + "Loaded INTEGER, "
                            + "ParcelDescription TEXT, "
                            + "Phone TEXT, "
                            + "PickupRequested TEXT, "
                            + "PostalZip TEXT, "
                            + "ProvState TEXT, "
                            + "PurchaseOrderNo TEXT, "
                            + "Reference1 TEXT, "
                            + "Reference2 TEXT, "
                            + "SalesOrderNo TEXT, "
                            + "Scheduled TEXT, "
                            + "SortOrder INTEGER, "
                            + "GroupName TEXT, "
                            + "JobID INTEGER, "
                            + "ServiceTypeColor TEXT, "
                            + "ClientName TEXT, "
                            + "Second_Company TEXT, "
                            + "Second_Address1 TEXT, "
                            + "Second_Address2 TEXT, "
                            + "Second_Address3 TEXT, "
                            + "Second_City TEXT, "
                            + "Second_ProvState TEXT, "
                            + "Second_PostalZip TEXT, "
                            + "Second_Country TEXT, "
                            + "Second_Phone TEXT, "
                            + "Second_Email TEXT, "
                            + "ServiceTypeDescription TEXT, "
                            + "ServiceTypeDescription_fr TEXT, "
                            + "CreationDate TEXT, "
                            + "ExpectedCompletionDate TEXT, "
                            + "ServiceTypePickupTresholdWarning INTEGER, "
                            + "ServiceTypePickupTresholdOverdue INTEGER, "
                            + "ServiceTypeDeliveryTresholdWarning INTEGER, "
                            + "ServiceTypeDeliveryTresholdOverdue INTEGER, "
                            + "ServiceTypeEnableETA INTEGER"
                            + ")";

                    if(!(db instanceof SQLiteDatabase))
                        db.execSQL(jobHistoryCreationQuery);
                    else
                        SQLiteInstrumentation.execSQL(db, jobHistoryCreationQuery);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){
                // V13 adds LastEditedDateTime and LastEditedBy to DispatchJobs and JobsHistory
                // together, keeping the history table's columns aligned with the live table.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V13","Applying DB V13 Patches");
                    String dispatchJobLastEditedDateTime = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD LastEditedDateTime TEXT;" ;
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobLastEditedDateTime);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobLastEditedDateTime);

                    String dispatchJobLastEditedBy = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD LastEditedBy TEXT;" ;
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobLastEditedBy);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobLastEditedBy);

                    String jobHistoryLastEditedDateTime = "ALTER TABLE "
                            + JOBHISTORY_TABLE_NAME
                            + " ADD LastEditedDateTime TEXT;" ;
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(jobHistoryLastEditedDateTime);
                    else
                        SQLiteInstrumentation.execSQL(db, jobHistoryLastEditedDateTime);

                    String jobHistoryLastEditedBy = "ALTER TABLE "
                            + JOBHISTORY_TABLE_NAME
                            + " ADD LastEditedBy TEXT;" ;
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(jobHistoryLastEditedBy);
                    else
                        SQLiteInstrumentation.execSQL(db, jobHistoryLastEditedBy);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){
                // V14 adds CreatedBy to both job tables and Container to BatchShipmentItems, whose
                // table comes from V10's DAO string.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V14","Applying DB V14 Patches");
                    String dispatchJobCreatedBy = "ALTER TABLE "
                            + DISPATCHJOB_TABLE_NAME
                            + " ADD CreatedBy TEXT;" ;
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobCreatedBy);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobCreatedBy);

                    String jobHistoryCreatedBy = "ALTER TABLE "
                            + JOBHISTORY_TABLE_NAME
                            + " ADD CreatedBy TEXT;" ;
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(jobHistoryCreatedBy);
                    else
                        SQLiteInstrumentation.execSQL(db, jobHistoryCreatedBy);

                    // The literal table name must match the one in BatchShipmentItemDAO's creation
                    // query, or this ALTER fails with no such table and the upgrade rolls back.
                    String batchshipmentitemsContainerCol = "ALTER TABLE BatchShipmentItems ADD Container INTEGER;" ;
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(batchshipmentitemsContainerCol);
                    else
                        SQLiteInstrumentation.execSQL(db, batchshipmentitemsContainerCol);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            new Patch(){
                // V15 creates Hubs and Routes from their DAOs' creation strings, read at patch
                // time, so their columns are defined there.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V15","Applying DB V15 Patches");
                    String hubTableQuery = HubDAO.getTableCreationQueryString();
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(hubTableQuery);
                    else
                        SQLiteInstrumentation.execSQL(db,hubTableQuery);

                    String routeTableQuery = RouteDAO.getTableCreationQueryString();
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(routeTableQuery);
                    else
                        SQLiteInstrumentation.execSQL(db,routeTableQuery);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },

            /*16*/
            new Patch(){

                // V16 adds IsASR to BatchShipmentItems. With no default, existing rows read NULL,
                // not 0.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V16","Applying DB V16 Patches");
                    /* BatchShipmentItems IsASR */
                    String isASR = "ALTER TABLE BatchShipmentItems ADD IsASR INTEGER;";
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(isASR);
                    else
                        SQLiteInstrumentation.execSQL(db, isASR);

                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },
            
            /*17*/
            new Patch(){

                // V17 adds ReadyTime and CloseTime to both job tables and creates the item history
                // table. Both new columns are INTEGER with no default, so existing rows read NULL.
                @Override
                public void apply(SQLiteDatabase db) {
                    STLogger.getInstance().logToConsole("SQLite DB V17","Applying DB V17 Patches");
                    String dispatchJobReadyTime = "ALTER TABLE DispatchJobs ADD ReadyTime INTEGER;";
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobReadyTime);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobReadyTime);

                    String dispatchJobCloseTime = "ALTER TABLE DispatchJobs ADD CloseTime INTEGER;";
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobCloseTime);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobCloseTime);


                    // The same two columns go on JobsHistory, keeping its columns the same as
                    // DispatchJobs.
                    String jobHistoryReadyTime = "ALTER TABLE JobsHistory ADD ReadyTime INTEGER;";
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(jobHistoryReadyTime);
                    else
                        SQLiteInstrumentation.execSQL(db, jobHistoryReadyTime);

                    String jobHistoryCloseTime = "ALTER TABLE JobsHistory ADD CloseTime INTEGER;";
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(jobHistoryCloseTime);
                    else
                        SQLiteInstrumentation.execSQL(db, jobHistoryCloseTime);


                    /* DispatchJobItemsHistory Table Creation */
                    String dispatchJobItemsHistoryTableCreationQuery = "CREATE TABLE IF NOT EXISTS "
                            + DISPATCH_JOB_ITEM_HISTORY_TABLE_NAME
                            + "(" + "Id INTEGER PRIMARY KEY, "
                            + "CarrierRef TEXT,"
                            + "Barcode TEXT, "
                            + "ItemNo TEXT, "
                            + "Uomw TEXT, "
                            + "Wgt TEXT" + ")";

                    // DispatchJobItemsHistory mirrors DispatchJobItems but stores ItemNo and Wgt
                    // as TEXT, so numbers written to them are kept as text by the column affinity,
                    // and it adds its own Id key. No trigger links it to JobsHistory, so its rows
                    // stay until deleted directly or cleared by onDelete.
                    if (!(db instanceof SQLiteDatabase))
                        db.execSQL(dispatchJobItemsHistoryTableCreationQuery);
                    else
                        SQLiteInstrumentation.execSQL(db, dispatchJobItemsHistoryTableCreationQuery);
                }

                @Override
                public void revert(SQLiteDatabase db) {

                }
            },
    };

}
