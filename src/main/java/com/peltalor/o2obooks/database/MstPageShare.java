/*
 * Describes one shared page: the ten page fields of the public and private page classes, plus a
 * share ID added last. Because the extra ID sits at the end of both the field list and the
 * constructor, the first ten arguments keep the same order as in the other page classes.
 */
package com.peltalor.o2obooks.database;

public class MstPageShare {
    String Pagenumber;
    String Pagehash;
    String Bookmark;
    String Bookcode;
    String Pagetag;
    String Pagegroup;
    String Sharestate;
    String Attachstate;
    String Owner;
    String Sharedate;
    /**
     * This is the only field not found in the other page classes. It stays null after the empty
     * constructor until setShareID runs.
     */
    String ShareID;



    // Empty constructor
    public MstPageShare(){

    }

    // constructor
    public MstPageShare(String pagenumber,String hashpage,String bookmark,String bookcodepage,String pagetag,String pagegroup,String sharestate,String attachstate,String owner,String sharedate, String shareid ){
        // Here hashpage fills Pagehash and bookcodepage fills Bookcode, and shareid is the
        // eleventh argument. Every argument is a String, so a misplaced one is not caught at
        // compile time.
        this.Pagenumber = pagenumber;
        this.Pagehash = hashpage;
        this.Bookmark = bookmark;
        this.Bookcode = bookcodepage;
        this.Pagetag = pagetag;
        this.Pagegroup = pagegroup;
        this.Sharestate = sharestate;
        this.Attachstate = attachstate;
        this.Owner = owner;
        this.Sharedate = sharedate;
        this.ShareID = shareid;
    }

    public String getPagenumber() {
        return Pagenumber;
    }

    public void setPagenumber(String pagenumber) {
        // The setters assign without this. because the lowercase parameter and the capitalised
        // field are different names in Java. Giving the parameter the field's exact name would
        // shadow the field and silently drop the write.
        Pagenumber = pagenumber;
    }

    public String getPagehash() {
        return Pagehash;
    }

    public void setPagehash(String pagehash) {
        Pagehash = pagehash;
    }

    public String getBookmark() {
        return Bookmark;
    }

    public void setBookmark(String bookmark) {
        Bookmark = bookmark;
    }

    public String getBookcode() {
        return Bookcode;
    }

    public void setBookcode(String bookcode) {
        Bookcode = bookcode;
    }

    public String getPagetag() {
        return Pagetag;
    }

    public void setPagetag(String pagetag) {
        Pagetag = pagetag;
    }

    public String getPagegroup() {
        return Pagegroup;
    }

    public void setPagegroup(String pagegroup) {
        Pagegroup = pagegroup;
    }

    public String getSharestate() {
        return Sharestate;
    }

    public void setSharestate(String sharestate) {
        Sharestate = sharestate;
    }

    public String getAttachstate() {
        return Attachstate;
    }

    public void setAttachstate(String attachstate) {
        Attachstate = attachstate;
    }

    public String getOwner() {
        return Owner;
    }

    public void setOwner(String owner) {
        Owner = owner;
    }

    public String getSharedate() {
        return Sharedate;
    }

    public void setSharedate(String sharedate) {
        Sharedate = sharedate;
    }

    public String getShareID() {
        return ShareID;
    }

    public void setShareID(String shareID) {
        ShareID = shareID;
    }
}
