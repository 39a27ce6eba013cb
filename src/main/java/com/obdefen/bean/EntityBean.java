/*
 * Carries one contact to be checked: an id with its phone-number and e-mail lists. Every field
 * starts null, and the setters store the given list itself, so later changes by the caller show
 * through.
 */
package com.obdefen.bean;

import java.util.List;

/**
 * One phone contact to verify: its id, phone numbers and e-mail addresses.
 */
public class EntityBean {
	
	private String contactId = null;
	
	private List<String> plist = null;
	
	private List<String> elist = null;
	
	public String getContactId() {
		return contactId;
	}
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	public List<String> getPlist() {
		return plist;
	}
	public void setPlist(List<String> plist) {
		this.plist = plist;
	}
	public List<String> getElist() {
		return elist;
	}
	public void setElist(List<String> elist) {
		this.elist = elist;
	}
}
