/*
 * Holds one storage record as six string fields, set either all at once through the six-argument
 * constructor or one at a time through setters, and read back through matching getters. Nothing is
 * parsed or checked, so the maximum, used space and percentage stay as text, and every field is
 * null after the no-argument constructor until it is set.
 */
package com.peltalor.o2obooks.database;

public class MstStorage {

	String _Spaceid;
	String _Maxstorage;
	String _Spaceused;
	String _Overlimit;
	String _Lastsync;
	String _Percentage;
	
	
	public MstStorage() {
		 
	}
	
	/**
	 * Each argument goes to the field in the same position, so swapping two strings still compiles
	 * and silently stores them in the wrong fields.
	 */
	public MstStorage(String Spaceid, String Maxstorage, String Spaceused,
			String Overlimit, String Lastsync, String Percentage) {
		this._Spaceid = Spaceid;
		this._Maxstorage = Maxstorage;
		this._Spaceused = Spaceused;
		this._Overlimit = Overlimit;
		this._Lastsync = Lastsync;
		this._Percentage = Percentage;
	}
	
	public String getSpaceid() {
		return _Spaceid;
	}
	public void setSpaceid(String Spaceid) {
		this._Spaceid = Spaceid;
	}
	public String getMaxstorage() {
		return _Maxstorage;
	}
	public void setMaxstorage(String Maxstorage) {
		this._Maxstorage = Maxstorage;
	}
	public String getSpaceused() {
		return _Spaceused;
	}
	public void setSpaceused(String Spaceused) {
		this._Spaceused = Spaceused;
	}
	public String getOverlimit() {
		return _Overlimit;
	}
	public void setOverlimit(String Overlimit) {
		this._Overlimit = Overlimit;
	}
	public String getLastsync() {
		return _Lastsync;
	}
	public void setLastsync(String Lastsync) {
		this._Lastsync = Lastsync;
	}
	public String getPercentage() {
		return _Percentage;
	}
	public void setPercentage(String Percentage) {
		this._Percentage = Percentage;
	}
	
}
