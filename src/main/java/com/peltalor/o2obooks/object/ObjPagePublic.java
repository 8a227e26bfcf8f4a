/*
 * Builds a read-only snapshot of one page's public-sharing record. The constructor queries the
 * local database through its own DatabaseHandler and copies ten string fields from the matching
 * row, and the getters return them unchanged. There are no setters, so the values are fixed once
 * construction ends.
 */
package com.peltalor.o2obooks.object;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstPagePublic;

import java.util.List;

public class ObjPagePublic {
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
     * Each instance creates its own handler, and constructing the object runs the query at once.
     */
    private DatabaseHandler mDataBase =new DatabaseHandler();

    public ObjPagePublic(String PageNumber,String BookID) {


        // Arguments go to the query in the order they are received: page number first, book ID
        // second.
        List<MstPagePublic> dataPage = mDataBase.getPublicPagebyBookCodeAndPage(PageNumber, BookID);
        if(dataPage.size() > 0) {
            // If several rows match, every field is overwritten on each pass, so the last row in
            // list order wins; for rows A then B, getOwner returns B's owner.
            for (MstPagePublic mPage : dataPage) {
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
            // When nothing matches, every field becomes the empty string, so callers can test
            // isEmpty() instead of checking for null.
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
