/*
 * Loads one attachment row into plain string fields when constructed: the constructor asks the
 * database handler for rows with the given attachment ID and copies book ID, page number, order
 * and image from the match. Getters and setters then work only on these in-memory copies, and
 * nothing here writes changes back.
 */
package com.peltalor.o2obooks.object;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstAttach;

import java.util.List;

public class ObjAttachPage {
    /**
     * Each instance creates its own handler as a field initializer, so it exists before the
     * constructor body runs the lookup.
     */
    private DatabaseHandler mDataBase = new DatabaseHandler();
    private String BookId, PageNo, Order, AttachImage;

    public ObjAttachPage(String AttachID) {
        List<MstAttach> dataAttach = mDataBase.GetAttachByID(AttachID);
        // With several matching rows the loop overwrites every field on each pass, so the last row
        // wins; with no rows every field becomes an empty string rather than null.
        if (dataAttach.size() > 0) {
            for (MstAttach mAttach : dataAttach) {
                this.BookId     = mAttach.getBookID();
                this.PageNo     = mAttach.getPageNo();
                this.Order      = mAttach.getOrder();
                this.AttachImage= mAttach.getAttachImage();
            } } else {
                this.BookId     = "";
                this.PageNo     = "";
                this.Order      = "";
                this.AttachImage= "";
        }
    }

    public String getBookId() {
        return BookId;
    }

    public void setBookId(String bookId) {
        BookId = bookId;
    }

    public String getPageNo() {
        return PageNo;
    }

    public void setPageNo(String pageNo) {
        PageNo = pageNo;
    }

    public String getOrder() {
        return Order;
    }

    public void setOrder(String order) {
        Order = order;
    }

    public String getAttachImage() {
        return AttachImage;
    }

    public void setAttachImage(String attachImage) {
        AttachImage = attachImage;
    }
}
