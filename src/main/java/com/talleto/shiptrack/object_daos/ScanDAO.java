/*
 * Keeps Scan records in the Scans SQLite table and reads them back by their Synced flag, where 0
 * marks a pending row and 1 a synced row. The add methods turn ScanData into unsynced Scan rows:
 * they stamp the stop ID, choose a carrier, serialize the data as JSON and set a date. They save
 * through the base save or saveMultiple. The background variants then broadcast "Scan Synced" and
 * start STSyncManager.performSync. Query methods open the shared STSQLManager database, read
 * through a cursor and close it again. markScanAsSynced sets a row's flag to 1 and then calls the
 * given listener.
 */
package com.talleto.shiptrack.object_daos;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talleto.shiptrack.R;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.managers.STSyncManager;
import com.talleto.shiptrack.object_models.Scan;
import com.talleto.shiptrack.object_models.ScanData;
import com.talleto.shiptrack.utilities.DateWithOffset;

import java.util.ArrayList;
import java.util.Date;

public class ScanDAO extends AbstractDAO {

	private final String tableName = "Scans";
	private final String primaryKey = "Id";
	private final String LOG_TAG = "ScanDAO";
	/**
	 * Each query method reassigns this field when it opens the database.
	 */
	private SQLiteDatabase db;

	/**
	 * The context argument is not stored or used.
	 */
	public ScanDAO ( Context context ) {
	}

	@Override
	public String getTableName () {
		return tableName;
	}

	@Override
	public String getPrimaryKey () {
		return primaryKey;
	}

	@Override
	public String getPrimaryKeyValue ( Object object ) {

		Scan scan = (Scan) object;
		// The key value is the scan's date as given by Date.toString. A scan with no date throws
		// NullPointerException here.
		return scan.getDate ().toString ();
	}

	@Override
	public ContentValues getContentValues ( Object object ) {

		Scan scan = (Scan) object;

		ContentValues contentValues = new ContentValues ();
		contentValues.put ( "CarrierRef", scan.getCarrierRef () );
		contentValues.put ( "Data", scan.getData () );
		// The date is stored as GMT text, which getScanFromCursor parses back with the
		// Date(String) constructor. No Id is put, so the row's Id is left to the table.
		contentValues.put ( "Date", scan.getDate ().toGMTString () );
		contentValues.put ( "Synced", scan.isSynced () );
		contentValues.put ( "Type", scan.getType () );

		return contentValues;
	}

	private Scan getScanFromCursor ( Cursor cursor ) {

		Scan scan = null;

		if ( cursor != null ) {

			try {
				scan = new Scan ();
				scan.setId ( cursor.getInt ( cursor.getColumnIndex ( "Id" ) ) );
				scan.setCarrierRef ( cursor.getString ( cursor.getColumnIndex ( "CarrierRef" ) ) );
				// Scans read here carry no payload. getDataForScanWithID fetches the Data column
				// separately by Id.
				scan.setData ( null );
				scan.setDate ( new Date ( cursor.getString ( cursor.getColumnIndex ( "Date" ) ) ) );
				scan.setSynced ( cursor.getInt ( cursor.getColumnIndex ( "Synced" ) ) == 1 );
				scan.setType ( cursor.getString ( cursor.getColumnIndex ( "Type" ) ) );

			} catch ( Exception e ) {
				// After a failure the partly filled Scan is still returned, not null.
				Log.wtf ( LOG_TAG, e );
			}
		}

		return scan;
	}

	/**
	 * When isDirty is true this matches rows with Synced = 0, and when false it matches rows with
	 * Synced = 1. A null carrierRef becomes the text "null" through String.valueOf.
	 */
	public ArrayList<Integer> getScanIDsForCarrierReference ( String carrierRef, boolean isDirty ) {

		ArrayList<Integer> scanIDs = new ArrayList<> ();

		db = dbManager.openReadableDatabase ();

		// For example, isDirty true gives the selection "Synced = 0 AND CarrierRef = ?".
		Cursor cursor = db.query ( getTableName (), new String[]{primaryKey}, "Synced = " + (isDirty ? 0 : 1) + " AND CarrierRef = ?", new String[]{String.valueOf ( carrierRef )}, null, null, null, null );

		if ( cursor != null ) {

			cursor.moveToFirst ();

			while ( !cursor.isAfterLast () ) {

				int scanID = cursor.getInt ( cursor.getColumnIndex ( "Id" ) );
				scanIDs.add ( scanID );
				cursor.moveToNext ();

			}

			if ( !cursor.isClosed () ) {
				cursor.close ();
			}
		}

		// The database is closed only if it is still open.
		if ( db.isOpen () ) {
			dbManager.closeDatabase ();
		}

		return scanIDs;
	}

	public String getDataForScanWithID ( int ID ) {
		String data = null;

		db = dbManager.openReadableDatabase ();

		// The ID is concatenated as an integer, so 42 gives "Id == 42". Only the first row is
		// read, and null is returned when no row matches.
		Cursor cursor = db.query ( getTableName (), new String[]{"Data"}, "Id == " + ID, null, null, null, null, null );

		if ( cursor != null ) {

			cursor.moveToFirst ();

			if ( !cursor.isAfterLast () ) {

				data = cursor.getString ( cursor.getColumnIndex ( "Data" ) );
			}

			if ( !cursor.isClosed () ) {
				cursor.close ();
			}
		}

		if ( db.isOpen () ) {
			dbManager.closeDatabase ();
		}

		return data;
	}

	public ArrayList<Scan> getAll ( String type, String sortOrder ) {

		ArrayList<Scan> scanList = new ArrayList<> ();

		try {
			db = STSQLManager.getInstance ().openReadableDatabase ();

			Cursor cursor = null;


			// Only "all", "synced" and "unsynced" select anything. Any other type leaves the
			// cursor null and returns an empty list. A null type throws, which the outer catch
			// logs. sortOrder is appended to "ID", so "DESC" orders by "ID DESC".
			if ( type.equals ( "all" ) ) {

				cursor = db.query ( getTableName (), null, null, null, null, null, "ID " + sortOrder, null );

			} else if ( type.equals ( "synced" ) ) {

				// The column list is a single comma-separated string, and SQLite reads it as
				// several columns. Data is left out here, while "all" selects it, but
				// getScanFromCursor sets data to null either way.
				cursor = db.query ( getTableName (), new String[]{"Id, CarrierRef, Date, Synced, Type"}, "Synced = 1", null, null, null, "ID " + sortOrder, null );

			} else if ( type.equals ( "unsynced" ) ) {

				cursor = db.query ( getTableName (), new String[]{"Id, CarrierRef, Date, Synced, Type"}, "Synced = 0", null, null, null, "ID " + sortOrder, null );
			}

			if ( cursor != null ) {

				try {

					cursor.moveToFirst ();

					while ( !cursor.isAfterLast () ) {

						scanList.add ( getScanFromCursor ( cursor ) );
						cursor.moveToNext ();
					}
				} catch ( Exception exception ) {

					// If a failure happens partway through, the scans already added are still
					// returned.
					STLogger.getInstance ().logToConsole ( "getAll : ", exception.toString () );
				} finally {

					if ( !cursor.isClosed () && cursor != null ) {

						cursor.close ();
					}
				}
			}

		} catch ( Exception exception ) {

			STLogger.getInstance ().logToConsole ( "getAll : ", exception.toString () );

		} finally {
			// The shared database is closed whether or not the query succeeded.
			if ( STSQLManager.getInstance ().isOpen () ) {

				STSQLManager.getInstance ().closeDatabase ();
			}
		}

		return scanList;
	}

	public Scan getUnsyncedScan () {

		STLogger.getInstance ().logToConsole ( "Getting UnsyncedScans inside getUnsyncedScan", "" );

		Scan scan = null;

		try {
			// Open database connection
			STLogger.getInstance ().logToConsole ( "getUnsyncedScan", "Beginning processing" );
			db = STSQLManager.getInstance ().openReadableDatabase ();
			STLogger.getInstance ().logToConsole ( "getUnsyncedScan : DB", "" );

			try {
				Cursor cursor = db.query ( getTableName (),
						new String[]{"Id, CarrierRef, Date, Synced, Type"},
						"Synced = 0",
						null,
						null, null,
						"ID ASC",
						null);

				if ( cursor != null ) {
					STLogger.getInstance ().logToConsole ( "getUnsyncedScan : Cursor", "" );

					if ( cursor.getCount () > 0 ) {

						cursor.moveToFirst ();
						STLogger.getInstance ().logToConsole ( "getUnsyncedScan : Cursor", "cursor.moveToFirst();" );
						// getScanFromCursor returns a Scan for any non-null cursor, so the loop
						// stops after one row. The result is the unsynced scan with the lowest Id,
						// or null when there is none.
						while ( !cursor.isAfterLast () && scan == null ) {

							scan = getScanFromCursor ( cursor );


							STLogger.getInstance ().logToConsole ( "scanList.add(getScanFromCursor(cursor))", "" );

							cursor.moveToNext ();
						}
					}
					STLogger.getInstance ().logToConsole ( "getUnsyncedScan : Cursor/Scan", "" );
					if ( !cursor.isClosed () ) {
						cursor.close ();
						STLogger.getInstance ().logToConsole ( "getUnsyncedScan : Cursor", "Closed" );
					}
				}
				STLogger.getInstance ().logToConsole ( "getUnsyncedScan : END", "END" );

			} catch ( Exception e ) {

				STLogger.getInstance ().logToConsole ( "getUnsyncedScan", e.toString () );

			} finally {

				if ( STSQLManager.getInstance ().isOpen () ) {

					STSQLManager.getInstance ().closeDatabase ();
					STLogger.getInstance ().logToConsole ( "getUnsyncedScan", "Database Closed" );

				}

			}

		} catch ( Exception e ) {

			STLogger.getInstance ().logToConsole ( "getUnsyncedScan", e.toString () );

		}

		return scan;
	}

	public boolean hasUnsyncedScans () {

		// When the shared database is already open, the method answers false without querying.
		if ( !STSQLManager.getInstance ().isOpen () ) {

			db = STSQLManager.getInstance ().openReadableDatabase ();

			Boolean status = false;

			try {

				// The limit of "1" fetches at most one row, so a count above zero means at least
				// one unsynced scan exists. A query exception is swallowed and leaves the status
				// false.
				Cursor cursor = db.query ( getTableName ()
						,
						null
						,
						"Synced = 0"
						,
						null
						,
						null
						,
						null
						,
						"ID ASC"
						,
						"1" );

				if ( cursor != null ) {

					status = cursor.getCount () > 0;
				}

				if ( cursor != null && !cursor.isClosed () ) {

					cursor.close ();
				}

			} catch ( Exception exception ) {
			}

			if ( STSQLManager.getInstance ().isOpen () ) {

				STSQLManager.getInstance ().closeDatabase ();
			}
			return status;
		}

		return false;
	}

	public int getNumberOfUnsyncedScans () {

		// As in hasUnsyncedScans, an already open database makes this return 0 without querying.
		if ( !STSQLManager.getInstance ().isOpen () ) {

			db = STSQLManager.getInstance ().openReadableDatabase ();

			int count = 0;

			try {

				Cursor cursor = db.query ( getTableName ()
						,
						null
						,
						"Synced = 0"
						,
						null
						,
						null
						,
						null
						,
						null
						,
						null );

				if ( cursor != null ) {

					// The count is the number of rows with Synced = 0. A swallowed query exception
					// leaves it at 0.
					count = cursor.getCount ();
				}

				if ( cursor != null && !cursor.isClosed () ) {

					cursor.close ();
				}

			} catch ( Exception exception ) {
			}

			if ( STSQLManager.getInstance ().isOpen () ) {

				STSQLManager.getInstance ().closeDatabase ();
			}
			return count;
		} else {

			return 0;
		}
	}

	public void addScanSynchronously ( Context context, ScanData scanData ) {

		// Add the data to the stop ID
		String currentStopId = STBatchShipmentManager.getCurrentStopId ( context );
		final Scan scan = new Scan ();
		STLogger.getInstance ().logProcess ( ScanDAO.class, "addScanSynchronously", "Current stop ID is '" + currentStopId + "'" );
		Log.d ( LOG_TAG, "Current stop ID is '" + currentStopId + "'" );
		// The stop ID is set before toJSON, so it ends up inside the stored Data.
		scanData.setStopID ( currentStopId );

		// An empty carrier is replaced by the bulk_scan string resource. A null carrier throws.
		scan.setCarrierRef ( scanData.getCarrier ().isEmpty () ? context.getString ( R.string.bulk_scan ) : scanData.getCarrier () );
		scan.setType ( scanData.getType () );
		scan.setData ( scanData.toJSON ().toString () );
		scan.setSynced ( false );
		// The scan date comes from DateWithOffset applied to the recordedOn value.
		scan.setDate ( new DateWithOffset ().dateFromOffset ( scanData.getRecordedOn () ) );

		// Unlike addScan, this saves on the caller's thread and sends no broadcast or sync.
		save ( scan );
	}

	public void addScan ( final ScanData scanData, final Context context ) {

		// Add the data to the stop ID
		String currentStopId = STBatchShipmentManager.getCurrentStopId ( context );

		STLogger.getInstance ().logProcess ( ScanDAO.class, "addScan", "Current stop ID is '" + currentStopId + "'" );
		Log.d ( LOG_TAG, "Current stop ID is '" + currentStopId + "'" );

		// The save runs on a new thread, so this method returns before the row exists.
		new Thread ( new Runnable () {
			@Override
			public void run () {

				final Scan scan = new Scan ();
				// currentStopId was read on the calling thread before the thread started.
				scanData.setStopID ( currentStopId );

				scan.setCarrierRef ( scanData.getCarrier ().isEmpty () ? context.getString ( R.string.bulk_scan ) : scanData.getCarrier () );
				scan.setType ( scanData.getType () );
				scan.setData ( scanData.toJSON ().toString () );
				scan.setSynced ( false );
				scan.setDate ( new DateWithOffset ().dateFromOffset ( scanData.getRecordedOn () ) );

				ScanDAO.this.save ( scan );

				// The broadcast and the sync start only after the save call returns.
				Intent intent = new Intent ( "Scan Synced" );
				LocalBroadcastManager.getInstance ( context ).sendBroadcast ( intent );
				STSyncManager.getInstance ().performSync ();
			}
		} ).start ();

		// The toast appears on the calling thread right away, whatever the save's outcome, and
		// only for types containing "Scan".
		if ( scanData != null && scanData.getType ().contains ( "Scan" ) ) {

			Toast.makeText ( context, R.string.scan_sent_successfully, Toast.LENGTH_LONG ).show ();
		}
	}

	/**
	 * Each ScanData takes currentStopID before it is serialized, as in addScan.
	 */
	public void addMultipleScans ( final Context context, final ArrayList<ScanData> scanDataList, final String currentStopID ) {

		STLogger.getInstance ().logProcess ( ScanDAO.class, "addMultipleScans", "Current stop ID is '" + currentStopID + "'" );

		Log.d ( LOG_TAG, "Current stop ID is '" + currentStopID + "'" );

		new Thread ( new Runnable () {
			@Override
			public void run () {
				final ArrayList<Object> objectsToSave = new ArrayList<> ();
				for ( ScanData scanData : scanDataList ) {

					final Scan scan = new Scan ();
					scanData.setStopID ( currentStopID );

					scan.setCarrierRef ( scanData.getCarrier ().isEmpty () ? context.getString ( R.string.bulk_scan ) : scanData.getCarrier () );
					scan.setType ( scanData.getType () );
					scan.setData ( scanData.toJSON ().toString () );
					scan.setSynced ( false );
					scan.setDate ( new DateWithOffset ().dateFromOffset ( scanData.getRecordedOn () ) );

					objectsToSave.add ( scan );
				}

				// The whole list is saved in one saveMultiple call, followed by a single broadcast
				// and a single sync. An empty list still broadcasts and syncs.
				saveMultiple ( objectsToSave );
				STLogger.getInstance ().logToConsole ( "addMultipleScans", "performSync()    007" );
				Intent intent = new Intent ( "Scan Synced" );
				LocalBroadcastManager.getInstance ( context ).sendBroadcast ( intent );
				STSyncManager.getInstance ().performSync ();
			}
		} ).start ();



	}

	public void markScanAsSynced ( Scan scan, final markScanAsSyncedListener listener ) {

		db = STSQLManager.getInstance ().openWritableDatabase ();
		// The update runs inside a non-exclusive transaction, committed by
		// setTransactionSuccessful and endTransaction.
		db.beginTransactionNonExclusive ();

		ContentValues values = new ContentValues ();
		values.put ( "Synced", 1 );

		String whereClause = " Id = ? ";
		String[] whereArgs = {String.valueOf ( scan.getId () )};

		// The Id is bound as a string. If no row matches, nothing changes and the listener is
		// still called.
		db.update ( getTableName (), values, whereClause, whereArgs );
		db.setTransactionSuccessful ();
		db.endTransaction ();

		STSQLManager.getInstance ().closeDatabase ();

		// The listener runs on the caller's thread after the database is closed. A null listener
		// throws only after the update has been committed.
		listener.markScanAsSyncedComplete ();
	}

	/**
	 * A callback that markScanAsSynced invokes once the Synced flag has been written.
	 */
	public interface markScanAsSyncedListener {

		void markScanAsSyncedComplete ();
	}
}
