/*
 * Takes a snapshot of one private-library book from the local database at construction: the
 * constructor asks the handler for rows with the given book ID and copies each column into a
 * like-named string field. Afterwards the object is a detached holder, and setters change only
 * these copies. A missing book yields empty strings, except that state and index take fixed
 * defaults.
 */
package com.peltalor.o2obooks.object;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstBookPrivate;

import java.util.List;

public class ObjBookPrivate {
    private DatabaseHandler mDataBase = new DatabaseHandler();
    /**
     * Values that look numeric, such as the index and share count, are kept as strings, so any
     * arithmetic needs parsing by the caller.
     */
    private String BookId, BookName, CoverHash, BookState, BookExpired, BookIndex, ShareCount, BookAdd;

    public ObjBookPrivate(String BookID) {
        List<MstBookPrivate> dataBook = mDataBase.getAllBookByID(BookID);
        // With several matching rows the loop keeps the last row's values, since each pass
        // overwrites every field rather than merging them.
        if (dataBook.size() > 0) {
            for (MstBookPrivate mBook : dataBook) {
                this.BookId      = mBook.getBookcode();
                this.BookName    = mBook.getBookname();
                this.CoverHash   = mBook.getBookcover();
                this.BookState   = mBook.getBookstate();
                this.BookExpired = mBook.getBookexpired();
                this.BookIndex   = mBook.getBookindex();
                this.ShareCount  = mBook.getSharecount();
                this.BookAdd     = mBook.getBookAdd();
            } } else {
                this.BookId      = "";
                this.BookName    = "";
                this.CoverHash   = "";
                // For an unknown ID, state becomes "A" and index "0" instead of empty strings, so
                // code reading them gets these fixed values; all other fields are empty strings,
                // not null.
                this.BookState   = "A";
                this.BookExpired = "";
                this.BookIndex   = "0";
                this.ShareCount  = "";
                this.BookAdd     = "";
        }
    }

    public String getBookId() {
        return BookId;
    }

    public void setBookId(String bookId) {
        BookId = bookId;
    }

    public String getBookName() {
        return BookName;
    }

    public void setBookName(String bookName) {
        BookName = bookName;
    }

    public String getCoverHash() {
        return CoverHash;
    }

    public void setCoverHash(String coverHash) {
        CoverHash = coverHash;
    }

    public String getBookState() {
        return BookState;
    }

    public void setBookState(String bookState) {
        BookState = bookState;
    }

    public String getBookExpired() {
        return BookExpired;
    }

    public void setBookExpired(String bookExpired) {
        BookExpired = bookExpired;
    }

    public String getBookIndex() {
        return BookIndex;
    }

    public void setBookIndex(String bookIndex) {
        BookIndex = bookIndex;
    }

    public String getShareCount() {
        return ShareCount;
    }

    public void setShareCount(String shareCount) {
        ShareCount = shareCount;
    }

    public String getBookAdd() {
        return BookAdd;
    }

    public void setBookAdd(String bookAdd) {
        BookAdd = bookAdd;
    }
}
