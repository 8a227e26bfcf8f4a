/*
 * Loads one page of a private book from the local database at construction and exposes its ten
 * values as read-only strings. The constructor asks the handler for rows matching the page number
 * and book ID and copies each column into a like-named field. There are no setters, so the values
 * cannot change after construction, and an unmatched page gives empty strings throughout.
 */
package com.peltalor.o2obooks.object;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstPagePrivate;

import java.util.List;

public class ObjPagePrivate {
    private DatabaseHandler mDataBase = new DatabaseHandler();
    private String Bookcode, Pagenumber, Pagehash, Bookmark, Pagetag, Pagegroup, Sharestate, Attachstate, Owner, Sharedate;

    public ObjPagePrivate(String PageNumber, String BookID) {
        // The handler takes the page number before the book ID, the same order as this
        // constructor's parameters; swapping them would look up the wrong row.
        List<MstPagePrivate> dataPage = mDataBase.getPagebyBookCodeAndPage(PageNumber,BookID);
        // With several matching rows the last row's values remain; with none, every field becomes
        // an empty string, never null.
        if (dataPage.size() > 0) {
            for (MstPagePrivate mPage : dataPage) {
                this.Bookcode    = mPage.getBookcode();
                this.Pagenumber  = mPage.getPagenumber();
                this.Pagehash    = mPage.getPagehash();
                this.Bookmark    = mPage.getBookmark();
                this.Pagetag     = mPage.getPagetag();
                this.Pagegroup   = mPage.getPagegroup();
                this.Sharestate  = mPage.getSharestate();
                this.Attachstate = mPage.getAttachstate();
                this.Owner       = mPage.getOwner();
                this.Sharedate   = mPage.getSharedate();
            } } else {
            this.Bookcode    = "";
            this.Pagenumber  = "";
            this.Pagehash    = "";
            this.Bookmark    = "";
            this.Pagetag     = "";
            this.Pagegroup   = "";
            this.Sharestate  = "";
            this.Attachstate = "";
            this.Owner       = "";
            this.Sharedate   = "";
        }
    }

    public String getBookcode() {
        return Bookcode;
    }

    public String getPagenumber() {
        return Pagenumber;
    }

    public String getPagehash() {
        return Pagehash;
    }

    public String getBookmark() {
        return Bookmark;
    }

    public String getPagetag() {
        return Pagetag;
    }

    public String getPagegroup() {
        return Pagegroup;
    }

    public String getSharestate() {
        return Sharestate;
    }

    public String getAttachstate() {
        return Attachstate;
    }

    public String getOwner() {
        return Owner;
    }

    public String getSharedate() {
        return Sharedate;
    }
}
