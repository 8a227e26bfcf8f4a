/*
 * Describes one public page with the same ten string fields and constructor order as the private
 * page class: number, hash, bookmark, book code, tag, group, share state, attachment state, owner
 * and share date. Nothing is parsed, so the page number and the date stay text.
 */
package com.peltalor.o2obooks.database;

public class MstPagePublic {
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

    // Empty constructor
    public MstPagePublic(){

    }
    // constructor
    public MstPagePublic(String pagenumber,String hashpage,String bookmark,String bookcodepage,String pagetag,String pagegroup,String sharestate,String attachstate,String owner,String sharedate ){
        // As in the private page class, hashpage fills Pagehash and bookcodepage fills Bookcode.
        // The ten Strings must follow field order, because a swap still compiles.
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
    }

    public String getPagenumber() {
        return Pagenumber;
    }

    public void setPagenumber(String pagenumber) {
        // The parameter differs from the field only in case, and Java names are case-sensitive, so
        // this unqualified assignment writes the field. Renaming the parameter to match the field
        // exactly would turn it into a self-assignment that leaves the field unchanged.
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
}
