/*
 * Holds one shared book as seven strings: code, name, cover, state, owner, index and an extra
 * value. The empty constructor leaves all of them null and the full constructor sets them all.
 * Compared with the private book class, it carries an owner in place of expiry and share count.
 */
package com.peltalor.o2obooks.database;

public class MstBookShare {

    String mBookcode;
    String mBookname;
    String mBookcover;
    String mBookstate;
    String mBookowner;
    String mBookindex;
    String mBookAdd;

    // Empty constructor
    public MstBookShare(){

    }
    // constructor
    public MstBookShare(String Bookcode, String Bookname, String Bookcover, String Bookstate, String Bookowner, String Bookindex, String BookAdd){
        // Parameters arrive in declaration order and are all Strings. A misordered call, such as
        // passing the owner where the state belongs, still compiles.
        this.mBookcode = Bookcode;
        this.mBookname = Bookname;
        this.mBookcover = Bookcover;
        this.mBookstate = Bookstate;
        this.mBookowner = Bookowner;
        this.mBookindex = Bookindex;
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

    /**
     * Returns the owner as stored; no lookup or formatting happens here.
     */
    public String getBookowner(){
        return this.mBookowner;
    }

    public void setBookowner(String Bookowner){
        this.mBookowner = Bookowner;
    }

    public String getBookindex(){
        return this.mBookindex;
    }

    public void setBookindex(String Bookindex){
        this.mBookindex = Bookindex;
    }

    public String getBookAdd(){
        return this.mBookAdd;
    }

    public void setBookAdd(String BookAdd){
        this.mBookAdd = BookAdd;
    }
}
