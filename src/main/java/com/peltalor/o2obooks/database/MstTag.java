/*
 * Holds a tag record as three unchecked strings (id, image, description), filled through the
 * constructor or the lowercase-named setters; the no-argument constructor leaves all three null.
 */
package com.peltalor.o2obooks.database;

public class MstTag {

	String _tagid;
	String _tagimage;
	String _tagdesc;
	
	public MstTag() {
		 
	}
	
	public MstTag(String tagid, String tagimage, String tagdesc) {
		this._tagid = tagid;
		this._tagimage = tagimage;
		this._tagdesc = tagdesc;
	}
	
	public String gettagid() {
		return _tagid;
	}
	public void settagid(String tagid) {
		this._tagid = tagid;
	}
	public String gettagimage() {
		return _tagimage;
	}
	public void settagimage(String tagimage) {
		this._tagimage = tagimage;
	}
	public String gettagdesc() {
		return _tagdesc;
	}
	public void settagdesc(String tagdesc) {
		this._tagdesc = tagdesc;
	}
	
}
