/*
 * Pairs a user ID with a receipt as two strings. Both are set through the two-argument constructor
 * or the setters, and are null until then.
 */
package com.peltalor.o2obooks.database;

public class MstPayment {

    String _userid;
    String _receipt;

    // Empty constructor
    public MstPayment(){
    }
    // constructor
    public MstPayment(String userid, String receipt){
        // The user ID comes first and the receipt second. Both are Strings, so reversing them
        // still compiles.
        this._userid = userid;
        this._receipt = receipt;
    }

    //getting userid
    public String getuserid(){
        return this._userid;
    }



    //setting userid
    public void setuserid(String userid){
        this._userid = userid;
    }



    //getting receipt
    public String getreceipt(){
        return this._receipt;
    }

    //setting receipt
    public void setreceipt(String receipt){
        this._receipt = receipt;
    }
}
