/*
 * Groups search hits under one book, holding its ID and title plus a list of ObjSearch entries.
 */
package com.peltalor.o2obooks.object;

import java.util.List;

public class ObjSearchMain {
    String BookID;
    String BookTitle;
    List<ObjSearch> SearchBook;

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

    /**
     * Returns the same list reference passed to setSearchBook, or null if it was never set.
     */
    public List<ObjSearch> getSerachBook() {
        return SearchBook;
    }

    public void setSearchBook(List<ObjSearch> serachBook) {
        SearchBook = serachBook;
    }
}
