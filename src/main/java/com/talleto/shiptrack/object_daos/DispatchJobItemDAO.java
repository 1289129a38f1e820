/*
 * Reads and writes dispatch job items in the DispatchJobItems table, and keeps a copy of item
 * lists per carrier reference in DispatchJobItemsHistory. Each method opens the database through
 * the STSQLManager singleton, runs its query or write, and calls closeDatabase before returning.
 * getDispatchJobItemFromCursor turns rows into DispatchJobItem objects, and getContentValues
 * supplies the columns for inserts, so the two must agree on column names. Most lookups filter on
 * CarrierRef, including the barcode lookup, which first finds the barcode's carrier reference.
 * Writes run inside a transaction that is marked successful and ended before the database is
 * closed.
 */
package com.talleto.shiptrack.object_daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.object_models.DispatchJob;
import com.talleto.shiptrack.object_models.DispatchJobItem;

import java.util.ArrayList;

public class DispatchJobItemDAO extends AbstractDAO
{
    public static final String TABLE_NAME = "DispatchJobItems";
    /**
     * Empty, and getPrimaryKeyValue returns null, so this DAO reports neither a key column nor a
     * key value.
     */
    private final String primaryKey = "";

    public static final String CARRIER_REFERENCE = "CarrierRef";
    public static final String BARCODE = "Barcode";

    private Context context;
    /**
     * Reassigned at the start of every query or write, so each method works on the handle it has
     * just opened.
     */
    private SQLiteDatabase db;

    public DispatchJobItemDAO(Context context)
    {
        this.context = context;
    }//end DispatchJobItemDAO(...)

    @Override
    public String getPrimaryKeyValue(Object object)
    {
        return null;
    }

    /**
     * Casts without a check, so anything other than a DispatchJobItem throws ClassCastException.
     * The column names written here must match those read in getDispatchJobItemFromCursor.
     * newJobHistory writes the same values into DispatchJobItemsHistory, so that table needs the
     * same columns.
     */
    @Override
    public ContentValues getContentValues(Object object)
    {
        DispatchJobItem item = (DispatchJobItem) object;
        ContentValues values;
        values = new ContentValues();
        values.put(CARRIER_REFERENCE, item.getCarrierRef());
        values.put(BARCODE, item.getBarcode());
        values.put("ItemNo", item.getItemNo());
        values.put("Uomw", item.getUomw());
        values.put("Wgt", item.getWgt());
        return values;
    }//end getContentValues(...)

    /**
     * Expects the cursor to be on a row. Null CarrierRef, Barcode or Uomw text becomes an empty
     * string. It is also used for DispatchJobItemsHistory rows, so that table must expose the same
     * column names.
     */
    public DispatchJobItem getDispatchJobItemFromCursor(Cursor cursor)
    {
        return new DispatchJobItem(
                cursor.getString(cursor.getColumnIndex(CARRIER_REFERENCE)) != null ? cursor.getString(cursor.getColumnIndex(CARRIER_REFERENCE)) : "",
                cursor.getString(cursor.getColumnIndex(BARCODE)) != null ? cursor.getString(cursor.getColumnIndex(BARCODE)) : "",
                cursor.getInt(cursor.getColumnIndex("ItemNo")) != 0 ? cursor.getInt(cursor.getColumnIndex("ItemNo")) : 0,
                cursor.getString(cursor.getColumnIndex("Uomw")) != null ? cursor.getString(cursor.getColumnIndex("Uomw")) : "",
                cursor.getDouble(cursor.getColumnIndex("Wgt")) != 0 ? cursor.getDouble(cursor.getColumnIndex("Wgt")) : 0
        );
    }//end getDispatchJobItemFromCursor()

    @Override
    public String getPrimaryKey()
    {
        return primaryKey;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    public ArrayList<DispatchJobItem> getAll()
    {
        ArrayList<DispatchJobItem> list = new ArrayList<>();
        String query = "SELECT * FROM " + TABLE_NAME;

        db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor;
        // db is declared as SQLiteDatabase, so any non-null handle takes the SQLiteInstrumentation
        // branch, which runs the same query wrapped for tracing.
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(query, null);
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, query, null);
        }
        try {
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DispatchJobItem item = getDispatchJobItemFromCursor(cursor);
                list.add(item);
                cursor.moveToNext();
            }
        } finally
        {
            // The cursor is closed in finally before closeDatabase runs, so a failed row read
            // still releases it.
            cursor.close();
        }


        STSQLManager.getInstance().closeDatabase();
        return list;
    }

    public boolean hasDispatchJobItems(String code)
    {
        boolean exist = false;

        // The same code is bound to both placeholders, so a row matches on either its carrier
        // reference or its barcode. COUNT without GROUP BY returns one row even when nothing
        // matches, so reading column 0 after moveToFirst has a row to read.
        String query = "SELECT COUNT(ItemNo) FROM " + TABLE_NAME + " WHERE " + CARRIER_REFERENCE + " = ? OR " + BARCODE + " = ?";
        db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(query, new String[] { code, code});
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, query, new String[]{code, code});
        }
        cursor.moveToFirst();
        int count =  cursor.getInt(0);
        cursor.close();
        if(count > 0)
            exist = true;

        STSQLManager.getInstance().closeDatabase();
        return exist;
    }//end hasDispatchJobItems(...)

    public ArrayList<DispatchJobItem> getDispatchJobItemsByCarrierRef(String carrierRef)
    {
        ArrayList<DispatchJobItem> list;
        list = new ArrayList<DispatchJobItem>();

        // There is no ORDER BY, so items come back in whatever order SQLite returns them; an
        // unknown carrier reference gives an empty list.
        String GET_JOBS_BY_CARRIER_REF = "SELECT * " +
                "FROM " + TABLE_NAME + " " +
                "WHERE " + CARRIER_REFERENCE + " = ?";

        db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(GET_JOBS_BY_CARRIER_REF, new String[]{carrierRef});
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, GET_JOBS_BY_CARRIER_REF, new String[]{carrierRef});
        }
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                DispatchJobItem item = getDispatchJobItemFromCursor(cursor);
                list.add(item);
                cursor.moveToNext();
            }
        }
        finally {
            cursor.close();
        }
        STSQLManager.getInstance().closeDatabase();

        return list;
    }//end getDispatchJobItemsByCarrierRef()

    /**
     * Returns null, not an empty list, both when carrierRef is null and when no history rows
     * exist, so callers must check for null.
     */
    public ArrayList<DispatchJobItem> getLastHistoryForCarrierRef(String carrierRef)
    {
        ArrayList<DispatchJobItem> list = new ArrayList<>();
        if(carrierRef != null)
        {
            // Reads from the history table written by newJobHistory, which must also have an Id
            // column for this ordering.
            String query = "SELECT * FROM DispatchJobItemsHistory WHERE " + CARRIER_REFERENCE + " = ? ORDER BY Id ASC";

            db = STSQLManager.getInstance().openWritableDatabase();
            Cursor cursor;
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.rawQuery(query, new String[]{carrierRef});
            } else {
                cursor = SQLiteInstrumentation.rawQuery(db, query, new String[]{carrierRef});
            }
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    DispatchJobItem item = getDispatchJobItemFromCursor(cursor);
                    list.add(item);
                    cursor.moveToNext();
                }
            } finally
            {
                cursor.close();
            }
            STSQLManager.getInstance().closeDatabase();
        }
        return list.isEmpty() ? null : list;
    }//end getLastHistoryForCarrierRef()

    public SparseArray<ArrayList<DispatchJobItem>> getDispatchJobItemsByDispatchJobList(DispatchJob[] dispatchJobs)
    {
        // Runs one query per job on a single open database and stores each job's items under the
        // job's array index, not its carrier reference. For jobs {A, B}, the result maps 0 to A's
        // items and 1 to B's, and a job with no items gets an empty list. An empty array gives an
        // empty SparseArray.
        SparseArray<ArrayList<DispatchJobItem>> sparse = new SparseArray<>();
        ArrayList<DispatchJobItem> list;

        db = STSQLManager.getInstance().openWritableDatabase();
        for (int i = 0; i < dispatchJobs.length; i++)
        {
            list = new ArrayList<>();
            String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + CARRIER_REFERENCE + " = ?";
            Cursor cursor;
            if (db instanceof SQLiteDatabase)
            {
                cursor = SQLiteInstrumentation.rawQuery(db, query, new String[]{dispatchJobs[i].getCarrierRef()});
            }
            else
            {
                cursor = db.rawQuery(query, new String[]{dispatchJobs[i].getCarrierRef()});
            }

            try
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    DispatchJobItem item = getDispatchJobItemFromCursor(cursor);
                    list.add(item);
                    cursor.moveToNext();
                }
            }
            finally
            {
                cursor.close();
            }
            sparse.put(i, list);
        }

        STSQLManager.getInstance().closeDatabase();
        return sparse;
    }//end getDispatchJobItemsByDispatchJobList()

    public ArrayList<DispatchJobItem> getDispatchJobItemsByBarcode(String barcode)
    {
        ArrayList<DispatchJobItem> list;
        list = new ArrayList<>();

        // The subquery finds the carrier reference of the row holding this barcode, and the outer
        // query returns every item with that carrier reference. If no row has the barcode, the
        // subquery is NULL and nothing matches. If several rows have it, SQLite uses the first row
        // the subquery yields.
        String GET_JOBS_BY_CARRIER_REF = "SELECT * " +
                "FROM " + TABLE_NAME + " " +
                "WHERE " + CARRIER_REFERENCE + " = (SELECT " + CARRIER_REFERENCE +
                " FROM " + TABLE_NAME +
                " WHERE " + BARCODE + " = ?" +  ")";

        db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(GET_JOBS_BY_CARRIER_REF, new String[]{barcode});
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, GET_JOBS_BY_CARRIER_REF, new String[]{barcode});
        }
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                DispatchJobItem item = getDispatchJobItemFromCursor(cursor);
                list.add(item);
                cursor.moveToNext();
            }
        } finally
        {
            cursor.close();
        }
        STSQLManager.getInstance().closeDatabase();

        return list;
    }//end getDispatchJobItemsByBarcode()

    public void deleteAllItems()
    {
        db = STSQLManager.getInstance().openWritableDatabase();
        db.beginTransactionNonExclusive();
        // An empty where clause with no arguments makes delete remove every row in
        // DispatchJobItems; history rows are not touched.
        String WHERE_CLAUSE = "";
        String[] WHERE_ARGS = {};
        if (!(db instanceof SQLiteDatabase)) {
            db.delete(getTableName(),WHERE_CLAUSE,WHERE_ARGS);
        } else {
            SQLiteInstrumentation.delete(db,getTableName(),WHERE_CLAUSE,WHERE_ARGS);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        STSQLManager.getInstance().closeDatabase();
    }//end deleteAllItems()

    public void newJobHistory(String carrierRef, ArrayList<DispatchJobItem> items)
    {
        // Replaces the history for one carrier reference: existing rows for carrierRef are
        // deleted, then each item is inserted, and the delete and all inserts commit together when
        // the transaction ends.
        db = STSQLManager.getInstance().openWritableDatabase();
        // Opens again if the first call gave back no handle or a closed one.
        if (db == null || !db.isOpen()) {
            db = STSQLManager.getInstance().openWritableDatabase();
        }
        db.beginTransactionNonExclusive();

        String WHERE_CLAUSE = CARRIER_REFERENCE + " = ?";
        String[] WHERE_ARGS = {carrierRef};
        if (!(db instanceof SQLiteDatabase)) {
            db.delete("DispatchJobItemsHistory",WHERE_CLAUSE,WHERE_ARGS);
        } else {
            SQLiteInstrumentation.delete(db,"DispatchJobItemsHistory",WHERE_CLAUSE,WHERE_ARGS);
        }
        // Inserted rows take their CarrierRef from each item through getContentValues, not from
        // the carrierRef argument. An empty items list leaves the carrier reference with no
        // history.
        for (DispatchJobItem item : items)
        {
            if (!(db instanceof SQLiteDatabase)) {
                db.insert("DispatchJobItemsHistory", null, getContentValues(item));
            } else {
                SQLiteInstrumentation.insert(db,"DispatchJobItemsHistory", null, getContentValues(item));
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        STSQLManager.getInstance().closeDatabase();
    }//end newJobHistory()

    public void deleteHistory(String carrierRef)
    {
        db = STSQLManager.getInstance().openWritableDatabase();
        db.beginTransactionNonExclusive();

        // Only history rows for this carrier reference are removed; DispatchJobItems rows stay.
        String WHERE_CLAUSE = CARRIER_REFERENCE + " = ?";
        String[] WHERE_ARGS = {carrierRef};
        if (!(db instanceof SQLiteDatabase)) {
            db.delete("DispatchJobItemsHistory",WHERE_CLAUSE,WHERE_ARGS);
        } else {
            SQLiteInstrumentation.delete(db,"DispatchJobItemsHistory",WHERE_CLAUSE,WHERE_ARGS);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        STSQLManager.getInstance().closeDatabase();
    }//end deleteHistory()

}//end class
