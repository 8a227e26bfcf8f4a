/*
 * Holder for one child header of a market entry, holding an ID, a title and a link that are set
 * through the three-argument constructor or the setters; the no-argument constructor leaves all
 * three null.
 */
package com.peltalor.o2obooks.object;

public class ObjMarketChildHeader {
    String ChildID,
            ChildTitle,
            ChildLink;

public ObjMarketChildHeader() {
}

    public ObjMarketChildHeader(String ChildID, String ChildTitle, String ChildLink) {
        this.ChildID = ChildID;
        this.ChildTitle = ChildTitle;
        this.ChildLink = ChildLink;
    }

    public String getChildID() {
        return ChildID;
    }

    public void setChildID(String childID) {
        ChildID = childID;
    }

    public String getChildTitle() {
        return ChildTitle;
    }

    public void setChildTitle(String childTitle) {
        ChildTitle = childTitle;
    }

    public String getChildLink() {
        return ChildLink;
    }

    public void setChildLink(String childLink) {
        ChildLink = childLink;
    }

}
