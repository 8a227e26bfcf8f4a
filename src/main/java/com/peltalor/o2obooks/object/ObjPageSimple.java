/*
 * Holds six per-page values as plain strings that are filled and read through paired setters and
 * getters. Unlike the page classes that query the database, it loads nothing itself, and each
 * field stays null until it is set.
 */
package com.peltalor.o2obooks.object;

public class ObjPageSimple {
    private String Pagenumber;
    private String Pagehash;
    private String Bookmark;
    private String Pagetag;
    private String Sharestate;
    private String Attachstate;

    public String getPagenumber() {
        return Pagenumber;
    }

    /**
     * No validation or trimming is done; whatever string is passed, null included, is stored and
     * returned as is.
     */
    public void setPagenumber(String pagenumber) {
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

    public String getPagetag() {
        return Pagetag;
    }

    public void setPagetag(String pagetag) {
        Pagetag = pagetag;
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
}
