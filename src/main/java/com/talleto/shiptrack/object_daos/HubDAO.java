/*
 * Maps Hub objects to the Hubs table, keyed on the Code column, and reads them back sorted by
 * description. saveHubs takes the hubs from a DispatchConfiguration and passes them as plain
 * Objects to AbstractDAO's saveMultiple. The table's schema comes from
 * getTableCreationQueryString, which makes Code the key that getPrimaryKey reports.
 */
package com.talleto.shiptrack.object_daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.object_models.DispatchConfiguration;
import com.talleto.shiptrack.object_models.Hub;

import java.util.ArrayList;

public class HubDAO extends AbstractDAO
{
    public final static String TABLE_NAME = "Hubs";
    private final static String CODE = "Code";
    private final static String DESCRIPTION = "Description";

    public HubDAO(){};

    @Override
    public String getPrimaryKeyValue(Object object)
    {
        // A null object gives a null key, and any object other than a Hub throws
        // ClassCastException.
        if(object != null)
        {
            return ((Hub) object).getCode();
        }
        return null;
    }

    @Override
    public ContentValues getContentValues(Object object)
    {
        // A null object yields null rather than empty values.
        ContentValues values = null;
        if(object != null)
        {
            Hub hub = (Hub) object;
            values = new ContentValues();
            values.put(CODE, hub.getCode());
            values.put(DESCRIPTION, hub.getDescription());
        }
        return values;
    }//end getContentValues(...)

    public void saveHubs(DispatchConfiguration configuration)
    {
        // Copied into an ArrayList<Object>, the list type handed to saveMultiple; a configuration
        // with no hubs passes an empty list.
        ArrayList<Object> list = new ArrayList<>();
        for (Hub hub : configuration.getHubs())
        {
            list.add(hub);
        }
        saveMultiple(list);
    }//end saveHubs(...)

    public ArrayList<Hub> getHubs()
    {
        ArrayList<Hub> list;
        list = new ArrayList<>();
        // Sorted by Description in ascending order; an empty table gives an empty list.
        String query = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + DESCRIPTION + " ASC";

        SQLiteDatabase db = STSQLManager.getInstance().openWritableDatabase();
        Cursor cursor;
        if(!(db instanceof SQLiteDatabase))
        {
            cursor = db.rawQuery(query, null);
        }
        else
        {
            cursor = SQLiteInstrumentation.rawQuery(db,query,null);
        }

        try
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                Hub hub = getHubFromCursor(cursor);
                list.add(hub);
                cursor.moveToNext();
            }
        }
        finally
        {
            cursor.close();
        }
        STSQLManager.getInstance().closeDatabase();

        return list;
    }//end getHubs()

    private Hub getHubFromCursor(Cursor cursor)
    {
        // A null Code or Description becomes an empty string, so hubs read back never carry null
        // text.
        return new Hub(
                (cursor.getString(cursor.getColumnIndex(CODE)) != null ? cursor.getString(cursor.getColumnIndex(CODE)) : ""),
                (cursor.getString(cursor.getColumnIndex(DESCRIPTION)) != null ? cursor.getString(cursor.getColumnIndex(DESCRIPTION)) : "")
        );
    }//end getHubFromCursor()

    @Override
    public String getPrimaryKey()
    {
        return CODE;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    public static String getTableCreationQueryString()
    {
        // Code is the TEXT primary key named by getPrimaryKey; IF NOT EXISTS makes the statement
        // do nothing when the table already exists.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                CODE +" TEXT PRIMARY KEY, " +
                DESCRIPTION + " TEXT" +
                ")";
    }//end getTableCreationQueryString()
}//end class HubDAO
