/*
 * Holds one attachment row as five plain strings with no checks or conversions. The page number
 * and order are kept as text, so any numeric sorting or comparison must parse them where they are
 * used.
 */
package com.peltalor.o2obooks.database;

public class MstAttach {

    String mAttachID;
    String mBookID;
    String mPageNo;
    String mOrder;
    String mAttachImage;

    // Empty constructor
    public MstAttach(){

    }
    // constructor
    public MstAttach(String AttachID, String BookID, String PageNo, String Order, String AttachImage){
        // Arguments are stored in the order ID, book, page, order, image. Every parameter is a
        // String, so swapping two still compiles, and callers must match this order.
        this.mAttachID = AttachID;
        this.mBookID = BookID;
        this.mPageNo = PageNo;
        this.mOrder = Order;
        this.mAttachImage = AttachImage;
    }

    public String getAttachID(){
        return this.mAttachID;
    }

    public void setAttachID(String AttachID){
        this.mAttachID = AttachID;
    }

    public String getBookID(){
        return this.mBookID;
    }

    public void setBookID(String BookID){
        this.mBookID = BookID;
    }

    public String getPageNo(){
        return this.mPageNo;
    }

    public void setPageNo(String PageNo){
        this.mPageNo = PageNo;
    }

    public String getOrder(){
        return this.mOrder;
    }

    public void setOrder(String Order){
        this.mOrder = Order;
    }

    public String getAttachImage(){
        return this.mAttachImage;
    }

    public void setAttachImage(String AttachImage){
        this.mAttachImage = AttachImage;
    }
}
