/*
 * Stores Wi-Fi scan results in a local SQLite database with two tables: one scan row per access
 * point, matched by BSSID, and a short position history per BSSID in the location table. Callers
 * must call open() first. It creates or upgrades the schema through the nested SQLiteOpenHelper
 * and keeps one writable database in mDb, which every other method uses. UpdateWifiScan and
 * InsertWifiLocation are the write paths. The count, cursor and object-at-cursor methods read the
 * data back, and callers close the cursors they are given. Triggers stamp update times and trim
 * the location history.
 */
package com.cyletro.WifiOptimizer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/*
  Database Table: WifiScan
   _id: database record ID
   Description: GPS location description
   Ssid: string
   Bssid: string
   Rssi: integer
   Channel: integer
   Capabilities: string
   Latitude: double, GPS value
   Longitude: double, GPS value
   Altitude: double, GPS value
   UpdatedTime: date created or updated

   
   Database Table: WifiLocation
   _id: database record ID
   Bssid: string, scanned AP's BSSID
   Rssi: integer
   Latitude: double, GPS value where the AP was scanned
   Longitude: double, GPS value where the AP was scanned
   Altitude: double, GPS value where the AP was scanned
   UpdatedTime: date created
*/


public class DBHelper {
	private static final String TAG = "DBHelper";
	
	private static final String DATABASE_NAME = "WifiOptimizer";
	/**
	 * Any change to this number makes onUpgrade drop both tables and recreate them, so every
	 * stored scan and location is lost.
	 */
	private static final int DATABASE_VERSION = 8;
	static final String SCAN_TABLE = "WifiScan";
	static final String SCAN_C_ID = "_id";
	static final String SCAN_C_DESC = "Description";
	static final String SCAN_C_SSID = "Ssid";
	static final String SCAN_C_BSSID = "Bssid";
	static final String SCAN_C_RSSI = "Rssi";
	static final String SCAN_C_CHANNEL = "Channel";
	static final String SCAN_C_CAPABILITIES = "Capabilities";
	static final String SCAN_C_LAT = "Latitude";
	static final String SCAN_C_LONG = "Longitude";
	static final String SCAN_C_ALT = "Altitude";
	static final String SCAN_C_UPDATE_TIME = "UpdatedTime";
	static final String LOCATION_TABLE = "WifiLocation";
	static final String LOCATION_C_ID = "_id";	
	static final String LOCATION_C_BSSID = "Bssid";
	static final String LOCATION_C_RSSI = "Rssi";
	static final String LOCATION_C_LAT = "Latitude";
	static final String LOCATION_C_LONG = "Longitude";
	static final String LOCATION_C_ALT = "Altitude";
	static final String LOCATION_C_UPDATE_TIME = "UpdatedTime";

	/**
	 * Static flag set to true when onCreate builds a new database; nothing here resets it, so it
	 * stays true for the rest of the process.
	 */
	public static Boolean mCreateDatabase = false;
	
	Context mCtx = null;
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;	

	public DBHelper(Context ctx) 
	{
		this.mCtx = ctx;
	}
	
	/**
	 * Must run before any other method, since they all use mDb. On first use it builds the schema
	 * through DatabaseHelper.onCreate, or rebuilds it when the stored version differs, and it
	 * returns this so calls can be chained.
	 */
	public DBHelper open() throws SQLException 
	{
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper, which closes the database opened in open(); calling it before open()
	 * throws because mDbHelper is still null.
	 */
	public void close() 
	{
		mDbHelper.close();
	}
	
	public boolean isOpen()
	{
		return mDb.isOpen();
	}
	
	/**
	 * Returns the _id of a scan row with this BSSID, or -1 when none exists. The last query
	 * argument is the ORDER BY clause and holds a constant, so the first row SQLite returns is
	 * used.
	 */
	int GetScanID(String ScanBssid)
	{
		int i = -1;
				
		String[] tSelectionArgs = new String[1];
		tSelectionArgs[0] = ScanBssid;
		Cursor c = mDb.query(SCAN_TABLE, new String[] {SCAN_C_ID}, SCAN_C_BSSID+"=? ", tSelectionArgs, null, null, " 1");
		if (c != null)
		{
			if (c.getCount() == 0)
			{
				// Always close the cursor after use
				c.close();			
			}
			else
			{
				c.moveToFirst();
				int itid = c.getColumnIndex(SCAN_C_ID);
				i = c.getInt(itid);
				c.close();
			}			
		}
		
		return i;
	}
	
	/**
	 * Same lookup as GetScanID but returns the stored RSSI, or -1 when no row has this BSSID;
	 * UpdateWifiScan calls it only after isScanObjectExisted returned true.
	 */
	int GetScanRssi(String ScanBssid)
	{
		int i = -1;
				
		String[] tSelectionArgs = new String[1];
		tSelectionArgs[0] = ScanBssid;
		Cursor c = mDb.query(SCAN_TABLE, new String[] {SCAN_C_RSSI}, SCAN_C_BSSID+"=? ", tSelectionArgs, null, null, " 1");
		if (c != null)
		{
			if (c.getCount() == 0)
			{
				// Always close the cursor after use
				c.close();			
			}
			else
			{
				c.moveToFirst();
				int iRssi = c.getColumnIndex(SCAN_C_RSSI);
				i = c.getInt(iRssi);
				c.close();
			}			
		}
		
		return i;
	}

	/**
	 * Matches on _id, passed as a string bind argument, and returns that row's SSID, or null when
	 * no row matches.
	 */
	String GetScanName(int ScanID)
	{
		String tName = null;
				
		String[] tSelectionArgs = new String[1];
		tSelectionArgs[0] = Integer.toString(ScanID);
		Cursor c = mDb.query(SCAN_TABLE, new String[] {SCAN_C_SSID}, SCAN_C_ID+"=? ", tSelectionArgs, null, null, " 1");
		if (c != null)
		{
			if (c.getCount() == 0)
			{
				// Always close the cursor after use
				c.close();			
			}
			else
			{
				c.moveToFirst();
				int itname = c.getColumnIndex(SCAN_C_SSID);
				tName = c.getString(itname);
				c.close();
			}			
		}
		
		return tName;
	}

	/**
	 * Counts rows by loading them all into a cursor and reading getCount; returns 0 when the
	 * cursor is null or the table is empty.
	 */
	public int GetScanCount()
	{
		int i = 0;

		Cursor c = mDb.rawQuery("select * from WifiScan", null);
		if (c == null)
		{
			i = 0;
		}
		else
		{
			i = c.getCount();
			c.close();
		}
		
		return i;
	}
	
	// 2.4Ghz channel: 1-14
	public int GetScanCount2_4Ghz()
	{
		int i = 0;

		// Channels 1 to 14 all pass this test, and so do values 15 to 35, which
		// GetScanCount5_0Ghz's channel > 14 test also counts.
		Cursor c = mDb.rawQuery("select * from WifiScan where channel < 36", null);
		if (c == null)
		{
			i = 0;
		}
		else
		{
			i = c.getCount();
			c.close();
		}
		
		return i;
	}	
	
	// 5.0Ghz channel: 36 (15) to 165
	public int GetScanCount5_0Ghz()
	{
		int i = 0;

		// Every channel from 36 to 165 passes this test.
		Cursor c = mDb.rawQuery("select * from WifiScan where channel > 14", null);
		if (c == null)
		{
			i = 0;
		}
		else
		{
			i = c.getCount();
			c.close();
		}
		
		return i;
	}	
	
	// return all records of all locations
	public Cursor GetScanCursor()
	{
		// Returns every scan row, sorted by location description from A to Z, with all columns
		// except UpdatedTime.
		Cursor c = mDb.query(SCAN_TABLE, 
				new String[] {SCAN_C_ID, SCAN_C_DESC, SCAN_C_SSID, SCAN_C_BSSID, SCAN_C_RSSI, SCAN_C_CHANNEL, SCAN_C_CAPABILITIES, SCAN_C_LAT, SCAN_C_LONG, SCAN_C_ALT}, 
				null, null, null, null, SCAN_C_DESC+" ASC");		
		return c;
	}
	
	// return all scan records at a given location
	public Cursor GetScanCursorGivenLocation(String locationDesc)
	{
		String escaped;
		// sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so it
		// can be joined into the SQL as a literal; rows come back with the highest RSSI first.
		escaped = DatabaseUtils .sqlEscapeString(locationDesc);	

		Cursor c = mDb.rawQuery("select * from WifiScan where "+SCAN_C_DESC+"="+escaped+" order by "+SCAN_C_RSSI+" desc", null);
		return c;
	}
	
	// return all 2.4GHz scan records at a given location
	public Cursor GetScan2_4GhzCursorGivenLocation(String locationDesc)
	{
		String escaped;
		escaped = DatabaseUtils .sqlEscapeString(locationDesc);	

		// Same as GetScanCursorGivenLocation, but only for rows with channel below 36.
		Cursor c = mDb.rawQuery("select * from WifiScan where channel < 36 and "+SCAN_C_DESC+"="+escaped+" order by "+SCAN_C_RSSI+" desc", null);
		return c;
	}
	
	// return all 5.0GHz scan records at a given location
	public Cursor GetScan5_0GhzCursorGivenLocation(String locationDesc)
	{
		String escaped;
		escaped = DatabaseUtils .sqlEscapeString(locationDesc);	

		// Same as GetScanCursorGivenLocation, but only for rows with channel above 14.
		Cursor c = mDb.rawQuery("select * from WifiScan where channel > 14 and "+SCAN_C_DESC+"="+escaped+" order by "+SCAN_C_RSSI+" desc", null);
		return c;
	}
	
	// return one record of each location
	public Cursor GetUniqueLocationScanCursor()
	{
		// The first argument asks for DISTINCT and only Description is selected, so each
		// description appears once, the most recently updated first; read it with GetDescription.
		Cursor c = mDb.query(true, SCAN_TABLE, new String[] {SCAN_C_DESC}, null, null, null, null, SCAN_C_UPDATE_TIME+" DESC", null);		
		return c;
	}
	
	public String GetDescription(Cursor c)
	{
		// Reads the cursor's current row, so the cursor must hold the Description column and
		// already be moved to a row.
		int idesc = c.getColumnIndex(SCAN_C_DESC);
		String ScanDesc = c.getString(idesc);
		return ScanDesc;
	}
	
	public ScanObject GetScanObjectAtCursor(Cursor c)
	{
		// Returns null only for a null cursor. If a column is missing or a read fails, the
		// exception is logged and the object comes back with the fields set before that point and
		// the rest at their defaults.
		ScanObject obj = new ScanObject();
		if (c == null)
		{
			obj = null;
		}
		else
		{
			try
			{
				int itid = c.getColumnIndex(SCAN_C_ID);
				int ScanID = c.getInt(itid);
				obj.ID = ScanID;
				
				int idesc = c.getColumnIndex(SCAN_C_DESC);
				String ScanDesc = c.getString(idesc);				
				obj.Desc = ScanDesc;

				int issid = c.getColumnIndex(SCAN_C_SSID);
				String ScanSsid = c.getString(issid);
				obj.Ssid = ScanSsid;

				int ibssid = c.getColumnIndex(SCAN_C_BSSID);
				String ScanBssid = c.getString(ibssid);
				obj.Bssid = ScanBssid;

				int irssi = c.getColumnIndex(SCAN_C_RSSI);
				int ScanRssi = c.getInt(irssi);
				obj.Rssi = ScanRssi;
		
				int ichannel = c.getColumnIndex(SCAN_C_CHANNEL);
				int ScanChannel = c.getInt(ichannel);
				obj.Channel = ScanChannel;
		
				int icap = c.getColumnIndex(SCAN_C_CAPABILITIES);
				String ScanCap = c.getString(icap);
				obj.Capabilities = ScanCap;

				int ilat = c.getColumnIndex(SCAN_C_LAT);
				double ScanLat = c.getDouble(ilat);
				obj.Latitude = ScanLat;

				int ilon = c.getColumnIndex(SCAN_C_LONG);
				double ScanLon = c.getDouble(ilon);
				obj.Longitude = ScanLon;
				
				int ialt = c.getColumnIndex(SCAN_C_ALT);
				double ScanAlt = c.getDouble(ialt);
				obj.Altitude = ScanAlt;
				
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Exception,  ex: "+ex.toString());
			}
		}
		
		return obj;
	}	
	
	public int DeleteAllScan()
	{
		int count = 0;
		// Clears both tables, not only the scans; the result is the 0 set above, not a row count.
		mDb.delete(SCAN_TABLE, null, null);
		mDb.delete(LOCATION_TABLE, null, null);
		return count;
	}
	
	public int DeleteScanBySsid(String ScanSsid)
	{
		int count = 0;
		String[] tWhereArgs = new String[1];
		tWhereArgs[0] = ScanSsid;
		// Removes every scan row with this SSID and leaves location rows in place; returns 0
		// whatever was deleted.
		mDb.delete(SCAN_TABLE, SCAN_C_SSID+"=? ", tWhereArgs);
		return count;
	}
	
	public int DeleteScanByLocationDesc(String LocationDesc)
	{
		int count = 0;
		String[] tWhereArgs = new String[1];
		tWhereArgs[0] = LocationDesc;
		// Removes every scan row with this description and leaves location rows in place; returns
		// 0 whatever was deleted.
		mDb.delete(SCAN_TABLE, SCAN_C_DESC+"=? ", tWhereArgs);
		return count;
	}
	
	/**
	 * True when at least one scan row has obj's BSSID; the cursor is closed on both paths.
	 */
	boolean isScanObjectExisted(ScanObject obj)
	{
		String ScanBssid = obj.Bssid;
		
		String[] tSelectionArgs = new String[1];
		tSelectionArgs[0] = ScanBssid;
		Cursor c = mDb.query(SCAN_TABLE, new String[] {SCAN_C_ID}, SCAN_C_BSSID+"=?", tSelectionArgs, null, null, " 1");
		
		if (c != null)
		{
			if (c.getCount() != 0)
			{
				// Always close the cursor after use
				c.close();			
				return true;
			}
			c.close();
		}
		
		return false;
	}
	
	/**
	 * Keeps one scan row per BSSID. An existing row gets fresh SSID, channel and capabilities,
	 * and the RSSI together with the description when a stronger reading replaces it.
	 * Coordinates are written only on insert, taken from MainTabActivity's GPS fields rather
	 * than from obj. Returns 0, or -1 on SQL failure.
	 */
	public int UpdateWifiScan(ScanObject obj)
	{
		int ret = 0;
		
		ContentValues cv = new ContentValues();
		cv.put(SCAN_C_SSID, obj.Ssid);
		cv.put(SCAN_C_BSSID, obj.Bssid);
		cv.put(SCAN_C_RSSI, obj.Rssi);
		cv.put(SCAN_C_CHANNEL, obj.Channel);
		cv.put(SCAN_C_CAPABILITIES, obj.Capabilities);
		if (isScanObjectExisted(obj))
		{
			// the stored RSSI is the reading of the stored description's place
			cv.remove(SCAN_C_RSSI);
			// obj.Desc must be non-null. A description equal to UNKNOWN_ADDRESS never overwrites
			// the stored one, even with a stronger signal.
			if (!obj.Desc.equals(MainTabActivity.UNKNOWN_ADDRESS))
			{
				// replace the location description if current signal strength is better
				int current_rssi = GetScanRssi(obj.Bssid);
				// With a stored -70 and a new -60, -60 > -70, so both the description and the RSSI
				// are replaced; a new -80 leaves them as stored.
				if (obj.Rssi > current_rssi)
				{
					cv.put(SCAN_C_DESC, obj.Desc);
					cv.put(SCAN_C_RSSI, obj.Rssi);
				}
			}

			try
			{				
				// obj.ID is set so the caller learns which row it maps to. The row is then updated
				// by _id, and the AFTER UPDATE trigger refreshes UpdatedTime.
				obj.ID = GetScanID(obj.Bssid);
		
				String[] tWhereArgs = new String[1];
				tWhereArgs[0] = Integer.toString(obj.ID);
				mDb.update(DBHelper.SCAN_TABLE, cv, SCAN_C_ID+"=?", tWhereArgs);
			}
			catch (SQLException e)
			{
				Log.e(TAG, "SQL exception: "+ e.toString());
				ret = -1;
			}
		}
		else
		{
			cv.put(SCAN_C_LAT,  MainTabActivity.mGpsLatitude);
			cv.put(SCAN_C_LONG,  MainTabActivity.mGpsLongitude);
			cv.put(SCAN_C_ALT,  MainTabActivity.mGpsAltitude);
			// UpdatedTime is left to its CURRENT_TIMESTAMP column default.
			cv.put(SCAN_C_DESC,  obj.Desc);

			try
			{
				mDb.insertOrThrow(SCAN_TABLE, null, cv);
			}
			catch (SQLException e)
			{
				Log.e(TAG, "SQL exception: "+ e.toString());
				ret = -1;
			}
		}
		return ret;
	}
	
	/**
	 * Overwrites the coordinates of the scan row for this BSSID. When lat or lon is -1, only the
	 * unchanged BSSID is written, which still fires the update-time trigger. Returns 0, or -1 on
	 * SQL failure; with no matching row the update changes nothing and still returns 0.
	 */
	int UpdateWifiScanAPLocation(String bssid, double lat, double lon, double alt)
	{
		int ret = 0;
		
		ContentValues cv = new ContentValues();
		cv.put(SCAN_C_BSSID, bssid);
		if (lat != -1 && lon != -1)
		{
			cv.put(SCAN_C_LAT, lat);
			cv.put(SCAN_C_LONG, lon);
			cv.put(SCAN_C_ALT, alt);
		}
		
		try
		{				
			int id = GetScanID(bssid);
	
			String[] tWhereArgs = new String[1];
			tWhereArgs[0] = Integer.toString(id);
			mDb.update(DBHelper.SCAN_TABLE, cv, SCAN_C_ID+"=?", tWhereArgs);
		}
		catch (SQLException e)
		{
			Log.e(TAG, "SQL exception: "+ e.toString());
			ret = -1;
		}
		
		return ret;
	}	
	
	boolean isLocationObjectExisted(ScanObject obj)
	{
		String ScanBssid = obj.Bssid;
		
		String[] tSelectionArgs = new String[1];
		tSelectionArgs[0] = ScanBssid;
		// Fetches every stored position of this BSSID, and the loop below compares each one with
		// obj's coordinates.
		Cursor c = mDb.query(LOCATION_TABLE, new String[] {SCAN_C_LAT, SCAN_C_LONG, SCAN_C_ALT,}, SCAN_C_BSSID+"=?", tSelectionArgs, null, null, null);
		
		if (c != null)
		{
			if (c.getCount() != 0)
			{
				
				// the location counts as existing when any stored location of this BSSID is too close to the new one
				for (int i = 0; i < c.getCount(); i++ )
				{
					c.moveToPosition(i);
					try
					{
						int ilat = c.getColumnIndex(SCAN_C_LAT);
						double Lat = c.getDouble(ilat);
					
						int ilon = c.getColumnIndex(SCAN_C_LONG);
						double Lon = c.getDouble(ilon);
						
						int ialt = c.getColumnIndex(SCAN_C_ALT);
						double Alt = c.getDouble(ialt);
						
						// MyService.isGpsDistanceSufficient returning false marks a stored point
						// as too close; a row that fails to read is logged and skipped.
						if (!MyService.isGpsDistanceSufficient(obj.Latitude, obj.Longitude, obj.Altitude, Lat, Lon, Alt))
						{
							c.close();
							// too close to a stored location, no need to add
							return true;
						}
					}
					catch(Exception ex)
					{
						Log.e(TAG, "Exception,  ex: "+ex.toString());
					}
				}
			}
			
			// Always close the cursor after use
			c.close();			
		}
		
		return false;
	}
	
	/**
	 * Adds obj's position to its BSSID's history unless a stored point is too close. Returns -1
	 * both when skipped and on SQL failure, 0 on insert. The insert trigger keeps at most four
	 * rows per BSSID: with ids 3, 7, 9 and 12 stored, inserting id 15 makes five, so id 3 is
	 * deleted.
	 */
	public int InsertWifiLocation(ScanObject obj)
	{
		int ret = 0;
		
		ContentValues cv = new ContentValues();
		cv.put(LOCATION_C_BSSID, obj.Bssid);
		cv.put(LOCATION_C_RSSI, obj.Rssi);
		cv.put(LOCATION_C_LAT, obj.Latitude);
		cv.put(LOCATION_C_LONG, obj.Longitude);
		cv.put(LOCATION_C_ALT, obj.Altitude);
		
		if (isLocationObjectExisted(obj))
		{
			ret = -1;
		}
		else
		{
			try
			{
					
				mDb.insertOrThrow(LOCATION_TABLE, null, cv);

				Log.d(TAG, "InsertWifiLocation, inserted Bssid:" +obj.Bssid+" Rssi:"+obj.Rssi+" Latitude:"+obj.Latitude+" Longitude:"+obj.Longitude);
			}
			catch (SQLException e)
			{
				Log.e(TAG, "SQL exception: "+ e.toString());
				ret = -1;
			}
		}
		
		return ret;
	}
	
	public Cursor GetLocationCursorGivenBssid(String Bssid)
	{
		String escaped;
		escaped = DatabaseUtils .sqlEscapeString(Bssid);	

		// Returns the BSSID's location rows lowest _id first; the BSSID is quoted with
		// sqlEscapeString, as in the scan cursors.
		Cursor c = mDb.rawQuery("select * from "+LOCATION_TABLE+" where "+LOCATION_C_BSSID+"="+escaped+" order by "+LOCATION_C_ID+" asc", null);
		return c;
	}

	public LocationObject GetLocationObjectAtCursor(Cursor c)
	{
		// Works like GetScanObjectAtCursor for location rows: null only for a null cursor, and a
		// failed read leaves the later fields at their defaults.
		LocationObject obj = new LocationObject();
		if (c == null)
		{
			obj = null;
		}
		else
		{
			try
			{
				int itid = c.getColumnIndex(LOCATION_C_ID);
				int ID = c.getInt(itid);
				obj.ID = ID;

				int ibssid = c.getColumnIndex(LOCATION_C_BSSID);
				String Bssid = c.getString(ibssid);
				obj.Bssid = Bssid;
				
				int irssi = c.getColumnIndex(LOCATION_C_RSSI);
				int Rssi = c.getInt(irssi);
				obj.Rssi = Rssi;

				int ilat = c.getColumnIndex(LOCATION_C_LAT);
				double Lat = c.getDouble(ilat);
				obj.Latitude = Lat;

				int ilon = c.getColumnIndex(LOCATION_C_LONG);
				double Lon = c.getDouble(ilon);
				obj.Longitude = Lon;
				
				int ialt = c.getColumnIndex(LOCATION_C_ALT);
				double Alt = c.getDouble(ialt);
				obj.Altitude = Alt;
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Exception,  ex: "+ex.toString());
			}
		}
		
		return obj;
	}		
	
	/**
	 * Creates and upgrades the schema; open() gets its writable database through this class.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
        public void onCreate(SQLiteDatabase db) 
		{
			// Set before building, so other code can tell the database was new in this process.
			mCreateDatabase = true;
			createDatabase(db);
        }
		
		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which may destroy old data");
            // SQLite drops a table's triggers with the table, so onCreate can recreate both
            // triggers without name clashes.
            db.execSQL("DROP TABLE IF EXISTS "+SCAN_TABLE+";");	
            db.execSQL("DROP TABLE IF EXISTS "+LOCATION_TABLE+";");	
            onCreate(db);
        }	
		
		/**
		 * Builds both tables and both triggers; onCreate runs it for a new database, and onUpgrade
		 * runs it again after dropping the old tables.
		 */
		private void createDatabase(SQLiteDatabase db) 
		{
			// create SCAN_TABLE table
			String sql = String.format(
					"CREATE table %s (%s integer NOT NULL primary key,%s TEXT, %s TEXT, %s TEXT, %s integer, %s integer, %s text, %s double, %s double, %s double, %s date default CURRENT_TIMESTAMP)",
					SCAN_TABLE, SCAN_C_ID, SCAN_C_DESC, SCAN_C_SSID, SCAN_C_BSSID, SCAN_C_RSSI, SCAN_C_CHANNEL, SCAN_C_CAPABILITIES, SCAN_C_LAT, SCAN_C_LONG, SCAN_C_ALT, SCAN_C_UPDATE_TIME);
						
			Log.d(TAG, "Created SQLite database: " + sql);
			// _id is an integer primary key, so SQLite assigns it on insert; UpdatedTime defaults
			// to the insert time.
			db.execSQL(sql);
			
			// create update time trigger
			sql = String.format("CREATE TRIGGER update_time_trigger " +
					 " AFTER UPDATE ON "+SCAN_TABLE+" FOR EACH ROW " +
					 " BEGIN " +
					 "UPDATE "+SCAN_TABLE+" "+
					 " SET "+SCAN_C_UPDATE_TIME+" = current_timestamp " +
					 " WHERE _id = old._id; "+
					 " END");
			Log.d(TAG, "Created SQLite update time trigger: " + sql);
			// SQLite runs triggers non-recursively by default, so this trigger's own UPDATE does
			// not fire it again; it stamps UpdatedTime after every update of a scan row.
			db.execSQL(sql);
			
			// create LOCATION_TABLE table
			sql = String.format(
					"CREATE table %s (%s integer NOT NULL primary key,%s TEXT, %s integer, %s double, %s double, %s double, %s date default CURRENT_TIMESTAMP)",
					LOCATION_TABLE, LOCATION_C_ID, LOCATION_C_BSSID, LOCATION_C_RSSI, LOCATION_C_LAT, LOCATION_C_LONG, LOCATION_C_ALT, LOCATION_C_UPDATE_TIME);
						
			Log.d(TAG, "Created SQLite database: " + sql);
			db.execSQL(sql);

			// create insert location trigger, deletes the oldest record of a BSSID once it has 5 records
			sql = String.format("CREATE TRIGGER insert_location_trigger " +
					 " AFTER INSERT ON "+ LOCATION_TABLE+" WHEN ((SELECT COUNT(*) FROM "+LOCATION_TABLE+" WHERE "+LOCATION_C_BSSID+" = new."+LOCATION_C_BSSID+") >= 5) "+
					 " BEGIN " +
					 " DELETE FROM "+LOCATION_TABLE+" WHERE  " +LOCATION_C_ID+ " in (select MIN("+LOCATION_C_ID+") FROM "+LOCATION_TABLE+" WHERE "+LOCATION_C_BSSID+" = new."+LOCATION_C_BSSID+"); "+
					 " END");
			Log.d(TAG, "Created SQLite update time trigger: " + sql);
			// The WHEN count runs after the new row is stored, so the fifth row of a BSSID fires
			// the trigger and MIN(_id) removes that BSSID's lowest id.
			db.execSQL(sql);			
		}
	}
}
