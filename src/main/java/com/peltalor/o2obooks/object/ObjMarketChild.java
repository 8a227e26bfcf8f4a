/*
 * Holder for one market book entry with fourteen string fields that can be passed between Android
 * components as a Parcelable. Values come in through the full constructor or the setters.
 * writeToParcel flattens them in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back through readFromParcel in that same order. The write and read sequences
 * must stay in step: adding, removing or reordering a field in one without the other shifts every
 * later value into the wrong field.
 */
package com.peltalor.o2obooks.object;

import android.os.Parcel;
import android.os.Parcelable;

public class ObjMarketChild implements Parcelable {
    /**
     * The fields are package-private, so same-package code can change them directly without going
     * through the setters.
     */
    String BookID,
            BookTitle,
            Author,
            Language,
            CatParentID,
            CatChildID,
            PublicYear,
            Description,
            Pages,
            CoverName,
            CoverLink,
            BookState,
            ArchiveState,
            AndroidProdID;

    /**
     * Leaves all fields null; writeString accepts null, so an unfilled instance still parcels and
     * unparcels, giving back nulls.
     */
    public ObjMarketChild() {
    }

    public ObjMarketChild(String BookID, String BookTitle, String Author, String Language, String CatParentID, String CatChildID, String PublicYear, String Description, String Pages, String CoverName, String CoverLink, String BookState, String ArchiveState, String AndroidProdID) {
        this.BookID = BookID;
        this.BookTitle = BookTitle;
        this.Author = Author;
        this.Language = Language;
        this.CatParentID = CatParentID;
        this.CatChildID = CatChildID;
        this.PublicYear = PublicYear;
        this.Description = Description;
        this.Pages = Pages;
        this.CoverName = CoverName;
        this.CoverLink = CoverLink;
        this.BookState = BookState;
        this.ArchiveState = ArchiveState;
        this.AndroidProdID = AndroidProdID;
    }

    public String getBookID() {
        return BookID;
    }

    public void setBookID(String bookID) {
        BookID = bookID;
    }

    public String getBookTitle() {
        return BookTitle;
    }

    public void setBookTitle(String bookTitle) {
        BookTitle = bookTitle;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String author) {
        Author = author;
    }

    public String getLanguage() {
        return Language;
    }

    public void setLanguage(String language) {
        Language = language;
    }

    public String getCatParentID() {
        return CatParentID;
    }

    public void setCatParentID(String catParentID) {
        CatParentID = catParentID;
    }

    public String getCatChildID() {
        return CatChildID;
    }

    public void setCatChildID(String catChildID) {
        CatChildID = catChildID;
    }

    public String getPublicYear() {
        return PublicYear;
    }

    public void setPublicYear(String publicYear) {
        PublicYear = publicYear;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getPages() {
        return Pages;
    }

    public void setPages(String pages) {
        Pages = pages;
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

    public String getBookState() {
        return BookState;
    }

    public void setBookState(String bookState) {
        BookState = bookState;
    }

    public String getArchiveState() {
        return ArchiveState;
    }

    public void setArchiveState(String archiveState) {
        ArchiveState = archiveState;
    }

    public String getAndroidProdID() {
        return AndroidProdID;
    }

    public void setAndroidProdID(String androidProdID) {
        AndroidProdID = androidProdID;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no special objects such as file descriptors,
        // which fits because only strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order defines the parcel layout, from BookID first to AndroidProdID last, and
        // it must match readFromParcel exactly; flags are not consulted.
        dest.writeString(BookID);
        dest.writeString(BookTitle);
        dest.writeString(Author);
        dest.writeString(Language);
        dest.writeString(CatParentID);
        dest.writeString(CatChildID);
        dest.writeString(PublicYear);
        dest.writeString(Description);
        dest.writeString(Pages);
        dest.writeString(CoverName);
        dest.writeString(CoverLink);
        dest.writeString(BookState);
        dest.writeString(ArchiveState);
        dest.writeString(AndroidProdID);
    }


    /**
     * CREATOR calls this to rebuild an instance; delegating to readFromParcel keeps the read order
     * in one place.
     */
    public ObjMarketChild(Parcel in){
        readFromParcel(in);
    }

    /**
     * Android finds this field by the name CREATOR when unparceling, so it must stay public,
     * static and named this way; because the Creator is raw, code using it through the interface
     * gets Object and must cast.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ObjMarketChild createFromParcel(Parcel in) {
            return new ObjMarketChild(in);
        }

        // Supplies typed arrays for reading lists of these objects from a parcel; the slots start
        // as null.
        public ObjMarketChild[] newArray(int size) {
            return new ObjMarketChild[size];
        }
    };

    /**
     * Each readString consumes the next string in sequence, so this order must mirror
     * writeToParcel line for line; for example, swapping Author and Language here would give each
     * field the other's text.
     */
    private void readFromParcel(Parcel in) {
        BookID = in.readString();
        BookTitle = in.readString();
        Author = in.readString();
        Language = in.readString();
        CatParentID = in.readString();
        CatChildID = in.readString();
        PublicYear = in.readString();
        Description = in.readString();
        Pages = in.readString();
        CoverName = in.readString();
        CoverLink = in.readString();
        BookState = in.readString();
        ArchiveState = in.readString();
        AndroidProdID = in.readString();
    }
}
