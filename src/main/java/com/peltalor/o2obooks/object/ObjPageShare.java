/*
 * Loads the shared-page counterpart of the public page record. The constructor looks up one book
 * page in the local share table, copies its ten string columns into private fields, and exposes
 * them through getters only. Nothing is written back to the database.
 */
package com.peltalor.o2obooks.object;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstPageShare;

import java.util.List;

public class ObjPageShare {
    private String Bookcode;
    private String Pagenumber;
    private String Pagehash;
    private String Bookmark;
    private String Pagetag;
    private String Pagegroup;
    private String Sharestate;
    private String Attachstate;
    private String Owner;
    private String Sharedate;

    /**
     * A new handler per object; the constructor is its only user.
     */
    private DatabaseHandler mDataBase =new DatabaseHandler();

    public ObjPageShare(String PageNumber,String BookID) {

        // The page number is passed before the book ID, matching the constructor's own parameter
        // order.
        List<MstPageShare> dataPage = mDataBase.getSharePagebyBookCodeAndPage(PageNumber, BookID);
        if(dataPage.size() > 0) {
            // Fields are reassigned for every row returned, so with duplicates only the final
            // row's values survive.
            for (MstPageShare mPage : dataPage) {
                Bookcode = mPage.getBookcode();
                Pagenumber = mPage.getPagenumber();
                Pagehash = mPage.getPagehash();
                Bookmark = mPage.getBookmark();
                Pagetag = mPage.getPagetag();
                Pagegroup = mPage.getPagegroup();
                Sharestate = mPage.getSharestate();
                Attachstate = mPage.getAttachstate();
                Owner = mPage.getOwner();
                Sharedate = mPage.getSharedate();
            }
        }else{
            // No matching row leaves all ten fields as "" instead of null, so getters are
            // null-free in this case.
            Bookcode = "";
            Pagenumber = "";
            Pagehash = "";
            Bookmark = "";
            Pagetag = "";
            Pagegroup = "";
            Sharestate = "";
            Attachstate = "";
            Owner = "";
            Sharedate = "";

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
