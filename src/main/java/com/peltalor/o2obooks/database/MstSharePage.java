/*
 * Holds one page-level share record: the same ID, book ID, destination, date and type as the
 * book-level share class, plus a page number and a selection flag. It implements Serializable, so
 * instances can go through Java object serialization.
 */
package com.peltalor.o2obooks.database;

import java.io.Serializable;

public class MstSharePage  implements Serializable {

    //private variables

    private String ShareId;
    private String ShareBookId;
    private String SharePageNumber;
    private String ShareDest;
    private String ShareDate;
    private String ShareType;

    public MstSharePage(){}

    /**
     * Here the parameters carry the m prefix and the fields do not, the reverse of the book-level
     * share class. The order is ID, book ID, page number, destination, date, type, all Strings, so
     * a swap still compiles.
     */
    public MstSharePage(String mShareId, String mShareBookId, String mSharePageNumber, String mShareDest, String mShareDate, String mShareType) {
        ShareId = mShareId;
        ShareBookId = mShareBookId;
        SharePageNumber = mSharePageNumber;
        ShareDest = mShareDest;
        ShareDate = mShareDate;
        ShareType = mShareType;
    }

    public String getShareId() {
        return ShareId;
    }

    public void setShareId(String shareId) {
        ShareId = shareId;
    }

    public String getShareBookId() {
        return ShareBookId;
    }

    public void setShareBookId(String shareBookId) {
        ShareBookId = shareBookId;
    }

    public String getSharePageNumber() {
        return SharePageNumber;
    }

    public void setSharePageNumber(String sharePageNumber) {
        SharePageNumber = sharePageNumber;
    }

    public String getShareDest() {
        return ShareDest;
    }

    public void setShareDest(String shareDest) {
        ShareDest = shareDest;
    }

    public String getShareDate() {
        return ShareDate;
    }

    public void setShareDate(String shareDate) {
        ShareDate = shareDate;
    }

    public String getShareType() {
        return ShareType;
    }

    public void setShareType(String shareType) {
        ShareType = shareType;
    }

    /**
     * This flag defaults to false because neither constructor sets it. It is not transient, so its
     * value is written with the share fields on serialization.
     */
    private boolean isSelected;

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
    public boolean isSelected() {
        return isSelected;
    }
}
