/*
 * Maps Address objects to rows of the address book table and reads them back, most recently used
 * first. synchronizeServerWithLocalData walks the rows on a background thread and hands each one
 * to the DynamoDB address book service with two SyncCallbacks. A reported success either marks the
 * row Synced with its remote id or deletes it.
 */
package com.talleto.shiptrack.object_daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talleto.shiptrack.managers.STAWSManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.object_models.Address;
import com.talleto.shiptrack.utilities.STCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores the local address book (SavedAddresses, keyed by Id). Rows carry their sync state
 * ("toUpdate", "toDelete" or "Synced") for the DynamoDB address book.
 */
public class AddressDAO extends AbstractDAO
{
	private final Context context;

	public AddressDAO(Context context)
	{
		this.context = context;
	}

	@Override
	public String getTableName()
	{
		return STSQLManager.ADDRESSBOOK_TABLE_NAME;
	}

	@Override
	public String getPrimaryKey()
	{
		return "Id";
	}

	@Override
	public String getPrimaryKeyValue(Object modelObject)
	{
		// A new address (Id 0) has no row yet, so it is inserted and given the next Id.
		if (modelObject instanceof Address && ((Address) modelObject).getId() > 0)
		{
			return String.valueOf(((Address) modelObject).getId());
		}
		return null;
	}

	@Override
	public ContentValues getContentValues(Object modelObject)
	{
		// Non-Address objects yield null, which makes AbstractDAO skip them.
		if (!(modelObject instanceof Address))
		{
			return null;
		}
		Address address = (Address) modelObject;
		ContentValues values = new ContentValues();
		values.put("Address", address.getAddress());
		values.put("City", address.getCity());
		values.put("Province", address.getProvince());
		values.put("Postal", address.getPostal());
		values.put("Country", address.getCountry());
		values.put("CompanyName", address.getCompanyName());
		values.put("Latitude", address.getLatitude());
		values.put("Longitude", address.getLongitude());
		values.put("SyncState", address.getSyncState());
		values.put("RemoteId", address.getRemoteId());
		values.put("LastTimeUsed", address.getLastTimeUsed());
		return values;
	}

	/**
	 * All stored addresses, those marked for deletion included.
	 */
	public ArrayList<Address> getAll()
	{
		ArrayList<Address> addresses = new ArrayList<>();
		SQLiteDatabase db = dbManager.openReadableDatabase();
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery("SELECT * FROM " + getTableName() + " ORDER BY LastTimeUsed DESC", null);
			while (cursor.moveToNext())
			{
				addresses.add(new Address(cursor.getInt(cursor.getColumnIndex("Id")),
						text(cursor, "Address"), text(cursor, "City"), text(cursor, "Province"),
						text(cursor, "Postal"), text(cursor, "Country"), text(cursor, "CompanyName"),
						cursor.getDouble(cursor.getColumnIndex("Latitude")),
						cursor.getDouble(cursor.getColumnIndex("Longitude")),
						text(cursor, "SyncState"), text(cursor, "RemoteId"), text(cursor, "LastTimeUsed")));
			}
		}
		finally
		{
			// The cursor and the database are closed even when the query throws.
			if (cursor != null)
			{
				cursor.close();
			}
			dbManager.closeDatabase();
		}
		return addresses;
	}

	private static String text(Cursor cursor, String column)
	{
		String value = cursor.getString(cursor.getColumnIndex(column));
		// Null text columns become empty strings, so the text fields of addresses read here are
		// never null.
		return value == null ? "" : value;
	}

	/**
	 * Sends changed and deleted rows to the DynamoDB address book off the UI thread, records the
	 * outcome, then starts the given thread whatever happened.
	 */
	public void synchronizeServerWithLocalData(final Thread thread)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Each address is sent on its own, with its own pair of callbacks.
					for (final Address address : getAll())
					{
						List<Object> single = Collections.<Object>singletonList(address);
						// The first callback is built to record a stored or updated address, the
						// second to drop a deleted one.
						STAWSManager.getInstance().getAddressBookDDBService().synchronize(single,
								new SyncCallback(address, false), new SyncCallback(address, true));
					}
				}
				catch (Exception e)
				{
					// An exception ends the loop, so addresses after the failing one are not sent
					// in this run.
					STLogger.getInstance().logToConsole("AddressDAO", "Address book sync failed: " + e);
				}
				finally
				{
					// Started in finally so the caller's next step runs whether or not the sync
					// failed. The thread must not have been started already, since Thread.start
					// throws on a second start.
					thread.start();
				}
			}
		}).start();
	}

	private class SyncCallback implements STCallback
	{
		private final Address address;
		private final boolean deleted;

		SyncCallback(Address address, boolean deleted)
		{
			this.address = address;
			this.deleted = deleted;
		}

		@Override
		public void execute()
		{
		}

		@Override
		public void executeWithParams(Object... params)
		{
			// Only a first parameter of "SUCCESS" changes anything; any other reply leaves the row
			// and its sync state as they were.
			if (params.length == 0 || !"SUCCESS".equals(params[0]))
			{
				return;
			}
			if (deleted)
			{
				delete(address);
			}
			else
			{
				// params[1] must be the remote id as a String. Saving with the row's Id updates
				// that row instead of adding a new one.
				address.setRemoteId((String) params[1]);
				address.setSyncState("Synced");
				save(address);
			}
		}
	}
}
