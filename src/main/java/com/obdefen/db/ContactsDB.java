/*
 * Opens ContactDatabase at version 3 and, on first use, creates the contact table ObdefenContacts
 * and the registration table RegMessage. REGIST_STATUS_SQL is package-visible so CallHistoryDB can
 * create the same registration table in its own database. On a version increase both tables are
 * dropped and recreated empty. After that, startUpdate is called on AllActivity.allActivity if it
 * is set.
 */
package com.obdefen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdefen.bean.ContactDBBean;
import com.obdefen.ephone.AllActivity;

public class ContactsDB extends SQLiteOpenHelper {
	
    private static final String TAG = "ContactDB";
	
	/**
	 * creates the contact database and tables
	 */
	public ContactsDB(Context context) {
		super(context, ContactDBBean.CONTACT_DATABASE_NAME, null, ContactDBBean.CONTACT_DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// In CONTACT_SQL, contactId is the only NOT NULL data column, and _id is the autoincrement
		// key.
		db.execSQL(CONTACT_SQL);
		db.execSQL(REGIST_STATUS_SQL);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e(TAG, "upgrade database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data!");
		// Both drops must run before onCreate; otherwise its CREATE ... IF NOT EXISTS statements
		// would keep the old tables and their schema.
		db.execSQL("drop table " + ContactDBBean.C_TABLE_NAME);
		db.execSQL("drop table " + ContactDBBean.R_TABLE_NAME);
		onCreate(db);
		// Skipped when the static field is null; the tables have already been rebuilt by this
		// point.
		if(AllActivity.allActivity != null) {
			AllActivity.allActivity.startUpdate();
		}
	}
	
	/**
	 * SQL - creates the contact table 
	 * including contact name and ephone datauser number.
	 */
	private static final String CONTACT_SQL = "CREATE TABLE IF NOT EXISTS " + ContactDBBean.C_TABLE_NAME + "("
		+ ContactDBBean._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ ContactDBBean.CONTACT_ID + " TEXT NOT NULL,"
		+ ContactDBBean.DISPLAY_NAME + " TEXT,"
		+ ContactDBBean.PHOTO_ID + " TEXT,"
		+ ContactDBBean.IS_EPHONE_USER + " TEXT,"
		+ ContactDBBean.EPHONE_NUMBER + " TEXT,"
		+ ContactDBBean.SORT_KEY + " TEXT"
		+ ");";
	
	/**
	 * SQL - creates the registration message table 
	 * storing register flag, imei, result and date information
	 */
	static final String REGIST_STATUS_SQL = "CREATE TABLE IF NOT EXISTS " + ContactDBBean.R_TABLE_NAME + "("
		+ ContactDBBean.R_KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ ContactDBBean.R_KEY_BFLAG + " TEXT NOT NULL,"
		+ ContactDBBean.R_KEY_IMEI + " TEXT NOT NULL,"
		+ ContactDBBean.R_KEY_RESULT + " TEXT NOT NULL,"
		+ ContactDBBean.R_KEY_DATE + " TEXT NOT NULL"
		+ ");";
}
