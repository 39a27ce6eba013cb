/*
 * Plain holder for one contact entry: its id, display name, sort key and an array of phone numbers
 * or email addresses, each starting null and set only through its setter.
 */
package com.obdefen.bean;

public class InviteEntity {
	
	/***手机通讯录联系人Id*/
	private String contactId = null;
	
	private String displayname = null;
	
	/**排序时需要用到的key**/
	private String sortKey = null;
	
	/**联系人号码或email**/
	private String[] phoneOrEmail =null;
	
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
	public String getSortKey() {
		return sortKey;
	}
	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}
	/**
	 * Returns the stored array itself, so changes made to it show in this object.
	 */
	public String[] getPhoneOrEmail() {
		return phoneOrEmail;
	}
	public void setPhoneOrEmail(String[] phoneOrEmail) {
		this.phoneOrEmail = phoneOrEmail;
	}
}
