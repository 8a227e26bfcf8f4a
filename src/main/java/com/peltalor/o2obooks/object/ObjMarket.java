/*
 * Plain holder for one parent market entry: an ID, a title, a cover name, link and modification
 * value, a book link, and a list of child strings. It does no loading itself; values arrive
 * through the full constructor or the setters. The fields are package-private, so classes in this
 * package can also read or write them directly.
 */
package com.peltalor.o2obooks.object;

import java.util.List;

public class ObjMarket {
    String ParentID,
            ParentTitle,
            CoverName,
            CoverLink,
            CoverModified,
            BookLink;

    List<String> ChildContent;

    /**
     * The no-argument constructor leaves every field null, so fill it through the setters before
     * reading.
     */
    public ObjMarket() {
    }

    public ObjMarket(String ParentID, String ParentTitle, String CoverName, String CoverLink, String CoverModified, String BookLink, List<String> ChildContent) {
        this.ParentID = ParentID;
        this.ParentTitle = ParentTitle;
        this.CoverName = CoverName;
        this.CoverLink = CoverLink;
        this.CoverModified = CoverModified;
        this.BookLink = BookLink;
        // The list is stored by reference, not copied, so later changes to the caller's list show
        // up here.
        this.ChildContent = ChildContent;
    }

    public String getParentID() {
        return ParentID;
    }

    public void setParentID(String parentID) {
        ParentID = parentID;
    }

    public String getParentTitle() {
        return ParentTitle;
    }

    public void setParentTitle(String parentTitle) {
        ParentTitle = parentTitle;
    }

    public String getCoverName() {
        return CoverName;
    }

    public void setCoverName(String coverName) {
        CoverName = coverName;
    }

    public String getCoverLink() {
        return CoverLink;
    }

    public void setCoverLink(String coverLink) {
        CoverLink = coverLink;
    }

    public String getCoverModified() {
        return CoverModified;
    }

    public void setCoverModified(String coverModified) {
        CoverModified = coverModified;
    }

    public String getBookLink() {
        return BookLink;
    }

    public void setBookLink(String bookLink) {
        BookLink = bookLink;
    }

    public List<String> getChildContent() {
        return ChildContent;
    }

    public void setChildContent(List<String> childContent) {
        ChildContent = childContent;
    }

}
