/*
 * Carries the eight text fields of one private book record. The no-argument form leaves every
 * field null, and the eight-argument form fills them all. Nothing is validated or converted here;
 * the share count and the index stay as strings.
 */
package com.peltalor.o2obooks.database;

public class MstBookPrivate {

    /**
     * These fields have no access modifier, so other classes in this package can read or overwrite
     * them directly without going through the setters.
     */
    String mBookcode;
    String mBookname;
    String mBookcover;
    String mBookstate;
    String mBookexpired;
    String mBookindex;
    String mSharecount;
    String mBookAdd;

    // Empty constructor
    public MstBookPrivate(){

    }
    // constructor
    public MstBookPrivate(String Bookcode, String Bookname, String Bookcover, String Bookstate, String Bookexpired, String Bookindex, String Sharecount, String BookAdd){
        // All eight values are Strings taken in declaration order. A transposed argument compiles
        // without error and only shows up later as wrong data.
        this.mBookcode = Bookcode;
        this.mBookname = Bookname;
        this.mBookcover = Bookcover;
        this.mBookstate = Bookstate;
        this.mBookexpired = Bookexpired;
        this.mBookindex = Bookindex;
        this.mSharecount = Sharecount;
        this.mBookAdd = BookAdd;
    }

    public String getBookcode(){
        return this.mBookcode;
    }

    public void setBookcode(String Bookcode){
        this.mBookcode = Bookcode;
    }

    public String getBookname(){
        return this.mBookname;
    }

    public void setBookname(String Bookname){
        this.mBookname = Bookname;
    }

    public String getBookcover(){
        return this.mBookcover;
    }

    public void setBookcover(String Bookcover){
        this.mBookcover = Bookcover;
    }

    public String getBookstate(){
        return this.mBookstate;
    }

    public void setBookstate(String Bookstate){
        this.mBookstate = Bookstate;
    }

    public String getBookexpired(){
        return this.mBookexpired;
    }

    public void setBookexpired(String Bookexpired){
        this.mBookexpired = Bookexpired;
    }

    public String getBookindex(){
        return this.mBookindex;
    }

    public void setBookindex(String Bookindex){
        this.mBookindex = Bookindex;
    }

    public String getSharecount(){
        return this.mSharecount;
    }

    public void setSharecount(String Sharecount){
        this.mSharecount = Sharecount;
    }

    public String getBookAdd(){
        return this.mBookAdd;
    }

    public void setBookAdd(String BookAdd){
        this.mBookAdd = BookAdd;
    }

}
