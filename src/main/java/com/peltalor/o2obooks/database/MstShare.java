/*
 * Holds one book share record as five strings plus a selection flag. It implements Serializable,
 * so instances can go through Java object serialization.
 */
package com.peltalor.o2obooks.database;

import java.io.Serializable;

public class MstShare  implements Serializable {

    //private variables

    private String mShareId;
    private String mShareBookId;
    private String mShareDest;
    private String mShareDate;
    private String mShareType;

    public MstShare(){}

    /**
     * Sets the five stored strings in the order ID, book ID, destination, date, type. The
     * selection flag is not a parameter and starts false.
     */
    public MstShare(String ShareId, String ShareBookId, String ShareDest, String ShareDate, String ShareType){
        this.mShareId = ShareId;
        this.mShareBookId = ShareBookId;
        this.mShareDest = ShareDest;
        this.mShareDate = ShareDate;
        this.mShareType = ShareType;
    }

    public String getShareId(){
        return this.mShareId;
    }
    public void setShareId(String ShareId){
        this.mShareId = ShareId;
    }

    public String getShareBookId(){
        return this.mShareBookId;
    }
    public void setShareBookId(String ShareBookId){
        this.mShareBookId = ShareBookId;
    }

    public String getShareDest(){
        return this.mShareDest;
    }
    public void setShareDest(String ShareDest){
        this.mShareDest = ShareDest;
    }

    public String getShareDate(){
        return this.mShareDate;
    }
    public void setShareDate(String ShareDate){
        this.mShareDate = ShareDate;
    }

    public String getShareType(){
        return this.mShareType;
    }
    public void setShareType(String ShareType){this.mShareType = ShareType;}

    /**
     * This flag is separate from the five values the constructor sets and defaults to false. It is
     * not transient, so it is written along with the share fields when the object is serialized.
     */
    private boolean isSelected;

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
    public boolean isSelected() {
        return isSelected;
    }
}
