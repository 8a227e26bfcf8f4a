/*
 * Pairs an item ID with a display name as two strings, both set and read through plain accessors.
 */
package com.peltalor.o2obooks.object;

public class ObjSpinnerItem {
    private String mItemid;
    private String mItemName;

    public String getItemid() {
        return mItemid;
    }

    public void setItemid(String itemid) {
        this.mItemid = itemid;
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String name) {
        this.mItemName = name;
    }
}
