package com.renvorio.mupdf.custom.sqlite_search;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Keeps the words searched before, so that the search view can suggest them again.
 */
public class SuggestPriorSearchesSQLHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "EDC_PRIOR_SEARCHES";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "prior_searches";
	private static final String WORD = SearchManager.SUGGEST_COLUMN_TEXT_1;

	public SuggestPriorSearchesSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ WORD + " TEXT UNIQUE)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores a searched word once; searching it again moves it to the front of the suggestions.
	 */
	public void addWord(String word) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE, WORD + " = ?", new String[] { word });
		ContentValues values = new ContentValues();
		values.put(WORD, word);
		db.insert(TABLE, null, values);
	}

	/**
	 * The prior searches that start with the given text, newest first, with the columns _id and
	 * SearchManager.SUGGEST_COLUMN_TEXT_1.
	 */
	public Cursor query(String text) {
		return getReadableDatabase().query(TABLE, new String[] { BaseColumns._ID, WORD }, WORD + " LIKE ? || '%'",
				new String[] { text }, null, null, BaseColumns._ID + " DESC");
	}
}
