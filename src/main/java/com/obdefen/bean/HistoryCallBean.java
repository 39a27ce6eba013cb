/*
 * Plain holder for one call-history row. The row id and the missed value are numbers; the caller
 * id, direction, number, date, duration and type are kept as strings, exactly as they are set.
 */
package com.obdefen.bean;

/**
 * One row of the call history table.
 */
public class HistoryCallBean {
	
	/**
	 * A primitive long, so a row id that was never set reads 0, not null.
	 */
	private long rowid;
	
	private String callerId = null;
	
	/**
	 * Stored as text; DialTest expects "2" here for a call placed from the keypad.
	 */
	private String direction = null;
	
	private String phoneNumber = null;
	
	private String date = null;
	
	private String duration = null;
	
	private String type = null;
	
	/**
	 * Held as a number rather than a boolean, and nothing here limits which values it may take.
	 */
	private long missed;
	
	public long getRowid() {
		return rowid;
	}
	public void setRowid(long rowid) {
		this.rowid = rowid;
	}
	public String getCallerId() {
		return callerId;
	}
	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public long getMissed() {
		return missed;
	}
	public void setMissed(long missed) {
		this.missed = missed;
	}
}
