/*
 * Pairs a book hash ID with its content as two strings, both null until set. Nothing is hashed or
 * verified in this class; the content field simply holds whatever string it is given.
 */
package com.peltalor.o2obooks.database;

public class MstHashBook {
    String mHashBookid;
    String HashBookcontent;

    // Empty constructor
    public MstHashBook(){
    }
    // constructor
    public MstHashBook(String Hashbookid, String Hashbookcontent){
        // The ID comes first and the content second. Both are Strings, so swapped arguments
        // compile without error.
        this.mHashBookid = Hashbookid;
        this.HashBookcontent = Hashbookcontent;
    }
    //getting Hashbookid
    public String gethashbookid(){
        return this.mHashBookid;
    }
    //setting Hashbookid
    public void sethashbookid(String Hashbookid){
        this.mHashBookid = Hashbookid;
    }
    //getting Hashbookcontent
    public String gethashbookcontent(){
        return this.HashBookcontent;
    }
    //setting Hashbookcontent
    public void sethashbookcontent(String Hashbookcontent){
        this.HashBookcontent = Hashbookcontent;
    }

}
