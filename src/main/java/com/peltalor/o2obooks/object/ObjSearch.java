/*
 * Carries one search hit: the page hash and page number, the book's ID and title, and a
 * description. All five are strings, set and read through accessors with no checks.
 */
package com.peltalor.o2obooks.object;

public class ObjSearch {
    /**
     * These fields have package access, so classes in this package can read or assign them without
     * the accessors.
     */
    String PageHash;
    String BookID;
    String BookTitle;
    String PageNumber;
    String Description;

    public String getPageHash() {
        return PageHash;
    }

    public void setPageHash(String mPageHash) {
        PageHash = mPageHash;
    }

    public String getBookID() {
        return BookID;
    }

    public void setBookID(String mBookID) {
        BookID = mBookID;
    }

    public String getBookTitle() {
        return BookTitle;
    }

    public void setBookTitle(String mBookTitle) {
        BookTitle = mBookTitle;
    }

    public String getPageNumber() {
        return PageNumber;
    }

    public void setPageNumber(String mPageNumber) {
        PageNumber = mPageNumber;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String mDescription) {
        Description = mDescription;
    }
}
