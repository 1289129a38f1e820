/*
 * Stores dispatch job groups in the DispatchJobGroups table, keyed by group name. Each group read
 * from a cursor immediately has its jobs loaded through the owned DispatchJobDAO, so getAll
 * returns groups complete with their jobs. Deleting loads every group this way and hands each one
 * to the inherited delete.
 */
package com.talleto.shiptrack.object_daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.object_models.DispatchJobGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class DispatchJobGroupDAO extends AbstractDAO 
{
	/**
	 * Reassigned by getAll on each call.
	 */
	private SQLiteDatabase db;
	private Context context;
	private final String tableName = "DispatchJobGroups";
	private final String primaryKey = "GroupName";

	private DispatchJobDAO dispatchJobDAO; 
	/**
	 * The context is only passed on to the DispatchJobDAO.
	 */
	public DispatchJobGroupDAO(Context context) 
	{
		dispatchJobDAO = new DispatchJobDAO(context);
	}
	
	@Override
	public String getPrimaryKey() 
	{
		return primaryKey;
	}

	@Override
	public String getPrimaryKeyValue(Object modelObject) 
	{
		// Any type other than DispatchJobGroup fails this cast.
		DispatchJobGroup dispatchJobGroup = (DispatchJobGroup) modelObject;
		return dispatchJobGroup.getGroupName();
	}

	@Override
	public String getTableName()
	{
		return tableName;
	}

	@Override
	public ContentValues getContentValues(Object modelObject) {
		DispatchJobGroup dispatchJobGroup = (DispatchJobGroup) modelObject;

		ContentValues cv = new ContentValues();
		cv.put("GroupDescription",dispatchJobGroup.getGroupDescription());
		cv.put("GroupName",dispatchJobGroup.getGroupName());
		// Written as an integer flag; when read back, 0 is false and any other value is true.
		cv.put("Automatic", dispatchJobGroup.isAutomatic());
		return cv;
	}
	
	public DispatchJobGroup getDispatchJobGroupFromCursor(Cursor cursor)
	{
		// A null description or name becomes an empty string.
		DispatchJobGroup dispatchJobGroup = new DispatchJobGroup(
	    		cursor.getInt(cursor.getColumnIndex("Automatic")) == 0 ? false : true,
	    		cursor.getString(cursor.getColumnIndex("GroupDescription")) != null ? cursor.getString(cursor.getColumnIndex("GroupDescription")) : "",
	    		cursor.getString(cursor.getColumnIndex("GroupName")) != null ? cursor.getString(cursor.getColumnIndex("GroupName")) : "");
		
		// Runs one more query per group through DispatchJobDAO while this cursor is still open.
		dispatchJobGroup.setJobs(this.dispatchJobDAO.getJobsByGroupName(dispatchJobGroup.getGroupName()));
		
	    return dispatchJobGroup;
	}

	public ArrayList<DispatchJobGroup> getAll() {
		
		ArrayList<DispatchJobGroup> dispatchJobGroups = new ArrayList<DispatchJobGroup>();
		Cursor c = null;
		try 
		{
			db = STSQLManager.getInstance().openWritableDatabase();
			c = db.rawQuery("SELECT * FROM DispatchJobGroups", null);
			c.moveToFirst();  

			while (!c.isAfterLast()) 
			{
				DispatchJobGroup dispatchJobGroup = getDispatchJobGroupFromCursor(c);
				dispatchJobGroups.add(dispatchJobGroup);	        
				c.moveToNext();
			}
			c.close();
		} 
		catch (Exception e)
		{
			// On failure the error is logged and the groups read so far are returned.
			STLogger.getInstance().logToConsole("getAllGroupDAO ",e.toString());
		}
		finally 
		{
			// Closes only when the manager reports the database as open.
			if(STSQLManager.getInstance().isOpen()) 
				STSQLManager.getInstance().closeDatabase();
		}
		
		return dispatchJobGroups;
	}

	/**
	 * Loads every group, with its jobs, through getAll and then passes each group to delete one at
	 * a time.
	 */
	public void deleteDispatchJobGroups() {
		
		DispatchJobGroup dispatchJobGroup;			
		ArrayList<DispatchJobGroup> groups = getAll();
		Iterator<DispatchJobGroup> it = groups.iterator();
	
		while (it.hasNext())
		{
			dispatchJobGroup = it.next();
			delete(dispatchJobGroup);
		}		
	}
}
