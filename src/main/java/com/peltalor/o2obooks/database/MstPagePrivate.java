/*
 * Describes one private page with ten strings: number, hash, bookmark, book code, tag, group,
 * share state, attachment state, owner and share date. The public page class has the same field
 * layout and constructor order. Dates and states are held as text with no parsing, so any
 * comparison depends on how callers format them.
 */
package com.peltalor.o2obooks.database;

public class MstPagePrivate {

    /**
     * These fields are package-private, so code in this package can read or change them without
     * the setters.
     */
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
    public MstPagePrivate(){

    }
    // constructor
    public MstPagePrivate(String pagenumber,String hashpage,String bookmark,String bookcodepage,String pagetag,String pagegroup,String sharestate,String attachstate,String owner,String sharedate ){
        // Two parameter names differ from their fields: hashpage fills Pagehash and bookcodepage
        // fills Bookcode. All ten are Strings taken in field order, so a swapped pair compiles
        // without error.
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

    public String getPagenumber(){
        return this.Pagenumber;
    }
    public void setPagenumber(String pagenumber){
        this.Pagenumber = pagenumber;
    }

    public String getPagehash(){
        return this.Pagehash;
    }
    public void setPagehash(String pagehash){
        this.Pagehash = pagehash;
    }

    public String getBookmark(){
        return this.Bookmark;
    }
    public void setBookmark(String bookmark){
        this.Bookmark = bookmark;
    }

    public String getBookcode(){
        return this.Bookcode;
    }
    public void setBookcode(String bookcode){
        this.Bookcode = bookcode;
    }

    public String getPagetag(){
        return this.Pagetag;
    }
    public void setPagetag(String pagetag){
        this.Pagetag = pagetag;
    }

    public String getPagegroup(){
        return this.Pagegroup;
    }
    public void setPagegroup(String pagegroup){
        this.Pagegroup = pagegroup;
    }

    public String getSharestate(){
        return this.Sharestate;
    }
    public void setSharestate(String sharestate){
        this.Sharestate = sharestate;
    }

    public String getAttachstate(){
        return this.Attachstate;
    }
    public void setAttachstate(String attachstate){
        this.Attachstate = attachstate;
    }

    public String getOwner(){
        return this.Owner;
    }
    public void setOwner(String owner){
        this.Owner = owner;
    }

    /**
     * Returns the share date as the raw stored string; any date parsing or ordering must happen in
     * the caller.
     */
    public String getSharedate(){
        return this.Sharedate;
    }
    public void setSharedate(String sharedate){
        this.Sharedate = sharedate;
    }

}
