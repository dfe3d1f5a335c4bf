/*
 * Keeps extracted text for search in one SQLite database, with one table per name, each row
 * holding the text, a page index and a displayed page number. The wrapper forwards every call to a
 * private SQLiteOpenHelper that keeps the open database and the active table name. setTableName
 * must run before addText or the getTextContaining queries, since they all use that name. The
 * removal methods list tables from sqlite_master and drop them one at a time.
 */
package com.renvorio.mupdf.custom.sqlite_search;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SearchSQLiteWrapper {
	
	/**
	 * The text column is named after SearchManager's first suggestion text column, and the insert
	 * and queries use that same name.
	 */
	public static final String EDC_TEXT = SearchManager.SUGGEST_COLUMN_TEXT_1;
	public static final String EDC_PAGE_INDEX = "EDC_PAGE_INDEX";
	public static final String EDC_PAGE_DISPLAY = "EDC_PAGE_DISPLAY";
	
	private static final String DATABASE_NAME = "EDC_DATABASE";
	
	private static final String EDC_TABLE_PREFIX = "edc_";
	
	private static final int DATABASE_VERSION = 1;
	
	
	
	SearchSQLiteOpenHelper helper;
	
	
	/**
	 * Opening the database here runs onCreate when the database file does not exist yet.
	 */
	public SearchSQLiteWrapper(Context context) {
		this.helper = new SearchSQLiteOpenHelper(context);
		this.helper.getWritableDatabase();
	}
	
	
	public boolean setTableName(String tableName) {
		return this.helper.setTableName(tableName);
	}
	
	
	/**
	 * Drops every table that sqlite_master lists, edc_-prefixed ones included.
	 */
	public void removeAllData() {
		Cursor c = this.helper.getAllTables();
		
		if (c != null) {
			
			while (c.moveToNext()) {
				int columnNameIndex = c.getColumnIndex("name");
				String name = c.getString(columnNameIndex);
				
				this.removeTable(name);
			}
			
			c.close();
		}
	}
	
	
	
	/**
	 * Removes every table except those prefixed with "edc_".
	 */
	public void removeAllMetaData() {
		Cursor c = this.helper.getAllTables();
		
		if (c != null) {
			
			while (c.moveToNext()) {
				int columnNameIndex = c.getColumnIndex("name");
				String name = c.getString(columnNameIndex);
				
				if (!name.startsWith(EDC_TABLE_PREFIX)) {
					this.removeTable(name);
				}
				
			}
			
			c.close();
		}
	}
	
	
	public void addText(String text, int pageIndexer, int pageNum) {
		this.helper.addText(text, pageIndexer, pageNum);
	}
	
	
	public Cursor getAllTables() {
		return this.helper.getAllTables();
	}
	
	
	/**
	 * Searches only the table last passed to setTableName.
	 */
	public Cursor getTextContaining(String phrase) {
		return this.helper.getTextContaining(phrase);
	}
	
	
	public Cursor getTextContaining(String phrase, int pageIndex) {
		return this.helper.getTextContaining(phrase, pageIndex);
	}
	
	
	public void closeDB() {
		this.helper.closeDB();
	}
	
	
	public void removeTable(String tableName) {
		this.helper.removeTable(tableName);
	}
	
	
	
	private static class SearchSQLiteOpenHelper extends SQLiteOpenHelper {

		SQLiteDatabase mDatabase;
		String tableName;
		
		
		final static String TAG = "SearchSQLiteOpenHelper";
		

		public SearchSQLiteOpenHelper(Context context) {
			// The version is passed as the literal 1. onUpgrade therefore has nothing to migrate.
			super(context, DATABASE_NAME, null, 1);
			this.mDatabase = this.getWritableDatabase();
			
			Log.d(TAG, "Edition Database path on device" + mDatabase.getPath());
		}
		
		
		// Sets the active table, creating it if it does not exist yet; returns whether it already existed
		public boolean setTableName(String tableNameArg) {
			this.tableName = tableNameArg;
			
			boolean returnRes = false;
			
			String sqlCheckIfTableExists = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + this.tableName + "';";
			Cursor c = this.mDatabase.rawQuery(sqlCheckIfTableExists, null);
			
			// Any row means a table of exactly that name is already in sqlite_master.
			int rows = c.getCount();
			if (c != null) {
				c.close();
			}
			
			if (rows == 0) {
				// The table does not exist. CREATE it.
				String sql = "CREATE TABLE IF NOT EXISTS " + this.tableName + " (" + EDC_TEXT + " TEXT, " + EDC_PAGE_INDEX + " INTEGER, " + EDC_PAGE_DISPLAY + " INTEGER" + ")" + ";";
				
				this.mDatabase.execSQL(sql);
				
			} else {
				// The table exists. No-need to create it.
				returnRes = true;
			}
			
			return returnRes;
		}
		

		@Override
		public void onCreate(SQLiteDatabase db) {
			this.mDatabase = db;
			String sql = "CREATE TABLE IF NOT EXISTS " + EDC_TABLE_PREFIX + this.tableName + " (" + EDC_TEXT + " TEXT" + ")" + ";";
			
			this.mDatabase.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		
		/**
		 * Returns the new row id, or -1 when SQLiteDatabase.insert fails. The wrapper drops this
		 * value.
		 */
		public long addText(String text, int pageIndexer, int pageNum) {
			ContentValues values = new ContentValues();
			values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, text);
			values.put(SearchSQLiteWrapper.EDC_PAGE_INDEX, pageIndexer);
			values.put(SearchSQLiteWrapper.EDC_PAGE_DISPLAY, pageNum);
			
			long id = this.mDatabase.insert(this.tableName, null, values);
			
			return id;
		}
		
		
		public Cursor getTextContaining(String phrase) {
			
			String sql = "SELECT * FROM " + this.tableName + " WHERE " + SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ? COLLATE NOCASE" + ";";
			
			// The phrase is wrapped in % for a substring match, so "ab" matches "xABy" under
			// NOCASE; any % or _ in the phrase also act as wildcards.
			Cursor c = this.mDatabase.rawQuery(sql, new String[] { "%" + phrase + "%" });
			
			return c;
		}
		
		
		public Cursor getTextContaining(String phrase, int pageNum) {
			
			// Filters on EDC_PAGE_INDEX, the index passed to addText as pageIndexer, not on the
			// displayed page number.
			String sql = "SELECT * FROM " + this.tableName + " WHERE " + SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ? COLLATE NOCASE AND " + EDC_PAGE_INDEX + " = " + pageNum + ";";
			
			Cursor c = this.mDatabase.rawQuery(sql, new String[] { "%" + phrase + "%" });
			
			return c;
		}
		
		
		public void removeTable(String tableNameArg) {
			String sql = "DROP TABLE IF EXISTS " + tableNameArg + ";";
			this.mDatabase.execSQL(sql);
		}
		
		
		/**
		 * Every later call through this helper needs an open database, so this should be the last
		 * call.
		 */
		public void closeDB() {
			this.mDatabase.close();
		}
		
		
		public Cursor getAllTables() {
			Cursor c = this.mDatabase.rawQuery("SELECT * FROM sqlite_master where type='table';", null);
			return c;
		}
		

	}

}
