/*
 * Gives each table DAO shared writes through the STSQLManager database. Subclasses map a model
 * object to a table, a key and row values, and save, saveMultiple and delete turn those into
 * SQLite calls.
 */
package com.talleto.shiptrack.object_daos;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.talleto.shiptrack.managers.STSQLManager;

import java.util.ArrayList;

/**
 * Base of the table DAOs: each subclass names its table and key and builds the row values; save is an
 * upsert by the key (update first, insert when no row matched), every open is closed again.
 */
public abstract class AbstractDAO
{
	protected STSQLManager dbManager = STSQLManager.getInstance();

	public abstract String getTableName();

	public abstract String getPrimaryKey();

	public abstract String getPrimaryKeyValue(Object modelObject);

	public abstract ContentValues getContentValues(Object modelObject);

	public void save(Object modelObject)
	{
		ArrayList<Object> list = new ArrayList<>();
		list.add(modelObject);
		saveMultiple(list);
	}

	public void saveMultiple(ArrayList<Object> modelObjects)
	{
		// Null or empty input returns before the database is opened.
		if (modelObjects == null || modelObjects.isEmpty())
		{
			return;
		}

		SQLiteDatabase db = dbManager.openWritableDatabase();
		// All rows go in one transaction: if any upsert throws, setTransactionSuccessful is
		// skipped and endTransaction rolls every row back.
		db.beginTransactionNonExclusive();
		try
		{
			for (Object modelObject : modelObjects)
			{
				upsert(db, modelObject);
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			dbManager.closeDatabase();
		}
	}

	private void upsert(SQLiteDatabase db, Object modelObject)
	{
		ContentValues values = getContentValues(modelObject);
		// Objects the subclass cannot map are skipped.
		if (values == null)
		{
			return;
		}

		String key = getPrimaryKey();
		String keyValue = getPrimaryKeyValue(modelObject);
		// The update runs only when there is a key and a key value. An object whose key value is
		// null, such as a new address, is inserted straight away.
		if (key == null || key.isEmpty() || keyValue == null
				|| db.update(getTableName(), values, key + " = ?", new String[]{keyValue}) == 0)
		{
			db.insert(getTableName(), null, values);
		}
	}

	public void delete(Object modelObject)
	{
		String keyValue = getPrimaryKeyValue(modelObject);
		if (keyValue == null)
		{
			return;
		}

		SQLiteDatabase db = dbManager.openWritableDatabase();
		try
		{
			db.delete(getTableName(), getPrimaryKey() + " = ?", new String[]{keyValue});
		}
		finally
		{
			dbManager.closeDatabase();
		}
	}
}
