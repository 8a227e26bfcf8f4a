/*
 * Models one public book as fifteen string fields: identity, cover hash, expiry, last page,
 * publication details, two categories, description, page, and download and archive states. It can
 * be built empty, with every field null, and filled through setters, or built in one call from
 * fifteen positional strings. No field is parsed or validated, so the states and the year stay as
 * whatever text the caller supplies.
 */
package com.peltalor.o2obooks.database;

public class MstBookPublic {

    /**
     * These fields are package-private, so classes in this package can bypass the setters and
     * change the values directly.
     */
    String mBookcode;
    String mBookname;
    String mBookcoverHash;
    String mExpirystate;
    String mBooklastpage;
    String mBookpublishYear;
    String mBookauthor;
    String mBookkeyword;
    String mBookcategory1;
    String mBookcategory2;
    String mBookAdd;
    String mDescription;
    String mPage;
    String mDownloadState;
    String mArchiveState;

    // Empty constructor
    public MstBookPublic(){

    }

    // constructor
    public MstBookPublic(String Bookcode, String Bookname, String BookcoverHash, String Expirystate, String Booklastpage, String BookpublishYear, String Bookauthor, String Bookkeyword, String Bookcategory1, String Bookcategory2, String BookAdd, String Description, String Page, String DownloadState, String ArchiveState){
        // All fifteen parameters are Strings, so the compiler cannot catch two swapped arguments.
        // Callers must keep the exact order Bookcode, Bookname, BookcoverHash, Expirystate,
        // Booklastpage, BookpublishYear, Bookauthor, Bookkeyword, Bookcategory1, Bookcategory2,
        // BookAdd, Description, Page, DownloadState, ArchiveState.
        this.mBookcode = Bookcode;
        this.mBookname = Bookname;
        this.mBookcoverHash = BookcoverHash;
        this.mExpirystate = Expirystate;
        this.mBooklastpage = Booklastpage;
        this.mBookpublishYear = BookpublishYear;
        this.mBookauthor = Bookauthor;
        this.mBookkeyword = Bookkeyword;
        this.mBookcategory1 = Bookcategory1;
        this.mBookcategory2 = Bookcategory2;
        this.mBookAdd = BookAdd;
        this.mDescription = Description;
        this.mPage = Page;
        this.mDownloadState = DownloadState;
        this.mArchiveState = ArchiveState;
    }

    public String getBookcode() {
        return mBookcode;
    }

    public void setBookcode(String mBookcode) {
        // Each setter names its parameter exactly like the field, so the parameter shadows the
        // field and the this. qualifier is what makes the assignment reach it. Without this. the
        // line would assign the parameter to itself and leave the field unchanged.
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
        // The download and archive states are free-form strings; this setter accepts any value,
        // including null, and checks it against no list of allowed states.
        this.mDownloadState = mDownloadState;
    }

    public String getArchiveState() {
        return mArchiveState;
    }

    public void setArchiveState(String mArchiveState) {
        this.mArchiveState = mArchiveState;
    }
}
