/*
 * Keeps stored accounts in one SQLite table named User, keyed by the pair of username and account
 * type. It is used through a process-wide singleton that opens a writable database in its
 * constructor and keeps it for its whole lifetime. Callers mostly write through
 * insertOrUpdateEntry, which derives the account type from whether a partition was given. Reads
 * come back either as UserDbEntry objects or as a raw cursor for list adapters. The version 2
 * upgrade rebuilds the table to add the account type and alias columns.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static DatabaseHelper mInstance =null;
	  private static final String TAG = DatabaseHelper.class.getSimpleName();
	  private static final String DATABASE_NAME = "AppMain.db";
	  private static final String DATABASE_TABLE = "User";
	  public static final String COL_PASSWORD = "PASSWORD";
	  public static final String COL_PARTITION = "PARTITION";
	  public static final String COL_USERNAME = "USERNAME";
	  public static final String COL_ALIAS = "ALIAS";
	  public static final String COL_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	  public static final String ANDROID_ACCOUNT_TYPE = "android";
	  public static final String ICLOUD_ACCOUNT_TYPE = "icloud";
	  private static final int DATABASE_VERSION = 2; // the version of the database
	 
	  private SQLiteDatabase db;
	 
	  public static DatabaseHelper getInstance(Context ctx) {
		  if (mInstance == null)
		  {
				  // The application context is stored rather than the caller's, so the singleton
				  // does not hold on to an Activity.
				  mInstance = new DatabaseHelper(ctx.getApplicationContext());
		  }
		    return mInstance;
		  
	  }
	  private DatabaseHelper(Context context)  {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    // Opening here makes any onCreate or onUpgrade run during the first getInstance call.
	    db = getWritableDatabase();
	  }
	 
	  @Override
	  public void onCreate(SQLiteDatabase db) 
	  {
		 // Because of the composite key, one username can exist once per account type.
		 // ACCOUNT_TYPE falls back to 'icloud' when a row omits it.
		 String CREATE_DICTIONARY_TABLE = 
				 "CREATE TABLE " + DATABASE_TABLE + " (" 
				 + COL_USERNAME + " TEXT, " 
				 + COL_ACCOUNT_TYPE + " TEXT default '" + ICLOUD_ACCOUNT_TYPE + "', "
				 + COL_PASSWORD + " TEXT, " 
				 + COL_PARTITION + " TEXT, " 
				 + COL_ALIAS  + " TEXT, " 
				 + "PRIMARY KEY(" + COL_USERNAME + ", " + COL_ACCOUNT_TYPE + ")"
				 + ")";
		    db.execSQL(CREATE_DICTIONARY_TABLE);
	  }
	  /**
	   * Runs for any version change without checking oldVersion. Only username, password and
	   * partition are copied, so migrated rows get the default 'icloud' type and a null alias. The
	   * old table has to be dropped before the copy can be renamed to User.
	   */
	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		  String CREATE_TABLE_COPY = "CREATE TABLE  DATABASE_TABLE_COPY (" 
				 + COL_USERNAME + " TEXT, "  
				 + COL_ACCOUNT_TYPE + " TEXT default '" + ICLOUD_ACCOUNT_TYPE + "', "
				 + COL_PASSWORD + " TEXT, " 
				 + COL_PARTITION + " TEXT, " 
				 + COL_ALIAS  + " TEXT, " 
				 + "PRIMARY KEY(" + COL_USERNAME + ", " + COL_ACCOUNT_TYPE + ")"
				 + ")";
		    db.execSQL(CREATE_TABLE_COPY);
		    
            String INSERT_DATA = "INSERT INTO DATABASE_TABLE_COPY" + 
            " (" + COL_USERNAME + ", " + COL_PASSWORD + ", " + COL_PARTITION + ") SELECT " 
		    		+ COL_USERNAME + "," + COL_PASSWORD + ", " + COL_PARTITION + " " 
		    		+ "FROM " + DATABASE_TABLE; 
		    
		    db.execSQL(INSERT_DATA);
		    
		    String delete = "DROP TABLE " + DATABASE_TABLE;
		    db.execSQL(delete);
		    
		    String RENAME_TABLE = "ALTER TABLE DATABASE_TABLE_COPY" + " RENAME TO " + DATABASE_TABLE;
		    db.execSQL(RENAME_TABLE); 
	  }
	  
	  public void deleteEntry(String username, String accountType){
		  // With both key columns matched, this removes at most one row.
		  db.delete(DATABASE_TABLE,  COL_USERNAME + " = ? and " + COL_ACCOUNT_TYPE + " =?",	new String[]{username, accountType});
	  }
	   
	  public void insertNewEntry(String username, String password, String icloudPartition, String accountType, String alias){
		  ContentValues values = new ContentValues();
          values.put(COL_USERNAME, username);
          values.put(COL_PASSWORD, password);
          values.put(COL_PARTITION, icloudPartition);
          values.put(COL_ACCOUNT_TYPE, accountType);
          values.put(COL_ALIAS, alias);
          // SQLiteDatabase.insert returns -1 instead of throwing when the key already exists, and
          // that result is ignored here. Duplicates should go through insertOrUpdateEntry.
          db.insert(DATABASE_TABLE, null, values);
	  }
	  
	  public int getTableSize(){
		  // Counts rows by reading every username.
		  Cursor res = db.rawQuery("select " + COL_USERNAME + " from " + DATABASE_TABLE, null);
		  int size = res.getCount();
		  res.close();
		  return size; 
	  }
	  
	  public void insertOrUpdateEntry(String username, String password, String icloudPartition, String alias){
		  boolean entryExists = false;
		  Cursor cursor = null;
		  // A non-null partition selects "icloud", and null selects "android". For example, ("a",
		  // "pw", null, "x") looks up and writes the row keyed ("a", "android").
		  String accountType = icloudPartition != null?ICLOUD_ACCOUNT_TYPE:ANDROID_ACCOUNT_TYPE;
		  try
		  {
			  cursor = db.rawQuery("select " + COL_USERNAME + " from " + DATABASE_TABLE + " where " 
					  + COL_USERNAME + " = ? and " + COL_ACCOUNT_TYPE + "=?" , new String[]{username, accountType});
			  if (cursor != null && cursor.moveToFirst())
			  {
				  entryExists = true;
			  }
		  }
		  finally
		  {
			  if (cursor != null && !cursor.isClosed())
				  cursor.close();
		  }
		  
		  if (entryExists)
		  {
			  ContentValues values = new ContentValues();
		        values.put(COL_USERNAME, username);
		        values.put(COL_PASSWORD, password);
		        values.put(COL_PARTITION, icloudPartition);
		        values.put(COL_ACCOUNT_TYPE, accountType);
		        values.put(COL_ALIAS, alias);
		        String where = COL_USERNAME + "=? and " + COL_ACCOUNT_TYPE + "=?";
		        // The update rewrites every column, alias included, so passing a null alias clears
		        // any stored one.
		        db.update(DATABASE_TABLE, values, where, new String[]{username, accountType});
		  }
		  else
		  {
			  insertNewEntry(username, password, icloudPartition, accountType, alias);
		  }
		  
	  }
	  /**
	   * If no row matches, this returns a UserDbEntry with no fields set rather than null. Alias
	   * is selected but never copied into the result.
	   */
	  public UserDbEntry getEntry(String username, String accountType)
	  {
		  Cursor res = db.rawQuery(
					"select " + COL_USERNAME + "," + COL_PASSWORD + "," + COL_PARTITION + "," + COL_ALIAS + " from " 
					+ DATABASE_TABLE + " where " + COL_USERNAME + " = ? and " + COL_ACCOUNT_TYPE + " = ?", 
					new String[]{username, accountType});
	
		  		UserDbEntry user = null;
				if (res != null)
				{
					user = new UserDbEntry();
					while (res.moveToNext())
					{
						user.setUsername(res.getString(res.getColumnIndex(COL_USERNAME)));
						user.setPassword(res.getString(res.getColumnIndex(COL_PASSWORD)));
						user.setIcloudPartition(res.getString(res.getColumnIndex(COL_PARTITION)));
					}
				}
				res.close();
				return user;
	  }
	  /**
	   * Returns every row in table order, copying only username, password and partition. The
	   * result is an empty list when the table is empty.
	   */
	  public List<UserDbEntry> getAllEntries()
	  {
		  Cursor res = null;
		  List<UserDbEntry> users = new ArrayList<UserDbEntry>();
		  try
		  {
			   res = db.rawQuery(
						"select " + COL_USERNAME + "," + COL_PASSWORD + "," + DatabaseHelper.COL_PARTITION + "," + COL_ALIAS + " from " 
						+ DATABASE_TABLE , null);
				if (res != null)
				{
					while (res.moveToNext())
					{
						UserDbEntry user = new UserDbEntry();
						user.setUsername(res.getString(res.getColumnIndex(COL_USERNAME)));
						user.setPassword(res.getString(res.getColumnIndex(COL_PASSWORD)));
						user.setIcloudPartition(res.getString(res.getColumnIndex(COL_PARTITION)));
						users.add(user);
					}
				}
		  }
		  finally
		  {
			   if (res != null &&  !res.isClosed())
				   res.close();
		  }
			
			return users;
	  }	
	  public Cursor getAllEntriesCursor()
	  {
		  // rowid is exposed as _id because CursorAdapter needs that column. The caller owns this
		  // cursor and has to close it.
		  Cursor res = db.rawQuery(
					"select rowid _id, " + COL_USERNAME + "," + COL_PASSWORD + "," + DatabaseHelper.COL_PARTITION + ","
							+ DatabaseHelper.COL_ACCOUNT_TYPE + "," + COL_ALIAS + " from "
					+ DATABASE_TABLE , null);
		  
		  return res;
	  }
	 
	}
