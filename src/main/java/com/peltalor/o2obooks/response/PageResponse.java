/*
 * Gson maps the page-list reply: DATA is an array of mObjPage. Each page has its scalar fields as
 * strings plus three nested lists: ATTACHMENT, SHARE_PERMANENT and SHARE_TEMPORARY. getResultData
 * and the three list getters all go through orEmpty, so none of them returns null. The nested
 * ObjShare is this class's own type, separate from com.peltalor.o2obooks.object.ObjShare.
 */
package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's page list. Each page carries its hash, bookmark, tag, attachments and page shares; for
 * a shared book also its owner, share date and share id.
 */
public class PageResponse extends BasicResponse {

    @SerializedName("DATA")
    private List<mObjPage> mData;

    public List<mObjPage> getResultData(){
        return orEmpty(mData);
    }

    /**
     * The given list itself when present, otherwise a new empty ArrayList. Additions to an empty
     * result are therefore not kept in the response.
     */
    static <T> List<T> orEmpty(List<T> mList){
        if (mList == null) {
            return new ArrayList<>();
        }
        return mList;
    }

    public static class mObjPage{

        @SerializedName("PAGE_NO")
        String Page;

        @SerializedName("PAGE_HASH")
        String HashPage;

        @SerializedName("BOOKMARK")
        String Bookmark;

        @SerializedName("PAGE_TAG")
        String Tag;

        /**
         * Gson leaves SHARED, OWNER, SHARE_DATE and SHARE_ID null whenever the reply omits them.
         */
        @SerializedName("SHARED")
        String Shared;

        @SerializedName("OWNER")
        String Owner;

        @SerializedName("SHARE_DATE")
        String ShareDate;

        @SerializedName("SHARE_ID")
        String ShareID;

        /**
         * Read through getAttachment. An ArrayList's toString joins each ObjAttach.toString
         * result, so two attachments read as "[a.pdf, b.txt]".
         */
        @SerializedName("ATTACHMENT")
        List<ObjAttach> Attachment;

        @SerializedName("SHARE_PERMANENT")
        List<ObjShare> SharePermanent;

        @SerializedName("SHARE_TEMPORARY")
        List<ObjShare> ShareTemporary;

        public String getPage(){
            return Page;
        }

        public String getHashPage(){
            return HashPage;
        }

        public String getBookmark(){
            return Bookmark;
        }

        public String getTag(){
            return Tag;
        }

        public String getShared(){
            return Shared;
        }

        public String getOwner(){
            return Owner;
        }

        public String getShareDate(){
            return ShareDate;
        }

        public String getShareID(){
            return ShareID;
        }

        public List<ObjAttach> getAttachment(){
            return orEmpty(Attachment);
        }

        public List<ObjShare> getSharePermanent(){
            return orEmpty(SharePermanent);
        }

        public List<ObjShare> getShareTemporary(){
            return orEmpty(ShareTemporary);
        }

        public static class ObjAttach{

            @SerializedName("ATTACH_ID")
            String AttachID;

            @SerializedName("ATTACH_NAME")
            String AttachName;

            public String getAttachID(){
                return AttachID;
            }

            public String getAttachName(){
                return AttachName;
            }

            /**
             * The name, so a list's toString() can be searched for an attachment file.
             */
            @Override
            public String toString(){
                // Null when ATTACH_NAME is absent; inside a list's toString that entry shows as
                // the text null.
                return AttachName;
            }
        }

        /**
         * One recipient of a page share, with the same three keys as BookResponse's ShareHistory.
         */
        public static class ObjShare{

            @SerializedName("SHARE_ID")
            String ShareID;

            @SerializedName("DEST_EMAIL")
            String ShareDest;

            @SerializedName("SHARE_DATE")
            String ShareDate;

            public String getShareID(){
                return ShareID;
            }

            public String getShareDest(){
                return ShareDest;
            }

            public String getShareDate(){
                return ShareDate;
            }
        }
    }
}
