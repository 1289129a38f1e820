/*
 * Keeps one integer screen ID in the LastUsedScreen table. save clears the table before inserting
 * the new value, so after a save the table holds just that ID. getLastUsedScreenID reads it back
 * and falls back to -1 when there is no row or the read fails. Each method opens and closes the
 * database through STSQLManager, and save calls deleteLastUsedScreenID before it opens its own
 * handle.
 */
package com.talleto.shiptrack.object_daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talleto.shiptrack.managers.STSQLManager;

public class LastUsedScreenDAO extends AbstractDAO
{
    private final static String TABLE_NAME = "LastUsedScreen";

    private final static String LOG_TAG = "LastUsedScreenDAO";
    private final static String ID = "ID";

    public LastUsedScreenDAO(){}

    @Override
    public String getPrimaryKeyValue(Object object)
    {
        // Only an Integer gives a key, as its decimal text (7 becomes "7"); anything else gives
        // null.
        return (object != null) && (object instanceof Integer) ? String.valueOf((int)object) : null;
    }

    @Override
    public ContentValues getContentValues(Object object)
    {
        ContentValues values = null;
        // Input that is not an Integer yields null ContentValues.
        if(object != null && object instanceof Integer)
        {
            values = new ContentValues();
            values.put(ID, (int) object );
        }
        return values;
    }//end getContentValues(...)

    @Override
    public void save(Object object)
    {
        ContentValues values;
        values = getContentValues(object);
        // Runs before this method opens the database, because deleteLastUsedScreenID opens and
        // closes its own handle. The delete therefore sits outside the insert's transaction.
        deleteLastUsedScreenID();

        SQLiteDatabase db = STSQLManager.getInstance().openWritableDatabase();
        db.beginTransactionNonExclusive();

        if(!(db instanceof SQLiteDatabase))
        {
            db.insert(getTableName(),null,values);
        }
        else
        {
            SQLiteInstrumentation.insert(db,getTableName(),null,values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        STSQLManager.getInstance().closeDatabase();
    }//end save(...)

    private int getLastUsedScreenIDFromCursor(Cursor cursor)
    {
        try
        {
            // The ID column is declared TEXT, so SQLite stores the int as text and getInt converts
            // it back; for example, "4" reads as 4. A null cursor or any read error yields -1,
            // which is logged through Log.wtf.
            return cursor != null ?
                    cursor.getInt(cursor.getColumnIndex(ID))
                    :-1;
        }
        catch (Exception e)
        {
            Log.wtf(LOG_TAG, e);
            return -1;
        }
    }//end getLastUsedScreenIDFromCursor()

    public int getLastUsedScreenID()
    {
        Cursor cursor = null;
        int lastUsedScreenID = -1;
        SQLiteDatabase db;
        String query = "SELECT * FROM " + TABLE_NAME;
        try
        {
            db = STSQLManager.getInstance().openWritableDatabase();
            if(!(db instanceof SQLiteDatabase))
            {
                cursor =  db.rawQuery(query, null);
            }
            else
            {
                cursor = SQLiteInstrumentation.rawQuery(db,query,null);
            }

            cursor.moveToFirst();
            // Walks every row and keeps the value of the last one read; after a save there is just
            // one row.
            while (!cursor.isAfterLast())
            {
                lastUsedScreenID = getLastUsedScreenIDFromCursor(cursor);
                cursor.moveToNext();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a failed open, leaves the result at -1.
            Log.e(LOG_TAG,e.toString());
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
            // Runs even when the query throws, so the database is closed on every path.
            STSQLManager.getInstance().closeDatabase();
        }

        return lastUsedScreenID;
    }//end getLastUsedScreenID()

    public void deleteLastUsedScreenID()
    {
        // No where clause, so every row is removed.
        String query = "DELETE FROM " + TABLE_NAME;
        SQLiteDatabase db = STSQLManager.getInstance().openWritableDatabase();

        if(!(db instanceof SQLiteDatabase))
        {
            db.execSQL(query);
        }
        else
        {
            SQLiteInstrumentation.execSQL(db,query);
        }

        STSQLManager.getInstance().closeDatabase();
    }//end deleteLastUsedScreenID()

    public static final String getTableCreationQueryString()
    {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( " +
                ID + " TEXT PRIMARY KEY" +
                ")";
    }//end getTableCreationQueryString()

    @Override
    public String getPrimaryKey()
    {
        return ID;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
}//end class LastUsedScreenDAO
