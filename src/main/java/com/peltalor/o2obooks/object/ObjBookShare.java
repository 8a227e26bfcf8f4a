/*
 * Reads one shared book from the local database at construction and holds its values as strings.
 * The constructor fetches the rows for the given book ID through the handler and copies code,
 * name, cover hash, state, owner, index and add field. Getters and setters then work on these
 * copies alone. When nothing matches, fields become empty strings, except that state is "S" and
 * index is "0".
 */
package com.peltalor.o2obooks.object;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstBookShare;

import java.util.List;

public class ObjBookShare {
    private DatabaseHandler mDataBase = new DatabaseHandler();
    private String BookId, BookName, CoverHash, BookState, BookOwner, BookIndex, BookAdd;

    public ObjBookShare(String BookID) {
        List<MstBookShare> dataBook = mDataBase.getAllShareBookByID(BookID);
        // Multiple matching rows are not merged: each loop pass overwrites every field, so the
        // last row's values remain.
        if (dataBook.size() > 0) {
            for (MstBookShare mBook : dataBook) {
            this.BookId      = mBook.getBookcode();
            this.BookName    = mBook.getBookname();
            this.CoverHash   = mBook.getBookcover();
            this.BookState   = mBook.getBookstate();
            this.BookOwner   = mBook.getBookowner();
            this.BookIndex   = mBook.getBookindex();
            this.BookAdd     = mBook.getBookAdd();
            } } else {
            this.BookId      = "";
            this.BookName    = "";
            this.CoverHash   = "";
            // The no-match state here is "S", unlike the "A" used by the private-book holder;
            // index again defaults to "0".
            this.BookState   = "S";
            this.BookOwner   = "";
            this.BookIndex   = "0";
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

    public String getBookOwner() {
        return BookOwner;
    }

    /**
     * The parameter has the same name as the field, so the this qualifier is what makes the
     * assignment reach the field instead of the parameter.
     */
    public void setBookOwner(String BookOwner) {
        this.BookOwner = BookOwner;
    }

    public String getBookIndex() {
        return BookIndex;
    }

    public void setBookIndex(String bookIndex) {
        BookIndex = bookIndex;
    }

    public String getBookAdd() {
        return BookAdd;
    }

    public void setBookAdd(String bookAdd) {
        BookAdd = bookAdd;
    }
}
