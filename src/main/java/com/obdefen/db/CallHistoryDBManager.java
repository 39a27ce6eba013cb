/*
 * Wraps a CallHistoryDB helper and gives read and write access to two tables of
 * CallHistoryDatabase: the RegMessage registration rows, keyed by IMEI, and the historycalls call
 * records. open() must run before any other method, since every query goes through the db field it
 * sets. close() releases the helper and drops it, so one manager serves a single open/close cycle.
 * Methods that return a Cursor hand it to the caller to close, while queryAllHistory and
 * updateTitle close their own. The missedcall column (YES/NO) drives the type-1 filters of the
 * query and delete methods.
 */
package com.obdefen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obdefen.bean.ContactDBBean;
import com.obdefen.bean.HistoryCallBean;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryDBManager {
	private CallHistoryDB dbHelper = null;
	private SQLiteDatabase db = null;
	
	/**
	 * dbHelper is always null at this point, so each manager builds its own helper; nothing is
	 * opened until open().
	 */
	public CallHistoryDBManager(Context context) {
		if (dbHelper == null) {
			dbHelper = new CallHistoryDB(context);
		}
	}
	
	/**
	 * On first call this runs CallHistoryDB.onCreate, or onUpgrade if the stored version is older.
	 */
	public void open() {
			db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Sets dbHelper to null, so open() must not be called on this manager afterwards.
	 */
	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}
	
	/**
	 * Adds a registration row to RegMessage and returns its new row id. All four columns are NOT
	 * NULL, so a null argument makes db.insert return -1.
	 */
	public long insert(String bf, String imei, String result, String date) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ContactDBBean.R_KEY_RESULT, result);
		initialValues.put(ContactDBBean.R_KEY_DATE, date);
		initialValues.put(ContactDBBean.R_KEY_IMEI, imei);
		initialValues.put(ContactDBBean.R_KEY_BFLAG, bf);
		return db.insert(ContactDBBean.R_TABLE_NAME, null, initialValues);
	}
	
	public void delete(String imei) {
		// Removes every registration row whose IMEI matches; String.valueOf turns a null imei into
		// the text "null".
		db.delete(ContactDBBean.R_TABLE_NAME, ContactDBBean.R_KEY_IMEI + "=?", new String[] { String.valueOf(imei) });
	}
	
	public Cursor queryAll() {
		return db.query(ContactDBBean.R_TABLE_NAME,
				new String[] { ContactDBBean.R_KEY_ROWID, ContactDBBean.R_KEY_BFLAG,
						ContactDBBean.R_KEY_IMEI, ContactDBBean.R_KEY_RESULT,
						ContactDBBean.R_KEY_DATE }, null, null, null, null, null);
	}
	
	/**
	 * Returns a cursor over the distinct registration rows for this IMEI, already moved to the
	 * first row. When nothing matches, moveToFirst just returns false, so the caller must check
	 * the count before reading and must close the cursor.
	 */
	public Cursor get(String IMEI) throws SQLException {
		Cursor mCursor = db.query(true, ContactDBBean.R_TABLE_NAME,
				new String[] { ContactDBBean.R_KEY_ROWID, ContactDBBean.R_KEY_BFLAG,
						ContactDBBean.R_KEY_IMEI, ContactDBBean.R_KEY_RESULT,
						ContactDBBean.R_KEY_DATE }, ContactDBBean.R_KEY_IMEI + "=?",
						new String[] { String.valueOf(IMEI) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public boolean update(String bf, String imei, String date, String result) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ContactDBBean.R_KEY_DATE, date);
		initialValues.put(ContactDBBean.R_KEY_RESULT, result);
		initialValues.put(ContactDBBean.R_KEY_IMEI, imei);
		initialValues.put(ContactDBBean.R_KEY_BFLAG, bf);
		// Overwrites every RegMessage row with this IMEI and returns true when at least one row
		// changed, so false means no row for that IMEI exists yet.
		return db.update(ContactDBBean.R_TABLE_NAME, initialValues,ContactDBBean.R_KEY_IMEI + "=?", new String[] { String.valueOf(imei) }) > 0;
	}
	
	/**
	 * 功能：通话记录表中插入一条数据
	 * @param caller_id - call history owner
	 * @param phonenumber - call phone number
	 * @param direction - call direction
	 * @param duration - call duration
	 * @param date - call timestamp value
	 * @param isMissed - missed call flag
	 */
	public long insert(String caller_id, String phonenumber, String direction, String type, String duration, String date, int isMissed) {
		// Builds one historycalls row; every column is NOT NULL, so a null string argument makes
		// db.insert return -1 instead of a row id.
		ContentValues initialValues = new ContentValues();
		initialValues.put(ContactDBBean.H_KEY_CALLER_ID, caller_id);
		initialValues.put(ContactDBBean.H_KEY_PHONENUMBER, phonenumber);
		initialValues.put(ContactDBBean.H_KEY_DIRECTION, direction);
		initialValues.put(ContactDBBean.H_KEY_TYPE, type);
		initialValues.put(ContactDBBean.H_KEY_DURATION, duration);
		initialValues.put(ContactDBBean.H_KEY_DATE, date);
		// Stored as given; only rows holding ContactDBBean.YES are picked up by the type-1 queries
		// and deletes.
		initialValues.put(ContactDBBean.H_KEY_MISSED, isMissed);
		return db.insert(ContactDBBean.H_TABLE_NAME, null, initialValues);
	}
	/**
	 * 功能：将状态数据更改为false，不是初次呼入数据
	 * @param rowid
	 */
	public void updateMissedStatus(long rowid){
		ContentValues values = new ContentValues();
		values.put(ContactDBBean.H_KEY_MISSED, ContactDBBean.NO);
		// The long row id is concatenated into the WHERE clause; an unknown id updates nothing.
		db.update(ContactDBBean.H_TABLE_NAME, values, ContactDBBean.H_KEY_ROWID + "=" + rowid, null);
	}
	/**
	 * 根据主键删除历史通话记录
	 * @param id
	 */
	public void deleteHistoryByID(long id) {
		String sql = "delete from " + ContactDBBean.H_TABLE_NAME + " where " + ContactDBBean.H_KEY_ROWID + "= "+id+";";
		db.execSQL(sql);
	}
	/**
	 *根据date删除历史通话记录（所有的呼入呼出记录）
	 * @param date
	 */
	public void deleteCallHistory(String date) {
		String sql = "delete from " + ContactDBBean.H_TABLE_NAME + " where " + ContactDBBean.H_KEY_DATE + "= ?;";
		// Deletes every row whose date text equals the argument exactly, whatever its direction or
		// type.
		db.execSQL(sql, new Object[] { date });
	}
	/**
	 * 功能：根据type删除历史通话记录
	 * @param type
	 */
	public int deleteCallHistory(int type) {
		String whereClause = null;
		// Any type other than 1 leaves whereClause null, which deletes every history row; type 1
		// deletes only rows with missedcall = YES. The returned count is 0 when nothing matched.
		if(type == 1)
		    whereClause = ContactDBBean.H_KEY_MISSED + "=" + ContactDBBean.YES;
		int len = db.delete(ContactDBBean.H_TABLE_NAME, whereClause, null);
		return len;
	}
	
	 /**
	  * 查询所有呼入呼出未接的记录到HistoryCallBean中
	  * @param type - call history type
	  * @return List<HistoryCallBean>- returned a HistoryCallBean list 
	  */
	public List<HistoryCallBean> queryAllHistory(int type) {
		String selection = null;
		if(type == 1) {
			selection = ContactDBBean.H_KEY_MISSED + "=" + ContactDBBean.YES;
		}
       Cursor mCursor = db.query(ContactDBBean.H_TABLE_NAME, new String[] { ContactDBBean.H_KEY_ROWID,ContactDBBean.H_KEY_CALLER_ID,ContactDBBean.H_KEY_PHONENUMBER,
    		   ContactDBBean.H_KEY_DIRECTION,ContactDBBean.H_KEY_TYPE,ContactDBBean.H_KEY_DURATION,ContactDBBean.H_KEY_DATE,ContactDBBean.H_KEY_MISSED },
    		   selection, null, null, null,ContactDBBean.H_KEY_DATE + " DESC");
       if (mCursor != null) {	 
    	   List<HistoryCallBean> callHistory = new ArrayList<HistoryCallBean> ();
	       // moveToNext from the starting position visits every row; an empty result yields an
	       // empty list, not null.
	       while(mCursor.moveToNext()) {
	    	   long rowid = mCursor.getLong(mCursor.getColumnIndex(ContactDBBean.H_KEY_ROWID));
		       String caller_id = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.H_KEY_CALLER_ID));
		       String direction = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.H_KEY_DIRECTION));
		       String phonenumber = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.H_KEY_PHONENUMBER));
		       String date = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.H_KEY_DATE));
		       String duration = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.H_KEY_DURATION));
		       String type1 = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.H_KEY_TYPE));
		       long missed = mCursor.getLong(mCursor.getColumnIndex(ContactDBBean.H_KEY_MISSED));
		       
		       HistoryCallBean dbBean = new HistoryCallBean();
		       dbBean.setRowid(rowid);
		       dbBean.setCallerId(caller_id);
		       dbBean.setDirection(direction);
		       dbBean.setPhoneNumber(phonenumber);
		       dbBean.setDate(date);
		       dbBean.setDuration(duration);
		       dbBean.setType(type1);
		       dbBean.setMissed(missed);

		       //put value into the callHistory list
		       callHistory.add(dbBean);
	       } 
	       if(mCursor != null) {
	   	       mCursor.close();
	       }
           return callHistory ;
       }
       return null;
	}

	/**
	 * Return a Cursor positioned at the historycalls that matches the given phone number
	 */
	public Cursor getCursorByNumber(String phonenumber) throws SQLException {
		// Returns the matching rows positioned at the first one. DISTINCT changes nothing here
		// because _id is among the selected columns, and missedcall is not selected.
		Cursor mCursor = db.query(true, ContactDBBean.H_TABLE_NAME, new String[] { ContactDBBean.H_KEY_ROWID,
						ContactDBBean.H_KEY_CALLER_ID, ContactDBBean.H_KEY_PHONENUMBER, ContactDBBean.H_KEY_DIRECTION, ContactDBBean.H_KEY_TYPE, 
						ContactDBBean.H_KEY_DURATION, ContactDBBean.H_KEY_DATE }, ContactDBBean.H_KEY_PHONENUMBER + "=?", new String[] { String.valueOf(phonenumber) },
						null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Rewrites the most recent history row (highest date text) with the given values and returns
	 * whether a row changed; on an empty table it returns false without writing.
	 */
	public boolean updateTitle(String caller_id, String phonenumber, String direction, String type, String duration, String date) {
		Cursor mCursor = db.query(ContactDBBean.H_TABLE_NAME,
				new String[] { ContactDBBean.H_KEY_ROWID, ContactDBBean.H_KEY_CALLER_ID,ContactDBBean.H_KEY_PHONENUMBER,
						ContactDBBean.H_KEY_DIRECTION, ContactDBBean.H_KEY_TYPE, ContactDBBean.H_KEY_DURATION, ContactDBBean.H_KEY_DATE }, null, null,
						null, null, ContactDBBean.H_KEY_DATE + " DESC");
		if (!mCursor.moveToFirst()) {
			mCursor.close();
			return false;
		}
		int id = mCursor.getInt(mCursor.getColumnIndex(ContactDBBean.H_KEY_ROWID));		
		ContentValues initialValues = new ContentValues();
		// A null caller_id or phonenumber keeps that row's stored value; the other four fields are
		// written exactly as passed.
		if (caller_id == null) {
			caller_id = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.H_KEY_CALLER_ID));
		}
		if (phonenumber == null) {
			phonenumber = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.H_KEY_PHONENUMBER));
		}
		
		initialValues.put(ContactDBBean.H_KEY_CALLER_ID, caller_id);
		initialValues.put(ContactDBBean.H_KEY_PHONENUMBER, phonenumber);
		initialValues.put(ContactDBBean.H_KEY_DIRECTION, direction);
		initialValues.put(ContactDBBean.H_KEY_TYPE, type);
		initialValues.put(ContactDBBean.H_KEY_DURATION, duration);
		initialValues.put(ContactDBBean.H_KEY_DATE, date);
		// Closed before the update because the id and fallback values have already been read from
		// it.
		if(mCursor != null) {
	    	mCursor.close();
	    }
		return db.update(ContactDBBean.H_TABLE_NAME, initialValues, ContactDBBean.H_KEY_ROWID +"=" + id, null) > 0;
	}
}
