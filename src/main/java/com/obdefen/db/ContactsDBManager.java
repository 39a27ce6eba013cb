/*
 * Wraps a ContactsDB helper and reads and writes the ObdefenContacts table of ContactDatabase.
 * insertAllToContactDB copies rows from a caller's cursor and marks each one as not an ePhone
 * user, with an empty number. updateContactDB sets the ePhone flag and number for a contactId. The
 * query methods look contacts up by that number or list them sorted by sort key. open() must be
 * called before any other method because they all use the db field it sets, and close() drops the
 * helper.
 */
package com.obdefen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.obdefen.bean.ContactDBBean;
import com.obdefen.ephone.util.ObdefenUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsDBManager {
	private ContactsDB dbHelper = null;
	private SQLiteDatabase db = null;
	private static final String TAG = "ContactsDBManager";
	
	public ContactsDBManager(Context context) {
		// dbHelper is always null here, so each manager builds a new helper.
		if (dbHelper == null) {
			dbHelper = new ContactsDB(context);
		}
	}
	
	public void open() {
		db = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}
	
	/**
	 * 将手机通讯录的所有联系人插入数据库,该数据源里的isePhoneUser为0
	 */
	public long insertAllToContactDB(Cursor cursor) {
		// Stays -1 when the cursor is null or empty; otherwise it ends as the id of the last
		// inserted row, or -1 if that last insert failed.
		long rowId = -1;
		if(cursor != null) {
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				//Get the id, name and photo of the contact
				String contactId = cursor.getString(cursor.getColumnIndex(Phone._ID));
				// The caller's cursor must contain the Phone._ID, DISPLAY_NAME and PHOTO_ID
				// columns, which are read by name.
				String displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				String photoId = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_ID));
				String sortKey = "";
				try {
					if(displayName!=null) {
						// The sort key is the upper-cased name, so "alice" becomes "ALICE"; a null
						// name leaves it empty.
						sortKey = displayName.toUpperCase();
					}
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					sortKey = "";
				}
				
				values.put(ContactDBBean.CONTACT_ID, contactId);
				values.put(ContactDBBean.DISPLAY_NAME, displayName);
				values.put(ContactDBBean.PHOTO_ID, photoId);
				// Each copied contact starts as NO with an empty ePhone number until
				// updateContactDB changes them.
				values.put(ContactDBBean.IS_EPHONE_USER, ContactDBBean.NO);
				values.put(ContactDBBean.EPHONE_NUMBER, "");
				values.put(ContactDBBean.SORT_KEY, sortKey);
				rowId = db.insert(ContactDBBean.C_TABLE_NAME, ContactDBBean.DISPLAY_NAME, values);
			}
			// The cursor is closed here, so the caller must not reuse it after this call.
			if(cursor != null) {
				cursor.close();
			}
		}
	    return rowId;
	}

	/**
	 * 通过ePhone电话号码查询联系人Id
	 */
	public String getContactIdByNumber(String phone) {
		String whereClause = ContactDBBean.EPHONE_NUMBER + "=?";
		String[] columns = new String[] { ContactDBBean.CONTACT_ID,ContactDBBean.IS_EPHONE_USER,ContactDBBean.PHOTO_ID };
		Cursor cursor = db.query(ContactDBBean.C_TABLE_NAME, columns, whereClause, new String[] { String.valueOf(phone) }, null, null, null);
		
		String contactId = null;
		if(cursor.moveToFirst()) {
			// Column 0 is CONTACT_ID; with several matches the first row returned wins, and no
			// match gives null.
			contactId = cursor.getString(0);
		}
		cursor.close();
		return contactId;
	}
	/**
	 * 通过手机号码匹配查询联系人姓名
	 */
	public String  getDisplaynameByNumber(String phone) {
		String displayName = "Unknown";
		// phone must be non-null, and dealPrefixPhone must return at least three values, since the
		// first three fill the IN list below.
		String[] selectCause = ObdefenUtils.getInstance().dealPrefixPhone(phone.trim());
		String selection = ContactDBBean.EPHONE_NUMBER + " IN (?,?,?)";
		String[] selectionArgs = new String[] { String.valueOf(selectCause[0]), String.valueOf(selectCause[1]), String.valueOf(selectCause[2]) };
		Cursor cursor = db.query(ContactDBBean.C_TABLE_NAME, null, selection, selectionArgs, null, null, null);
	
		// The first matching row's name replaces the "Unknown" default; with no match, "Unknown"
		// is returned.
		if(cursor != null && cursor.moveToFirst()) {
			displayName = cursor.getString(cursor.getColumnIndex(ContactDBBean.DISPLAY_NAME));
		}
		if(cursor != null) {
			cursor.close();
		}
		return displayName;	
	}
	
	/**
	 * 通过type，来查询ePhone用户或者所有联系人
	 */
	public List<ContactDBBean> queryFromContactDB(int type) {
		Cursor mCursor = null;
       	String[] columns = new String[] { ContactDBBean.CONTACT_ID,ContactDBBean.DISPLAY_NAME,ContactDBBean.PHOTO_ID,
				ContactDBBean.IS_EPHONE_USER,ContactDBBean.EPHONE_NUMBER };
       	// Rows come back ordered by the upper-cased names stored in sortkey.
       	String orderBy = ContactDBBean.SORT_KEY;
    	if (type == 0){
    		mCursor = db.query(ContactDBBean.C_TABLE_NAME,columns,null,null,null,null,orderBy);
    	}
    	// Any type other than 0 or 1 leaves mCursor null, so the method returns null instead of a
    	// list.
    	if (type == 1){
    		String selection = ContactDBBean.IS_EPHONE_USER + "=" + ContactDBBean.YES;
    		mCursor = db.query(ContactDBBean.C_TABLE_NAME,columns,selection,null,null,null,orderBy);
    	}
       if (mCursor != null) {	 
    	   List<ContactDBBean> contactBeans = new ArrayList<ContactDBBean> ();
	       while(mCursor.moveToNext()) {
	    	   String contactId = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.CONTACT_ID));	    	   
	    	   String displayName = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.DISPLAY_NAME));
		       long photoId = mCursor.getLong(mCursor.getColumnIndex(ContactDBBean.PHOTO_ID));
		       int isePhoneUser = mCursor.getInt(mCursor.getColumnIndex(ContactDBBean.IS_EPHONE_USER));
		       String ePhoneNumber = mCursor.getString(mCursor.getColumnIndex(ContactDBBean.EPHONE_NUMBER));

		       ContactDBBean dbBean = new ContactDBBean();
		       dbBean.setContactId(contactId);
		       dbBean.setDisplayname(displayName);
		       dbBean.setPhotoId(photoId);
		       dbBean.setIsePhoneUser(isePhoneUser);
		       dbBean.setePhoneNumber(ePhoneNumber);
		       
		       //put value into the contactBeans list
		       contactBeans.add(dbBean);
	       } 
	       if(mCursor != null) {
	   	       mCursor.close();
	       }
           return contactBeans ;
       }
       return null;
	}
	
	/**
	 * Return a Cursor over the contacts that match the given contactId
	 */
	public Cursor queryByContactId(String contactId) {
		String whereClause = ContactDBBean.CONTACT_ID + " = ?";
		// Null columns select every column; the caller owns the cursor and must close it.
		Cursor cursor = db.query(ContactDBBean.C_TABLE_NAME,null,whereClause,new String[]{contactId}, null, null, null);
		return cursor;
	}
		
	/**
	 * Delete the contacts with the given contactId
	 */
	public void deleteByContactId(String contactId) {
		String whereClause = ContactDBBean.CONTACT_ID + " = ?";
		// Removes every row with that contactId, which can be more than one because the column has
		// no unique constraint.
		db.delete(ContactDBBean.C_TABLE_NAME, whereClause, new String[]{contactId});
	}
	
	/*
	 * delete all rows of the contact table
	 */
	public void deleteAll() {
		// The delete runs only when this thread does not hold the database lock; otherwise nothing
		// happens and no error is reported.
		if(!db.isDbLockedByCurrentThread()) {
			db.delete(ContactDBBean.C_TABLE_NAME, null, null);
		}
	}
	
	public void updateContactDB(String contactId,String ePhoneNumber,int isePhoneUser) {
		Log.v(TAG, "contactId=" + contactId + ", number=" + ePhoneNumber + ", ephone=" + isePhoneUser);
		ContentValues values = new ContentValues();
		values.put(ContactDBBean.IS_EPHONE_USER, isePhoneUser);
		values.put(ContactDBBean.EPHONE_NUMBER, ePhoneNumber);
		// Updates every row with this contactId; an unknown contactId changes nothing and is not
		// reported.
		db.update(ContactDBBean.C_TABLE_NAME,values, "contactId=?", new String[]{contactId});
	}
}
