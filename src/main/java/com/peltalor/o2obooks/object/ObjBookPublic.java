/*
 * Loads one public-library book record from the local database into fifteen string fields when
 * constructed. The constructor asks the handler for rows matching the book ID and copies each
 * column of the match into the field of the same name. Getters and setters then act only on this
 * in-memory copy. An ID with no rows gives empty strings everywhere except the last page, which
 * starts at "0".
 */
package com.peltalor.o2obooks.object;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstBookPublic;

import java.util.List;

public class ObjBookPublic {
    /**
     * The handler is created per instance by this field initializer, so it is ready before the
     * constructor body calls it.
     */
    private DatabaseHandler mDataBase = new DatabaseHandler();
    /**
     * Every value, including the last-page number and the year, is held as a string just as the
     * row's getter returns it, and each field corresponds one to one with a getter on that row.
     */
    private String mBookcode,
            mBookname,
            mBookcoverHash,
            mExpirystate,
            mBooklastpage,
            mBookpublishYear,
            mBookauthor,
            mBookkeyword,
            mBookcategory1,
            mBookcategory2,
            mBookAdd,
            mDescription,
            mPage,
            mDownloadState,
            mArchiveState;

    public ObjBookPublic(String BookID) {
        // The lookup runs inside the constructor, so every new instance calls the handler again;
        // reuse an instance where the same book is read repeatedly.
        List<MstBookPublic> dataBook = mDataBase.getLibraryByID(BookID);
        // Several rows for one ID are not merged: the loop overwrites all fields on each pass and
        // leaves the last row's values.
        if (dataBook.size() > 0) {
            for (MstBookPublic mBook : dataBook) {
                this.mBookcode          = mBook.getBookcode();
                this.mBookname          = mBook.getBookname();
                this.mBookcoverHash     = mBook.getBookcoverHash();
                this.mExpirystate       = mBook.getExpirystate();
                this.mBooklastpage      = mBook.getBooklastpage();
                this.mBookpublishYear   = mBook.getBookpublishYear();
                this.mBookauthor        = mBook.getBookauthor();
                this.mBookkeyword       = mBook.getBookkeyword();
                this.mBookcategory1     = mBook.getBookcategory1();
                this.mBookcategory2     = mBook.getBookcategory2();
                this.mBookAdd           = mBook.getBookAdd();
                this.mDescription       = mBook.getDescription();
                this.mPage              = mBook.getPage();
                this.mDownloadState     = mBook.getDownloadState();
                this.mArchiveState      = mBook.getArchiveState();
            } } else {
        this.mBookcode          = "";
        this.mBookname          = "";
        this.mBookcoverHash     = "";
        this.mExpirystate       = "";
        // Last page defaults to "0" rather than empty, so Integer.parseInt on it succeeds for an
        // unknown book where "" would throw; the other fields stay empty strings, not null.
        this.mBooklastpage      = "0";
        this.mBookpublishYear   = "";
        this.mBookauthor        = "";
        this.mBookkeyword       = "";
        this.mBookcategory1     = "";
        this.mBookcategory2     = "";
        this.mBookAdd           = "";
        this.mDescription       = "";
        this.mPage              = "";
        this.mDownloadState     = "";
        this.mArchiveState      = "";
        }
    }

    /**
     * The accessors below read and replace the in-memory values only; a setter does not update the
     * database row the value came from.
     */
    public String getBookcode() {
        return mBookcode;
    }
    public void setBookcode(String mBookcode) {
        this.mBookcode = mBookcode;
    }
    public String getBookname() {
        return mBookname;
    }
    public void setBookname(String mBookname) {
        this.mBookname = mBookname;
    }
    public String getBookcoverHash() {
        return mBookcoverHash;
    }
    public void setBookcoverHash(String mBookcoverHash) {
        this.mBookcoverHash = mBookcoverHash;
    }
    public String getExpirystate() {
        return mExpirystate;
    }
    public void setExpirystate(String mExpirystate) {
        this.mExpirystate = mExpirystate;
    }
    public String getBooklastpage() {
        return mBooklastpage;
    }
    public void setBooklastpage(String mBooklastpage) {
        this.mBooklastpage = mBooklastpage;
    }
    public String getBookpublishYear() {
        return mBookpublishYear;
    }
    public void setBookpublishYear(String mBookpublishYear) {
        this.mBookpublishYear = mBookpublishYear;
    }
    public String getBookauthor() {
        return mBookauthor;
    }
    public void setBookauthor(String mBookauthor) {
        this.mBookauthor = mBookauthor;
    }
    public String getBookkeyword() {
        return mBookkeyword;
    }
    public void setBookkeyword(String mBookkeyword) {
        this.mBookkeyword = mBookkeyword;
    }
    public String getBookcategory1() {
        return mBookcategory1;
    }
    public void setBookcategory1(String mBookcategory1) {
        this.mBookcategory1 = mBookcategory1;
    }
    public String getBookcategory2() {
        return mBookcategory2;
    }
    public void setBookcategory2(String mBookcategory2) {
        this.mBookcategory2 = mBookcategory2;
    }
    public String getBookAdd() {
        return mBookAdd;
    }
    public void setBookAdd(String mBookAdd) {
        this.mBookAdd = mBookAdd;
    }
    public String getDescription() {
        return mDescription;
    }
    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }
    public String getPage() {
        return mPage;
    }
    public void setPage(String mPage) {
        this.mPage = mPage;
    }
    public String getDownloadState() {
        return mDownloadState;
    }
    public void setDownloadState(String mDownloadState) {
        this.mDownloadState = mDownloadState;
    }
    public String getArchiveState() {
        return mArchiveState;
    }
    public void setArchiveState(String mArchiveState) {
        this.mArchiveState = mArchiveState;
    }
}
