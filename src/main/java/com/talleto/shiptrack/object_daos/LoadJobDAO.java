/*
 * Stores scanned barcodes with their scan time in the LoadJobs table, keyed on Barcode, and
 * removes scans older than twelve hours. getContentValues and getLoadJobFromCursor convert the
 * scan time to and from its Date.toString text, and cleanLoadJob relies on that round trip to
 * compare times in Java rather than in SQL. Each method that opens the database reassigns the
 * shared db field and closes the database before returning.
 */
package com.talleto.shiptrack.object_daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.object_models.LoadJob;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LoadJobDAO extends AbstractDAO
{
    private final String tableName = "LoadJobs";
    private final String primaryKey = "Barcode";

    private SQLiteDatabase db;

    public LoadJobDAO() {}//end LoadJobDAO()

    @Override
    public String getPrimaryKey()
    {
        return primaryKey;
    }

    @Override
    public String getPrimaryKeyValue(Object object)
    {
        return null;
    }

    @Override
    public ContentValues getContentValues(Object object)
    {
        // Any object other than a LoadJob throws ClassCastException.
        LoadJob loadJob = (LoadJob) object;
        ContentValues contentValues;
        contentValues = new ContentValues();
        contentValues.put("Barcode", loadJob.getBarcode());
        // Stored as Date.toString() text, and a null scan time throws here. getLoadJobFromCursor
        // parses that text back with new Date(String), and cleanLoadJob compares the parsed
        // times.
        contentValues.put("ScannedDateTime", loadJob.getScannedDateTime().toString());
        return contentValues;
    }//end getContentValues(...)

    @Override
    public String getTableName()
    {
        return tableName;
    }

    public LoadJob getLoadJobFromCursor(Cursor cursor)
    {
        // Expects the cursor to be on a row. A null Barcode becomes an empty string, and a null
        // ScannedDateTime stays a null Date, which cleanLoadJob skips.
        return new LoadJob(
                cursor.getString(cursor.getColumnIndex("Barcode")) != null ? cursor.getString(cursor.getColumnIndex("Barcode")) : "",
                cursor.getString(cursor.getColumnIndex("ScannedDateTime")) != null ? new Date(cursor.getString(cursor.getColumnIndex("ScannedDateTime"))) : null
        );
    }//end getLoadJobFromCursor()

    public ArrayList<LoadJob> getAll()
    {
        // Also the source list for cleanLoadJob; an empty table gives an empty list.
        ArrayList<LoadJob> list = new ArrayList<>();
        String query = "SELECT * FROM " + tableName;

        db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(query, null);
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, query, null);
        }
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                LoadJob loadJob = getLoadJobFromCursor(cursor);
                list.add(loadJob);
                cursor.moveToNext();
            }
        } finally
        {
            cursor.close();
        }

        STSQLManager.getInstance().closeDatabase();
        return list;
    }//end getAll()

    public boolean hasLoadJob(String barcode)
    {
        boolean exist = false;

        // COUNT returns one row even when nothing matches, so the loop runs once and sets exist
        // from that count, true for any count above 0.
        String query = "SELECT COUNT(Barcode) FROM " + tableName + " WHERE Barcode = ?";
        db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor;
        if(!(db instanceof SQLiteDatabase))
        {
            cursor = db.rawQuery(query, new String[] { barcode});
        }
        else
        {
            cursor = SQLiteInstrumentation.rawQuery(db,query,new String[]{barcode});
        }

        try
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                exist = cursor.getInt(0) > 0;
                cursor.moveToNext();
            }
        }
        finally
        {
            cursor.close();
        }
        STSQLManager.getInstance().closeDatabase();
        return exist;
    }//end hasLoadJob(...)

    public void cleanLoadJob()
    {
        // Read before the database is opened here, as getAll opens and closes it itself.
        ArrayList<LoadJob> loadJobs = getAll();
        db = STSQLManager.getInstance().openWritableDatabase();
        db.beginTransactionNonExclusive();

        // The cutoff is now minus 12 hours. At 20:00 it is 08:00, so a job scanned at 07:59 is
        // deleted, while one scanned at exactly 08:00 is kept because before is strict.
        Calendar present = Calendar.getInstance();
        present.setTime(new Date());
        present.add(Calendar.HOUR, -12);
        Date timeToClean = present.getTime();

        // The stored Date.toString text does not sort as time, so each row's parsed time is
        // compared with the cutoff and the older rows are deleted by barcode.
        String WHERE_CLAUSE = "Barcode = ?";
        for (LoadJob loadJob : loadJobs) {
            // Rows with no parsed scan time are never deleted here.
            if (loadJob.getScannedDateTime() == null || !loadJob.getScannedDateTime().before(timeToClean))
                continue;
            String[] WHERE_ARGS = { loadJob.getBarcode() };
            if (!(db instanceof SQLiteDatabase)) {
                db.delete(getTableName(),WHERE_CLAUSE,WHERE_ARGS);
            } else {
                SQLiteInstrumentation.delete(db,getTableName(),WHERE_CLAUSE,WHERE_ARGS);
            }
        }
        // All the deletes commit together when the transaction ends; with nothing old enough, the
        // transaction commits without changes.
        db.setTransactionSuccessful();
        db.endTransaction();
        STSQLManager.getInstance().closeDatabase();
    }
}//end class LoadJobDAO
