/*
 * Holds the names shared by the two SQLite databases, plus the column names that the helpers'
 * CREATE statements and the managers' queries build their SQL from. ContactDatabase is at version
 * 3 and holds the ObdefenContacts and RegMessage tables. CallHistoryDatabase is at version 1 and
 * holds historycalls and RegMessage. An instance also carries one contact row;
 * ContactsDBManager.queryFromContactDB fills one per row through the setters. NO and YES are the
 * 0/1 flags written to the isePhoneUser and missedcall columns.
 */
package com.obdefen.bean;

import android.provider.BaseColumns;

/**
 * @功能：联系人数据库table结构
 */
public class ContactDBBean {
	
	//一个数据库内，每个表都有自己的id，就像形参表的列头，自己都有字段名。
	public final static String _ID = "_id";
    
    //contact database name
	public final static String CONTACT_DATABASE_NAME = "ContactDatabase";
	/**
	 * Raising this makes ContactsDB.onUpgrade drop and recreate both contact tables on the next
	 * open, so their rows are lost.
	 */
	public final static int CONTACT_DATABASE_VERSION = 3;//数据库表的主版本号
	
	//contact table name and columns：手机内置通讯录表
	public static final String C_TABLE_NAME = "ObdefenContacts";
	public final static String CONTACT_ID = "contactId";
	public static final String DISPLAY_NAME = "displayname";
	public static final String PHOTO_ID = "photoId";
	/***是否是ePhone用户***/
	public static final String IS_EPHONE_USER = "isePhoneUser";
	/***ePhone号码 ****/
	public static final String EPHONE_NUMBER = "ePhoneNumber";
	/**
	 * Filled with the upper-cased display name on insert and used as the ORDER BY of
	 * queryFromContactDB; the bean has no field for it.
	 */
	public static final String SORT_KEY = "sortkey";
	
	/**注册信息表*/
	public static final String R_TABLE_NAME = "RegMessage";
	/**
	 * Same text as _ID, so every table here is keyed by "_id".
	 */
	public final static String R_KEY_ROWID = BaseColumns._ID;
	public final static String R_KEY_BFLAG = "bFlag";
	public final static String R_KEY_IMEI = "imei";
	public final static String R_KEY_RESULT = "result";
	public final static String R_KEY_DATE = "date";
	
	public final static int NO = 0;
	public final static int YES = 1;	
	
	//call history table and columns：通话记录表
	public final static String H_TABLE_NAME = "historycalls";
	public final static String H_KEY_ROWID = BaseColumns._ID;
	public final static String H_KEY_CALLER_ID = "caller_id";
	public final static String H_KEY_PHONENUMBER = "phonenumber";
	public static final String H_KEY_DIRECTION = "direction";//通话记录的方向
	public static final String H_KEY_TYPE = "type";//通话记录的类型
	public final static String H_KEY_DURATION = "duration";
	public final static String H_KEY_DATE = "date";		
	/**
	 * Holds YES for a missed call until updateMissedStatus sets it to NO; the type-1 queries and
	 * deletes select only YES rows.
	 */
	public final static String H_KEY_MISSED = "missedcall";

	//call history database name
	public final static String CALLHISTORY_DATABASE_NAME = "CallHistoryDatabase";
	public final static int CALLHISTORY_DATABASE_VERSION = 1;
	
	/***手机通讯录联系人Id*/
	public String contactId = "";
    /**
     * 联系人显示名字
     */
    public String displayname="";
    /**
     * 头像ID
     */
    public long photoId = -1;
    /**
     * 是否是ePhone用户，0-不是，1-是
     */
    public int isePhoneUser = 0;
    /***ePhone号码 ***/
    public String ePhoneNumber = "";
    
    
	public String getContactId() {
		return contactId;
	}
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	public String getDisplayname() {
		return displayname;
	}
	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}
	public int getIsePhoneUser() {
		return isePhoneUser;
	}
	public void setIsePhoneUser(int isePhoneUser) {
		this.isePhoneUser = isePhoneUser;
	}
	public long getPhotoId() {
		return photoId;
	}
	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}
	public String getePhoneNumber() {
		return ePhoneNumber;
	}
	public void setePhoneNumber(String ePhoneNumber) {
		this.ePhoneNumber = ePhoneNumber;
	}
	
}
