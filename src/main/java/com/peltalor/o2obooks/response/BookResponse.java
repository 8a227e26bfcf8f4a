/*
 * Gson maps the book-list reply onto this class: STATUS comes from BasicResponse, and DATA fills
 * mObjBook, whose PRIVATE, SHARE and PUBLIC arrays become lists of Book subclasses. Gson writes
 * the fields directly, so there are no setters, and every value stays a string as sent. Each list
 * getter passes through orEmpty, so callers can loop over the result without a null check even
 * when a key is missing from the reply.
 */
package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's book lists: PRIVATE (own books with their share history), SHARE (books shared with
 * the user) and PUBLIC (library books).
 */
public class BookResponse extends BasicResponse {

    /**
     * Null when the reply has no DATA key, and getResultData passes that null on, so check it
     * before reading the lists.
     */
    @SerializedName("DATA")
    private mObjBook mData;

    public mObjBook getResultData(){
        return mData;
    }

    /**
     * Returns the given list itself when there is one, so edits to the result change the response.
     * For null it returns a fresh empty ArrayList on each call, so edits to that list are lost.
     * Example: a reply without SHARE makes every getShare() call return a new, separate empty
     * list.
     */
    static <T> List<T> orEmpty(List<T> mList){
        if (mList == null) {
            return new ArrayList<>();
        }
        return mList;
    }

    public static class mObjBook{

        @SerializedName("PRIVATE")
        List<PrivateBook> Private;

        @SerializedName("SHARE")
        List<ShareBook> Share;

        @SerializedName("PUBLIC")
        List<PublicBook> Public;

        /**
         * Read through getmCode; Gson leaves it null when the reply carries no ERROR_CODE.
         */
        @SerializedName("ERROR_CODE")
        String ErrorCode;

        public List<PrivateBook> getPrivate(){
            return orEmpty(Private);
        }

        public List<ShareBook> getShare(){
            return orEmpty(Share);
        }

        public List<PublicBook> getPublic(){
            return orEmpty(Public);
        }

        public String getmCode(){
            return ErrorCode;
        }

        /**
         * What the three kinds of book have in common.
         */
        public static class Book{

            /**
             * These fields are shared by PrivateBook, ShareBook and PublicBook. Gson fills
             * inherited fields from the same JSON object, so every entry in each of the three
             * lists reads these keys too.
             */
            @SerializedName("BOOK_ID")
            String BookId;

            @SerializedName("BOOK_NAME")
            String BookName;

            @SerializedName("BOOK_HASH")
            String BookHash;

            @SerializedName("DATE_ADD")
            String DateAdd;

            @SerializedName("EXPIRY_STATE")
            String ExpiryState;

            public String getBookId(){
                return BookId;
            }

            public String getBookName(){
                return BookName;
            }

            public String getBookHash(){
                return BookHash;
            }

            public String getDateAdd(){
                return DateAdd;
            }

            public String getExpiryState(){
                return ExpiryState;
            }
        }

        public static class PrivateBook extends Book{

            @SerializedName("BOOK_EXPIRY")
            String BookExpiry;

            /**
             * SHARE_HISTORY and SHARE_HISTORY_TEMP are two separate lists of the same ShareHistory
             * rows, returned through orEmpty by getShareHistory and getShareHistoryTemp.
             */
            @SerializedName("SHARE_HISTORY")
            List<ShareHistory> ShareHistory;

            @SerializedName("SHARE_HISTORY_TEMP")
            List<ShareHistory> ShareHistoryTemp;

            public String getBookExpiry(){
                return BookExpiry;
            }

            public List<ShareHistory> getShareHistory(){
                return orEmpty(ShareHistory);
            }

            public List<ShareHistory> getShareHistoryTemp(){
                return orEmpty(ShareHistoryTemp);
            }

            /**
             * One row of a share list: the share id, destination e-mail and share date, each a
             * string or null when its key is absent.
             */
            public static class ShareHistory{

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

        public static class ShareBook extends Book{

            /**
             * Present only on SHARE entries, for the owner of a book that was shared with the
             * user.
             */
            @SerializedName("BOOK_OWNER")
            String BookOwner;

            public String getBookOwner(){
                return BookOwner;
            }
        }

        public static class PublicBook extends Book{

            @SerializedName("BOOK_AUTHOR")
            String BookAuthor;

            @SerializedName("PUBLISH_YEAR")
            String PublishYear;

            @SerializedName("DESCRIPTION")
            String Description;

            @SerializedName("BOOK_PAGES")
            String BookPages;

            @SerializedName("DOWNLOAD_STATE")
            String DownloadState;

            @SerializedName("ARCHIVE_STATE")
            String ArchiveState;

            public String getBookAuthor(){
                return BookAuthor;
            }

            public String getPublishYear(){
                return PublishYear;
            }

            public String getDescription(){
                return Description;
            }

            public String getBookPages(){
                return BookPages;
            }

            public String getDownloadState(){
                return DownloadState;
            }

            public String getArchiveState(){
                return ArchiveState;
            }
        }
    }
}
