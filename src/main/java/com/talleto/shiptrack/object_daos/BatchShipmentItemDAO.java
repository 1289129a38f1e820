/*
 * Persists batch shipment items in a local SQLite table, one row per item keyed by item number.
 * Plain fields go in their own columns, while the COD list, item details and shipment options are
 * stored as Gson JSON text. Writes first mark an item as ASR when its number is in the shared ASR
 * list held by STBatchShipmentManager, then upsert it by trying an update on ItemNo and inserting
 * only when no row changed. Reads rebuild items from cursor rows and push the numbers of ASR items
 * back into that list, so the flag survives a reload and the next save. The database is opened and
 * closed through the STSQLManager singleton around each operation.
 */
package com.talleto.shiptrack.object_daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.talleto.shiptrack.managers.STBatchShipmentManager;
import com.talleto.shiptrack.managers.STLogger;
import com.talleto.shiptrack.managers.STSQLManager;
import com.talleto.shiptrack.object_models.BatchShipmentItem;
import com.talleto.shiptrack.object_models.CODType;
import com.talleto.shiptrack.object_models.ItemDetails;
import com.talleto.shiptrack.object_models.ShipmentOptions;
import com.talleto.shiptrack.object_models.enums.ScanType;

import java.util.ArrayList;
import java.util.Arrays;

public class BatchShipmentItemDAO extends AbstractDAO
{
	/**
	 * Public so the schema and other code can name the table; getTableName returns the same value.
	 */
	public static final String TABLE_NAME = "BatchShipmentItems";
	
	// Columns
	private static final String ITEM_NO = "ItemNo";
	private static final String CARRIER_REF = "CarrierRef";
	private static final String ITEM_STATUS = "ItemStatus";
	private static final String ITEM_SCANNED = "ItemScanned";
	private static final String COD_TYPES = "CODTypes";
	private static final String COD_VALUE = "CODValue";
	private static final String CREATE_ITEM_FROM_SCAN = "CreateItemFromScan";
	/**
	 * This column, COD_TYPES and SHIPMENT_OPTIONS hold JSON text written by Gson in
	 * getContentValues and parsed back in getBatchShipmentItemFromCursor.
	 */
	private static final String ITEM_DETAILS = "ItemDetails";
	private static final String SHIPMENT_OPTIONS = "ShipmentOptions";
	private static final String ADDITIONAL_BARCODE = "AdditionalBarcode";
	private static final String SCAN_TYPE = "ScanType";
	private static final String CONTAINER = "Container";
	private static final String ISASR = "IsASR";
	
	private static final String LOG_TAG = "BatchShipmentItemDAO";
	
	/**
	 * IF NOT EXISTS makes running the statement on an existing database harmless. ItemNo is the
	 * TEXT primary key that both save paths match on when they upsert.
	 */
	public static final String getTableCreationQueryString()
	{
		String createQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( ";
		createQuery += ITEM_NO + " TEXT PRIMARY KEY, ";
		createQuery += CARRIER_REF + " TEXT, ";
		createQuery += ITEM_STATUS + " INTEGER, ";
		createQuery += ITEM_SCANNED + " INTEGER, ";
		createQuery += COD_TYPES + " TEXT, ";
		createQuery += COD_VALUE + " NUMERIC, ";
		createQuery += CREATE_ITEM_FROM_SCAN + " INTEGER, ";
		createQuery += ITEM_DETAILS + " TEXT, ";
		createQuery += SHIPMENT_OPTIONS + " TEXT, ";
		createQuery += ADDITIONAL_BARCODE + " TEXT, ";
		createQuery += SCAN_TYPE + " TEXT)";
		
		return createQuery;
	}
	
	@Override
	public String getPrimaryKey() {
		return ITEM_NO;
	}

	@Override
	public String getPrimaryKeyValue(Object modelObject) {
		
		// Returns null for anything that is not a BatchShipmentItem, including null.
		if (modelObject != null && modelObject instanceof BatchShipmentItem)
		{
			return ((BatchShipmentItem)modelObject).getItemNo();
		}
		
		return null;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	@Override
	public void save(Object modelObject)
	{
		// The manager's ASR list decides the flag. This only ever sets it to true, so an item
		// already marked stays marked even if its number leaves the list.
		ArrayList<String> asrItems = STBatchShipmentManager.getInstance().getASRItems();
		

		
		// Try to set asr flag 
		if(asrItems.indexOf(((BatchShipmentItem)modelObject).getItemNo())>-1){
			((BatchShipmentItem)modelObject).setASR(true);
		}
		
		// Built after the ASR flag is set, so the IsASR value written matches the list.
		ContentValues contentValues = getContentValues(modelObject);
        SQLiteDatabase db = STSQLManager.getInstance().openWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // Upsert: update the row with this ItemNo, and insert only if zero rows changed. For
            // example, the first save of item A1 updates 0 rows and inserts it, and a second save
            // updates 1 row and inserts nothing.
            int rowsAffected = db.update(getTableName(), contentValues, getPrimaryKey()+" = ?",
                    new String[] { getPrimaryKeyValue(modelObject) });
            if ( rowsAffected == 0 ) db.insert(getTableName(),null,contentValues);
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached, so a failing
            // update or insert is rolled back, and the database is still closed.
            db.endTransaction();
            STSQLManager.getInstance().closeDatabase();
        }
	}
	
	/**
	 * Same upsert as save, but the whole list runs in one transaction, so all rows commit together
	 * or none do. A null or empty list returns without opening the database. The ASR list is
	 * fetched once for the whole loop.
	 */
	public void saveBatchShipmentItems(ArrayList<BatchShipmentItem> items)
	{
		if ( items != null && items.size() > 0 )
		{
			SQLiteDatabase db = STSQLManager.getInstance().openWritableDatabase();
			db.beginTransactionNonExclusive();
			
			try
			{
				
				ArrayList<String> asrItems = STBatchShipmentManager.getInstance().getASRItems();
				
				// Every element is cast to BatchShipmentItem.
				for ( Object o : items )
				{
					// Try to set asr flag 
					if(asrItems.indexOf(((BatchShipmentItem)o).getItemNo())>-1){
						((BatchShipmentItem)o).setASR(true);
					}
					
					ContentValues cv = getContentValues(o);
					
					int rowsAffected = db.update(getTableName(), cv,
		                    getPrimaryKey() + " = ?", new String[] { getPrimaryKeyValue(o) });
					
					if ( rowsAffected == 0 )
					{
						db.insert(getTableName(), null, cv);
					}
					
				}
				
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();	
			}
			
			STSQLManager.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Returns null only when the cursor is null. If reading a column throws, the exception goes to
	 * Log.wtf and the partly filled item is still returned.
	 */
	private BatchShipmentItem getBatchShipmentItemFromCursor(Cursor cursor)
	{
		BatchShipmentItem batchShipmentItem = null;
		
		if (cursor != null)
		{
			try
			{
				Gson gson = new Gson();
				
				batchShipmentItem = new BatchShipmentItem();
				batchShipmentItem.setItemNo(cursor.getString(cursor.getColumnIndex(ITEM_NO)));
				batchShipmentItem.setCarrierRef(cursor.getString(cursor.getColumnIndex(CARRIER_REF)));
				batchShipmentItem.setItemStatus(cursor.getInt(cursor.getColumnIndex(ITEM_STATUS)));
				// Booleans are stored as integers, and any value above 0 reads as true.
				batchShipmentItem.setItemScanned(cursor.getShort(cursor.getColumnIndex(ITEM_SCANNED)) > 0);
				
				// Gson gives null for a null column, and then the COD list is left as the model's
				// default.
				CODType[] codTypes = gson.fromJson(cursor.getString(cursor.getColumnIndex(COD_TYPES)), CODType[].class);
	
				if ( codTypes != null )
				{	
					batchShipmentItem.setCODs(new ArrayList<CODType>(Arrays.asList(codTypes)));
				}
				
				batchShipmentItem.setCodValue(cursor.getDouble(cursor.getColumnIndex(COD_VALUE)));	
				batchShipmentItem.setCreateItemFromScan(cursor.getShort(cursor.getColumnIndex(CREATE_ITEM_FROM_SCAN)) > 0);
				
				ItemDetails details = gson.fromJson(cursor.getString(cursor.getColumnIndex(ITEM_DETAILS)), ItemDetails.class);
				batchShipmentItem.setItemDetails(details);
				
				ShipmentOptions[] shipmentOptionsArray = gson.fromJson(cursor.getString(cursor.getColumnIndex(SHIPMENT_OPTIONS)), ShipmentOptions[].class);
	
				if ( shipmentOptionsArray != null )
				{
					batchShipmentItem.setShipmentOptions(new ArrayList<ShipmentOptions>(Arrays.asList(shipmentOptionsArray)));
				}
				
				batchShipmentItem.setAdditionalBarcode(cursor.getString(cursor.getColumnIndex(ADDITIONAL_BARCODE)));
				
				// Parsed from the text that getContentValues writes with toString.
				batchShipmentItem.setScanType(ScanType.fromString(cursor.getString(cursor.getColumnIndex(SCAN_TYPE))));
				batchShipmentItem.setContainer(cursor.getShort(cursor.getColumnIndex(CONTAINER))>0);
				batchShipmentItem.setASR(cursor.getShort(cursor.getColumnIndex(ISASR))>0);
			}
			catch(Exception e)
			{
				Log.wtf(LOG_TAG, e);
			}
		}
		
		return batchShipmentItem;
	}
	
	/**
	 * Returns null for anything that is not a BatchShipmentItem. Lists become arrays before
	 * serializing, which matches the array classes used when reading them back.
	 */
	@Override
	public ContentValues getContentValues(Object modelObject)
	{
		ContentValues cv = null;
		
		if (modelObject != null && modelObject instanceof BatchShipmentItem)
		{
			Gson gson = new Gson();
			cv = new ContentValues();
			
			BatchShipmentItem batchShipmentItem = (BatchShipmentItem)modelObject;
			
			cv.put(ITEM_NO, batchShipmentItem.getItemNo());
			cv.put(CARRIER_REF, batchShipmentItem.getCarrierRef());
			cv.put(ITEM_STATUS, batchShipmentItem.getItemStatus());
			cv.put(ITEM_SCANNED, batchShipmentItem.getItemScanned());
			
			// With a null COD list the column is left out, so an update keeps the stored value and
			// an insert leaves it NULL.
			if ( batchShipmentItem.getCODs() != null )
			{
				CODType[] codTypes = new CODType[batchShipmentItem.getCODs().size()];
				cv.put(COD_TYPES,gson.toJson(batchShipmentItem.getCODs().toArray(codTypes)));
			}
			
			cv.put(COD_VALUE, batchShipmentItem.getCodValue());
			cv.put(CREATE_ITEM_FROM_SCAN, batchShipmentItem.getCreateItemFromScan());
			
			ItemDetails details = batchShipmentItem.getItemDetails();
			// Always written; a null details object serializes as the JSON text null, which reads
			// back as null.
			cv.put(ITEM_DETAILS, gson.toJson(details));
			
			if ( batchShipmentItem.getShipmentOptions() != null )
			{
				ShipmentOptions[] shipmentOptions = new ShipmentOptions[batchShipmentItem.getShipmentOptions().size()];
				cv.put(SHIPMENT_OPTIONS, gson.toJson(batchShipmentItem.getShipmentOptions().toArray(shipmentOptions)));
			}
			
			cv.put(ADDITIONAL_BARCODE, batchShipmentItem.getAdditionalBarcode());
            // Requires a non-null scan type, or toString throws.
            cv.put(SCAN_TYPE, batchShipmentItem.getScanType().toString());
            cv.put(CONTAINER, batchShipmentItem.isContainer());
            cv.put(ISASR, batchShipmentItem.isASR());
            
		}
		
		return cv;
	}	
	
	/**
	 * Is there any batch shipment items?
	 * 
	 * @return true if there are batch shipment items, otherwise false 
	 */
	public boolean hasBatchShipmentItems()
	{
        // Uses queryNumEntries, so true means at least one row.
        SQLiteDatabase db = STSQLManager.getInstance().openWritableDatabase();
        long numRows = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
		STSQLManager.getInstance().closeDatabase();
		
		return numRows > 0;
	}
	
	/**
	 * Each loaded item flagged as ASR is added to the manager's ASR list. On an exception the
	 * error is logged and the items read so far are returned.
	 */
	public ArrayList<BatchShipmentItem> getAllBatchShipmentItems()
	{
		ArrayList<BatchShipmentItem> batchShipmentItems = new ArrayList<BatchShipmentItem>();
		
		Cursor c = null;
		
		try
		{
	        SQLiteDatabase db = STSQLManager.getInstance().openWritableDatabase();
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
			// On an empty table the cursor is already after the last row, so the loop is skipped
			// and an empty list comes back.
			c.moveToFirst();
			
			while (!c.isAfterLast()) 
			{ 
				BatchShipmentItem dji = getBatchShipmentItemFromCursor(c);
				
				if ( dji != null )
				{
					batchShipmentItems.add(dji); 
					
					if(dji.isASR()) STBatchShipmentManager.getInstance().addASRItem(dji.getItemNo());
					
				}
				
				c.moveToNext();
			}

		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, e.toString());
		}
		finally
		{
			// The database is closed here only if the query produced a cursor.
			if ( c != null ) 
			{
				c.close();
				STSQLManager.getInstance().closeDatabase();
			}
		}		

		return batchShipmentItems;
	}
	
	/**
	 * Delete all Batch Shipment Items
	 */
	public void deleteAllBatchShipmentItems()
	{
		// Removes every row but keeps the table.
		String DELETE_ALL_BATCH_SHIPMENT_ITEMS_STRING = "DELETE FROM " + TABLE_NAME;
        SQLiteDatabase db = STSQLManager.getInstance().openWritableDatabase();
        db.execSQL(DELETE_ALL_BATCH_SHIPMENT_ITEMS_STRING);
		STSQLManager.getInstance().closeDatabase();
	}
	
	/**
	 * Returns the number of unidentified batch shipment items in the queue
	 * @return number of unidentified items
	 */
	public long getNumberOfUnidentifiedBatchShipmentItems()
	{
		// Counts scanned items whose ItemNo matches no DispatchJobItems barcode; LEFT JOIN with IS
		// NULL keeps only the unmatched rows. For example, scanned items A, B and C with only B as
		// a barcode give 2.
		String query = "SELECT COUNT(BatchShipmentItems.ItemNo) FROM BatchShipmentItems LEFT JOIN DispatchJobItems ON ";
		query += "DispatchJobItems.Barcode = BatchShipmentItems.ItemNo WHERE DispatchJobItems.Barcode IS NULL AND BatchShipmentItems.ItemScanned = 1";
        Cursor cursor = null;
        
        try {
			SQLiteDatabase db = STSQLManager.getInstance().openWritableDatabase();
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            // COUNT always returns one row. The finally block closes the cursor and the database
            // before this value reaches the caller.
            return cursor.getLong(0);
		} catch (Exception e) {
			STLogger.getInstance().logToConsole(LOG_TAG, e.toString());
		} finally {
			if ( cursor != null )
				cursor.close();
			
			STSQLManager.getInstance().closeDatabase();
		}
		
		// -1 means the query failed, which keeps it apart from a real count of zero.
		return -1;
    }
}
