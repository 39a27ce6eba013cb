/*
 * Opens CallHistoryDatabase at version 1 and, on first use, creates two tables in it: historycalls
 * from CALL_HISTORY_SQL and the registration table from ContactsDB.REGIST_STATUS_SQL.
 * CallHistoryDBManager reads and writes both through this helper. On a version increase the
 * history table is dropped and rebuilt, discarding its rows.
 */
package com.obdefen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdefen.bean.ContactDBBean;

public class CallHistoryDB extends SQLiteOpenHelper {
	
    private static final String TAG = "CallHistoryDB";
	
	/**
	 * creates the call history database and tables
	 */
	public CallHistoryDB(Context context) {
		super(context, ContactDBBean.CALLHISTORY_DATABASE_NAME, null, ContactDBBean.CALLHISTORY_DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CALL_HISTORY_SQL);
		// Needed because CallHistoryDBManager's registration insert, get and update target
		// RegMessage in this database, not in ContactDatabase.
		db.execSQL(ContactsDB.REGIST_STATUS_SQL);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "upgrade database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data!");
		// Only historycalls is dropped; onCreate then recreates it, while RegMessage keeps its
		// rows because its CREATE uses IF NOT EXISTS.
		db.execSQL("drop table " + ContactDBBean.H_TABLE_NAME);
		onCreate(db);
	}
	
	/**
	 * SQL - creates the call_history table 
	 */
	private static final String CALL_HISTORY_SQL = "CREATE TABLE IF NOT EXISTS " + ContactDBBean.H_TABLE_NAME + "("
		+ ContactDBBean.H_KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ ContactDBBean.H_KEY_CALLER_ID + " TEXT NOT NULL,"
		+ ContactDBBean.H_KEY_PHONENUMBER + " TEXT NOT NULL,"// Call history phone number
		+ ContactDBBean.H_KEY_DIRECTION + " TEXT NOT NULL,"
		+ ContactDBBean.H_KEY_TYPE + " TEXT NOT NULL,"
		+ ContactDBBean.H_KEY_DURATION + " TEXT NOT NULL,"
		+ ContactDBBean.H_KEY_DATE + " TEXT NOT NULL,"
		+ ContactDBBean.H_KEY_MISSED + " TEXT NOT NULL"
		+ ");";
}
