/*
 * Pairs a hash ID with its content as two strings. Both stay null until set by the two-argument
 * constructor or the setters, and nothing is computed or checked here.
 */
package com.peltalor.o2obooks.database;

public class MstHash {

    String _mHashid;
    String _mHashcontent;

    // Empty constructor
    public MstHash(){

    }
    // constructor
    public MstHash(String Hashid, String Hashcontent){
        // The ID comes first and the content second. Both are Strings, so reversing them still
        // compiles.
        this._mHashid = Hashid;
        this._mHashcontent = Hashcontent;
    }


    //getting Hashid
    public String gethashid(){
        return this._mHashid;
    }



    //setting Hashid
    public void sethashid(String Hashid){
        this._mHashid = Hashid;
    }



    //getting Hashcontent
    public String gethashcontent(){
        return this._mHashcontent;
    }

    //setting Hashcontent
    public void sethashcontent(String Hashcontent){
        this._mHashcontent = Hashcontent;
    }

}
