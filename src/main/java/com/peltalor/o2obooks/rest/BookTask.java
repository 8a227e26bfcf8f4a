/*
 * Synchronises the signed-in user's private, shared and public book lists with the server into the
 * local database and cover folders. onGetBookList creates the app, cover and per-user cover
 * folders and sends the stored batch hash (key "1") with the user's auth and id. On a 200 reply it
 * compares that hash with the MD5 of the raw body, and only when they differ does it pass the
 * three lists to onPrivateBookCheck, onShareBookCheck and onPublicBookCheck. Each check keeps its
 * own hash (keys "2", "3", "4") of its re-serialised list and, when that changed, deletes local
 * books missing from it through DeleteBook, inserts or updates rows, and fetches absent or
 * mismatched covers. The methods share static state: onGetBookList sets AppDirectory, the cover
 * folders and the loading dialog, which the checks and DeleteBook read afterwards.
 */
package com.peltalor.o2obooks.rest;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstBookPrivate;
import com.peltalor.o2obooks.database.MstBookPublic;
import com.peltalor.o2obooks.database.MstBookShare;
import com.peltalor.o2obooks.database.MstHash;
import com.peltalor.o2obooks.database.MstShare;
import com.peltalor.o2obooks.object.ObjBookPrivate;
import com.peltalor.o2obooks.object.ObjBookPublic;
import com.peltalor.o2obooks.object.ObjBookShare;
import com.peltalor.o2obooks.object.ObjHash;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.BookResponse;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.MD5;
import com.peltalor.o2obooks.view.CustomDialog;
import com.peltalor.o2obooks.utility.Utility;

import java.io.File;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * All state is static, so every caller shares one database handler, one app directory, one user
 * cover folder and one loading dialog.
 */
public class BookTask {
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
    static ClassFile mFileClass = new ClassFile();
    static DatabaseHandler mDataBase = new DatabaseHandler();
    /**
     * Assigned at the start of each onGetBookList; DeleteBook builds the content path from it, so
     * it is null until the first call.
     */
    static String AppDirectory;
    /**
     * Assigned only when isLoading is true; the callbacks dismiss whichever dialog this field
     * holds when they run.
     */
    static ProgressDialog mLoadingDialog;
    /**
     * mUserCoverFolder is AppDirectory/cover/<userId>; the three checks store each cover there
     * under its hash as file name.
     */
    static File mCoverFolder, mUserCoverFolder;

    /**
     * Starts an asynchronous book-list sync and returns before the reply arrives. isLoading turns
     * on the progress dialog and, on failure, an info dialog. mSuccessAction runs on state 200 or
     * 201, mFinishAction on any other state or on failure, and mAuthExpired is handed to
     * GetInfoTask.onRequestAuth on 402; null success or finish actions are skipped.
     */
    public static void onGetBookList(final Context mContext, final boolean isLoading, final Runnable mSuccessAction, final Runnable mFinishAction, final Runnable mAuthExpired) {
        if (isLoading) {
            //----------LOADING START----------//
            mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        }

        ObjUser mUserinfo = new ObjUser();
        final String UserAuth = mUserinfo.getUserAuth();
        final String UserID = mUserinfo.getUserId();

        //========IMPLEMENT FOLDER========//
        AppDirectory = mFileClass.GetAppDirectory();
        // mkdirs also creates missing parents; its result is not checked.
        final File mAppDirectory = new File(AppDirectory);
        if (!mAppDirectory.exists()) {
            mAppDirectory.mkdirs();
        }

        //========IMPLEMENT COVER FOLDER========//
        mCoverFolder = new File(AppDirectory, "cover");
        // mkdir creates only the last level, so this step relies on the app directory having been
        // made just above.
        if (!mCoverFolder.exists()) {
            mCoverFolder.mkdir();
        }

        //========IMPLEMENT USER COVER FOLDER========//
        mUserCoverFolder = new File(AppDirectory + "/cover", UserID);
        if (!mUserCoverFolder.exists()) {
            mUserCoverFolder.mkdir();
        }


        //----------CHECKING IF BOOK HAS DIFFERENT THAN CURRENT BOOK----------//
        mDataBase.open();
        // Key "1" holds the hash of the whole last reply; an empty value is treated below as no
        // stored hash.
        ObjHash mAllLocalData = new ObjHash("1");
        final String AllLocalHash = mAllLocalData.getHashContent();
        // The stored hash travels with the request, and the reply's result state decides the
        // branch taken in onResponse.
        Call<String> ServiceCall = service.getDataBook(UserAuth, UserID, AllLocalHash, "false");
        ServiceCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> mResponse) {
                String StrResponse = mResponse.body();
                // A missing body is routed to onFailure(null), so the dialog is dismissed and
                // mFinishAction runs as for a network error.
                if (StrResponse == null) {
                    onFailure(null);
                    return;
                }
                Gson mGsonBookResponse = new Gson();
                BookResponse Result = mGsonBookResponse.fromJson(StrResponse, BookResponse.class);

                resultSwitch:
                switch (Result.getResultState()) {
                    case 200:
                        BookResponse.mObjBook mAllBook = Result.getResultData();
                        boolean isBookDifferent;
                        // The hash covers the raw reply string, so any change in it, even in
                        // ordering or spacing, marks the batch as different.
                        final String AllServerHash = MD5.MD5Hash(StrResponse);
                        if (AllLocalHash.contentEquals(AllServerHash)) {
                            //----------IF SAME BOOK BATCH----------//
                            isBookDifferent = false;
                        } else {
                            // Empty stored hash means no key "1" row yet, so it is inserted;
                            // otherwise the row is overwritten. The new hash is saved before the
                            // sub-lists are processed.
                            if (AllLocalHash.contentEquals("")) {
                                //----------IF BOOK BATCH UNKNOWN----------//
                                mDataBase.addHash(new MstHash("1", AllServerHash));
                                isBookDifferent = true;
                            } else {
                                //----------IF BOOK BATCH DIFFERENT----------//
                                mDataBase.UpdateHash(new MstHash("1", AllServerHash));
                                isBookDifferent = true;
                            }
                        }

                        //----------FILTERING----------//
                        if (isBookDifferent) {
                            // Each check compares its own sub-list hash, so an unchanged sub-list
                            // is skipped even when the batch hash changed.
                            onPrivateBookCheck(mAllBook.getPrivate());

                            onShareBookCheck(mAllBook.getShare());

                            onPublicBookCheck(mAllBook.getPublic());
                        }

                        //----------STORAGE INFO----------//
                        GetInfoTask.onGetStorageInfo();

                        //----------LOADING DONE----------//
                        if (isLoading) {
                            // Dismissed only after the synchronous database and file work above
                            // has finished.
                            mLoadingDialog.dismiss();
                        }
                        if (mSuccessAction != null) {
                            mSuccessAction.run();
                        }
                        break resultSwitch;

                    // State 201 skips all list processing and counts as success.
                    case 201:
                        //----------LOADING DONE----------//
                        if (isLoading) {
                            mLoadingDialog.dismiss();
                        }
                        if (mSuccessAction != null) {
                            mSuccessAction.run();
                        }
                        break resultSwitch;

                    // On 402 only the auth request and dialog dismissal happen; neither
                    // mSuccessAction nor mFinishAction runs here.
                    case 402:
                        GetInfoTask.onRequestAuth(mAuthExpired);
                        //----------LOADING DONE----------//
                        if (isLoading) {
                            mLoadingDialog.dismiss();
                        }
                        break resultSwitch;

                    default:
                        //----------LOADING DONE----------//
                        if (isLoading) {
                            mLoadingDialog.dismiss();

                            // The failure code is used as the name of a string resource in this
                            // package; a code that names none shows G00001. The dialog is only
                            // shown when a loading dialog was opened.
                            String FailedCode = Result.getResultData().getmCode();
                            CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        }

                        // Runs whether or not a dialog was shown.
                        if (mFinishAction != null) {
                            mFinishAction.run();
                        }
                        break resultSwitch;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (isLoading) {
                    //----------LOADING DONE----------//
                    mLoadingDialog.dismiss();

                    CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
                }

                if (mFinishAction != null) {
                    mFinishAction.run();
                }
            }
        });
    }

    /**
     * Syncs the private books under hash key "2". The hash is taken over Gson's serialisation of
     * the parsed list, not the raw reply, so it changes only when that serialised text changes.
     */
    static void onPrivateBookCheck(List<BookResponse.mObjBook.PrivateBook> mPrivateList) {
        boolean isDifferent;
        ObjHash mPrivateLocalData = new ObjHash("2");
        String PrivateLocalHash = mPrivateLocalData.getHashContent();
        Gson mGsonPrivate = new Gson();
        String mStrPrivate = mGsonPrivate.toJson(mPrivateList);
        String PrivateServerHash = MD5.MD5Hash(mStrPrivate);
        // Same three-way choice as the batch hash: equal skips everything, empty inserts the key,
        // otherwise the stored hash is overwritten.
        if (PrivateLocalHash.contentEquals(PrivateServerHash)) {
            //----------IF SAME BOOK PRIVATE----------//
            isDifferent = false;
        } else {
            if (PrivateLocalHash.contentEquals("")) {
                //----------IF BOOK PRIVATE UNKNOWN----------//
                mDataBase.addHash(new MstHash("2", PrivateServerHash));
                isDifferent = true;
            } else {
                //----------IF BOOK PRIVATE DIFFERENT----------//
                mDataBase.UpdateHash(new MstHash("2", PrivateServerHash));
                isDifferent = true;
            }
        }

        if (isDifferent) {
            //----------CHECK IF THERE'S INFORMATION REMOVED AT LOCAL DATABASE---------//
            List<MstBookPrivate> dataAllBook = mDataBase.getAllBook();

            // Removals run before inserts and updates, so a book both removed and re-listed cannot
            // occur: the match is against the same list.
            if (dataAllBook.size() > 0) {
                for (MstBookPrivate mbp : dataAllBook) {
                    final String BookCode = mbp.getBookcode();
                    // A local book is kept if its code is a BOOK_ID in the serialised JSON of the
                    // server list. Books that are not have their rows, pages and content folder
                    // removed.
                    if (!mStrPrivate.contains("\"BOOK_ID\":\"" + BookCode + "\"")) {
                        DeleteBook(BookCode, "private");
                    }
                }
            }

            int ListCount = mPrivateList.size();
            for (int i = 0; i < ListCount; i++) {
                BookResponse.mObjBook.PrivateBook mBook = mPrivateList.get(i);
                String BookID = mBook.getBookId();
                String BookName = mBook.getBookName();
                String CoverHash = mBook.getBookHash();
                String DateAdd = mBook.getDateAdd();
                String ExpiryState = mBook.getExpiryState();
                String BookExpired = mBook.getBookExpiry();

                //----------CHECKING BOOK INDEX & BOOK STATE LOCAL----------//
                final ObjBookPrivate mPrivateBook = new ObjBookPrivate(BookID);
                // ObjBookPrivate loads the local row; an empty id means none exists, so the book
                // is inserted with index "0" and share count "0".
                if (mPrivateBook.getBookId().contentEquals("")) {
                    mDataBase.addBook(new MstBookPrivate(BookID, BookName, CoverHash, ExpiryState, BookExpired, "0", "0", DateAdd));
                } else {
                    // The reading index and share count are always taken from the local row, so a
                    // server update never resets them.
                    final String IndexPageLocal = mPrivateBook.getBookIndex();
                    String BookState = mPrivateBook.getBookState();

                    // A local state "D" is kept over the server's expiry state; any other local
                    // state is replaced by the server value.
                    switch (BookState) {
                        case "D":
                            //----------KEEP LOCAL STATE "D"----------//
                            mDataBase.UpdateBook(new MstBookPrivate(BookID, BookName, CoverHash, "D", BookExpired, IndexPageLocal, mPrivateBook.getShareCount(), DateAdd));
                            break;

                        default:
                            mDataBase.UpdateBook(new MstBookPrivate(BookID, BookName, CoverHash, ExpiryState, BookExpired, IndexPageLocal, mPrivateBook.getShareCount(), DateAdd));
                            break;
                    }
                }

                //---------CHECKING SHARE HISTORY---------//
                if (mDataBase.getSharebyBookIDandType(BookID, "permanent").size() > 0) {
                    mDataBase.deleteSharebyBookIdandType(BookID, "permanent");
                }

                List<BookResponse.mObjBook.PrivateBook.ShareHistory> mHistoryList = mBook.getShareHistory();
                int ShareCount = mHistoryList.size();
                if (ShareCount > 0) {
                    for (int j = 0; j < ShareCount; j++) {
                        BookResponse.mObjBook.PrivateBook.ShareHistory mHistory = mHistoryList.get(j);
                        mDataBase.addShare(new MstShare(mHistory.getShareID(), BookID, mHistory.getShareDest(), mHistory.getShareDate(), "permanent"));
                    }
                }

                // Temporary shares follow the same delete-then-reinsert rule under type
                // "temporary".
                if (mDataBase.getSharebyBookIDandType(BookID, "temporary").size() > 0) {
                    mDataBase.deleteSharebyBookIdandType(BookID, "temporary");
                }

                List<BookResponse.mObjBook.PrivateBook.ShareHistory> mHistoryTempList = mBook.getShareHistoryTemp();
                int ShareTempCount = mHistoryTempList.size();
                if (ShareTempCount > 0) {
                    for (int k = 0; k < ShareTempCount; k++) {
                        BookResponse.mObjBook.PrivateBook.ShareHistory mHistory = mHistoryTempList.get(k);
                        mDataBase.addShare(new MstShare(mHistory.getShareID(), BookID, mHistory.getShareDest(), mHistory.getShareDate(), "temporary"));
                    }
                }

                //----------CHECKING EXISTED OF COVER IMAGE----------//
                boolean isDownload = false;
                // The cover's file name is its hash, so a changed cover hash points at a new file
                // and triggers a download.
                File FileCover = new File(mUserCoverFolder, CoverHash);
                // A present file is fetched again only when MD5.checkMD5 reports it does not match
                // CoverHash.
                if (FileCover.exists()) {
                    //----------CHECK INTEGRITY COVER----------//
                    if (!MD5.checkMD5(CoverHash, FileCover)) {
                        //----------COVER BROKEN----------//
                        isDownload = true;
                    }
                } else {
                    isDownload = true;
                }

                //----------DOWNLOAD COVER IF NOT EXIST OR BROKEN----------//
                if (isDownload) {
                    // Covers that exist and pass the check are never fetched again.
                    GetImageFile.onGetCoverImage(BookID, "private", CoverHash, mUserCoverFolder);
                }
            }
        }
    }

    /**
     * Syncs the shared books under hash key "3" with the same flow as the private check, but
     * without share history and without keeping a local "D" state.
     */
    static void onShareBookCheck(List<BookResponse.mObjBook.ShareBook> mShareList) {
        boolean isDifferent;
        ObjHash mShareLocalData = new ObjHash("3");
        String ShareLocalHash = mShareLocalData.getHashContent();
        Gson mGsonShare = new Gson();
        String mStrShare = mGsonShare.toJson(mShareList);
        String ShareServerHash = MD5.MD5Hash(mStrShare);
        if (ShareLocalHash.contentEquals(ShareServerHash)) {
            //----------IF SAME BOOK SHARE----------//
            isDifferent = false;
        } else {
            if (ShareLocalHash.contentEquals("")) {
                //----------IF BOOK SHARE UNKNOWN----------//
                mDataBase.addHash(new MstHash("3", ShareServerHash));
                isDifferent = true;
            } else {
                //----------IF BOOK SHARE DIFFERENT----------//
                mDataBase.UpdateHash(new MstHash("3", ShareServerHash));
                isDifferent = true;
            }
        }

        if (isDifferent) {
            //----------CHECK IF THERE'S INFORMATION REMOVED AT LOCAL DATABASE---------//
            List<MstBookShare> dataAllBook = mDataBase.getAllShareBook();

            if (dataAllBook.size() > 0) {
                for (MstBookShare mbs : dataAllBook) {
                    final String BookCode = mbs.getBookcode();
                    // Matching includes both quotes, so code "12" is kept when the JSON holds
                    // "BOOK_ID":"12" but deleted if it only holds "BOOK_ID":"123". This relies on
                    // the list serialising its id under the name BOOK_ID.
                    if (!mStrShare.contains("\"BOOK_ID\":\"" + BookCode + "\"")) {
                        DeleteBook(BookCode, "share");
                    }
                }
            }

            int ListCount = mShareList.size();
            for (int i = 0; i < ListCount; i++) {
                BookResponse.mObjBook.ShareBook mBook = mShareList.get(i);
                String BookID = mBook.getBookId();
                String BookName = mBook.getBookName();
                String CoverHash = mBook.getBookHash();
                String DateAdd = mBook.getDateAdd();
                String ExpiryState = mBook.getExpiryState();
                String BookOwner = mBook.getBookOwner();

                //----------CHECKING BOOK INDEX LOCAL----------//
                final ObjBookShare mShareBook = new ObjBookShare(BookID);
                if (mShareBook.getBookId().contentEquals("")) {
                    // New shared books start at index "0"; the update branch keeps the local index
                    // and takes every other field from the server.
                    mDataBase.addShareBook(new MstBookShare(BookID, BookName, CoverHash, ExpiryState, BookOwner, "0", DateAdd));
                } else {
                    final String IndexPageLocal = mShareBook.getBookIndex();
                    mDataBase.UpdateShareBook(new MstBookShare(BookID, BookName, CoverHash, ExpiryState, BookOwner, IndexPageLocal, DateAdd));
                }

                //----------CHECKING EXISTED OF COVER IMAGE----------//
                boolean isDownload = false;
                File FileCover = new File(mUserCoverFolder, CoverHash);
                if (FileCover.exists()) {
                    //----------CHECK INTEGRITY COVER----------//
                    if (!MD5.checkMD5(CoverHash, FileCover)) {
                        //----------COVER BROKEN----------//
                        isDownload = true;
                    }
                } else {
                    isDownload = true;
                }

                //----------DOWNLOAD COVER IF NOT EXIST OR BROKEN----------//
                if (isDownload) {
                    // Covers of shared books also go into the current user's cover folder,
                    // alongside private and public ones.
                    GetImageFile.onGetCoverImage(BookID, "share", CoverHash, mUserCoverFolder);
                }
            }
        }
    }

    /**
     * Syncs the public library under hash key "4", with the same hash, removal, upsert and cover
     * steps as the other two checks.
     */
    static void onPublicBookCheck(List<BookResponse.mObjBook.PublicBook> mPublicList) {
        boolean isDifferent;
        ObjHash mPublicLocalData = new ObjHash("4");
        String PublicLocalHash = mPublicLocalData.getHashContent();
        Gson mGsonPublic = new Gson();
        String mStrPublic = mGsonPublic.toJson(mPublicList);
        String PublicServerHash = MD5.MD5Hash(mStrPublic);
        if (PublicLocalHash.contentEquals(PublicServerHash)) {
            //----------IF SAME BOOK PUBLIC----------//
            isDifferent = false;
        } else {
            if (PublicLocalHash.contentEquals("")) {
                //----------IF BOOK PUBLIC UNKNOWN----------//
                mDataBase.addHash(new MstHash("4", PublicServerHash));
                isDifferent = true;
            } else {
                //----------IF BOOK PUBLIC DIFFERENT----------//
                mDataBase.UpdateHash(new MstHash("4", PublicServerHash));
                isDifferent = true;
            }
        }

        if (isDifferent) {
            //----------CHECK IF THERE'S INFORMATION REMOVED AT LOCAL DATABASE---------//
            List<MstBookPublic> dataAllLibrary = mDataBase.getAllLibraryBook();

            if (dataAllLibrary.size() > 0) {
                for (MstBookPublic mbp : dataAllLibrary) {
                    final String BookCode = mbp.getBookcode();
                    if (!mStrPublic.contains("\"BOOK_ID\":\"" + BookCode + "\"")) {
                        DeleteBook(BookCode, "public");
                    }
                }
            }

            int ListCount = mPublicList.size();
            for (int i = 0; i < ListCount; i++) {
                BookResponse.mObjBook.PublicBook mBook = mPublicList.get(i);
                String BookID = mBook.getBookId();
                String BookName = mBook.getBookName();
                String CoverHash = mBook.getBookHash();
                String DateAdd = mBook.getDateAdd();
                String ExpiryState = mBook.getExpiryState();
                String BookAuthor = mBook.getBookAuthor();
                String PublishYear = mBook.getPublishYear();
                String Description = mBook.getDescription();
                String PageTotal = mBook.getBookPages();
                String DownloadState = mBook.getDownloadState();
                String ArchiveState = mBook.getArchiveState();

                //----------CHECKING BOOK INDEX LOCAL----------//
                final ObjBookPublic mPublicBook = new ObjBookPublic(BookID);
                if (mPublicBook.getBookcode().contentEquals("")) {
                    // A new library row starts at index "0" with empty keyword and both
                    // categories, since the server list carries none of them.
                    mDataBase.addLibraryBook(new MstBookPublic(BookID, BookName, CoverHash, ExpiryState, "0", PublishYear, BookAuthor, "", "", "", DateAdd, Description, PageTotal, DownloadState, ArchiveState));
                } else {
                    final String IndexPageLocal = mPublicBook.getBooklastpage();
                    // Updates keep the local last page, keyword and categories; every other column
                    // comes from the server entry.
                    mDataBase.UpdateLibrary(new MstBookPublic(BookID, BookName, CoverHash, ExpiryState, IndexPageLocal, PublishYear, BookAuthor, mPublicBook.getBookkeyword(), mPublicBook.getBookcategory1(), mPublicBook.getBookcategory2(), DateAdd, Description, PageTotal, DownloadState, ArchiveState));
                }

                //----------CHECKING EXISTED OF COVER IMAGE----------//
                boolean isDownload = false;
                File FileCover = new File(mUserCoverFolder, CoverHash);
                if (FileCover.exists()) {
                    //----------CHECK INTEGRITY COVER----------//
                    if (!MD5.checkMD5(CoverHash, FileCover)) {
                        //----------COVER BROKEN----------//
                        isDownload = true;
                    }
                } else {
                    isDownload = true;
                }

                //----------DOWNLOAD COVER IF NOT EXIST OR BROKEN----------//
                if (isDownload) {
                    GetImageFile.onGetCoverImage(BookID, "public", CoverHash, mUserCoverFolder);
                }
            }
        }
    }

    /**
     * Deletes a book's row and its page rows from the tables for mBookType, then its content
     * folder. An unmatched type skips the database deletes but still removes the folder.
     */
    static void DeleteBook(String BookCode, String mBookType) {
        ObjUser mUserinfo = new ObjUser();

        // The folder path below is the same for all three types, so books of different types with
        // one code share a single content folder.
        switch (mBookType) {
            case "private":
                mDataBase.DeleteBook(BookCode);
                mDataBase.DeleteBookPage(BookCode);
                break;

            case "share":
                mDataBase.DeleteShareBook(BookCode);
                mDataBase.DeleteShareBookPage(BookCode);
                break;

            case "public":
                mDataBase.deleteLibraryBook(BookCode);
                mDataBase.DeletePublicBookPage(BookCode);
                break;
        }

        // Needs AppDirectory from an earlier onGetBookList call; the path is
        // AppDirectory/content/<userId>/books/<BookCode>.
        File FolderLibrary = new File(AppDirectory + "/content/" + mUserinfo.getUserId() + "/books", BookCode);
        // A missing folder is simply skipped, so deleting a book that was never downloaded only
        // touches the database.
        if (FolderLibrary.exists()) {
            String PathDelete = FolderLibrary.toString();
            mFileClass.deleteFiles(PathDelete);
        }
    }
}
