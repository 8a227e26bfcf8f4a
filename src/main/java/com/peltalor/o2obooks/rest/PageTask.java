/*
 * Synchronises one book's pages between the server and local storage: it creates the per-user
 * folder tree, asks the server for a book's pages along with the locally stored hash, and routes
 * the reply by its numeric result state. When the hash of the raw reply differs from the stored
 * one, the page list goes to the private, public or share update method chosen by Type. Each
 * update method rewrites the database rows, deletes pages and attachments the server no longer
 * lists, and requests missing or corrupt image files. The folders, database handler, loading
 * dialog and user fields are static and shared by all methods, so onGetPageList must run before
 * any update or single-page method uses the folders.
 */
package com.peltalor.o2obooks.rest;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstAttach;
import com.peltalor.o2obooks.database.MstHashBook;
import com.peltalor.o2obooks.database.MstPagePrivate;
import com.peltalor.o2obooks.database.MstPagePublic;
import com.peltalor.o2obooks.database.MstPageShare;
import com.peltalor.o2obooks.database.MstSharePage;
import com.peltalor.o2obooks.object.ObjAttachPage;
import com.peltalor.o2obooks.object.ObjHashBook;
import com.peltalor.o2obooks.object.ObjPagePrivate;
import com.peltalor.o2obooks.object.ObjPagePublic;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.GeneralResponse;
import com.peltalor.o2obooks.response.PageResponse;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.MD5;
import com.peltalor.o2obooks.view.CustomDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class PageTask {

    /**
     * One shared client built when the class loads; every request in this class goes through it.
     */
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();

    /**
     * Assigned only by onGetPageList; the update and single-page methods read the most recent
     * values, so they write into whichever book folder the last onGetPageList call built.
     */
    static File mContentFolder,mBooksFolder,mAttachfolder,mPagefolder, mUserContentFolder;
    /**
     * Replaced with a fresh ObjUser at the start of each onGetPageList, after a 401, and inside
     * both delete methods, so the user ID comes from a new lookup each time.
     */
    private static ObjUser mUserinfo = new ObjUser();
    /**
     * These are read once when the class loads, then refreshed at the start of each onGetPageList
     * (before its folders are built) and after a 401.
     */
    private static String UserAuth =  mUserinfo.getUserAuth();
    private static String UserID =  mUserinfo.getUserId();
    /**
     * Set only when a call asks for loading; every dismiss below is guarded by the same isLoading
     * flag, so it is never dismissed when it was not shown by that call.
     */
    static ProgressDialog mLoadingDialog;
    static ClassFile mFileClass = new ClassFile();
    static String AppDirectory = mFileClass.GetAppDirectory();
    /**
     * Opened inside onGetPageList; the update and delete methods assume that has already happened.
     */
    static DatabaseHandler mDataBase = new DatabaseHandler();


    /**
     * Builds the folders, reads the local book hash, sends it with the user credentials, and
     * handles the reply in the callback; mSuccessAction is run on most outcomes, but not on a
     * main-path 401, not on a network failure, and not when a changed book has an unknown Type.
     */
    public static void onGetPageList(final Context mContext , final boolean isLoading
            ,final String BookID ,final String Type   , final Runnable mSuccessAction,final Runnable mAuthExp) {


        if(isLoading) {
            // Created before any network work so it is already on screen while the folders are
            // built and the request is queued.
            mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        }

        // Get User Auth from Database
        mUserinfo = new ObjUser();
        // Read again here so a token saved after a previous 401 is used by this request.
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        AppDirectory = mFileClass.GetAppDirectory();

        // Create Base Folder
        mContentFolder = new File(AppDirectory, "content");
        if (!mContentFolder.exists()) {
            mContentFolder.mkdir();
        }

        // mkdir creates one level at a time, so these folders are made parent first: content, then
        // the user ID, then books, then the book ID and attach folders beside it.
        mUserContentFolder = new File(AppDirectory + "/content", UserID);
        if (!mUserContentFolder.exists()) {
            mUserContentFolder.mkdir();
        }

        mBooksFolder = new File(AppDirectory + "/content/" + UserID, "books");
        if (!mBooksFolder.exists()) {
            mBooksFolder.mkdir();
        }

        // Create Page Image Folder
        mPagefolder = new File(AppDirectory + "/content/" + UserID + "/books", BookID);
        // Page images for the book live here, each named by its page hash.
        if (!mPagefolder.exists()) {
            mPagefolder.mkdir();
        }

        // Create Attach Image Folder
        mAttachfolder = new File(AppDirectory + "/content/" + UserID + "/books", "attach");
        // Attachment images for every book of this user share one attach folder.
        if (!mAttachfolder.exists()) {
            mAttachfolder.mkdir();
        }

        // Open DatabaseHandler connection
        mDataBase.open();

        // Get MD5 Value from Local Hash Book
        final ObjHashBook mObjLocalHashBook = new ObjHashBook(BookID);
        // An empty value means the book has no stored hash yet; the 200 branch then adds a row
        // instead of updating one.
        final String mLocalHashBook = mObjLocalHashBook.getHashBookContent();

        // The local hash is sent with the request, and the reply's result state (200, 201, 401 or
        // other) decides the branch taken below.
        Call<String> ServiceCall = service.getDataPage(UserAuth,UserID,BookID,Type,mLocalHashBook);
        ServiceCall.enqueue(new Callback<String >() {
            @Override
            public void onResponse(Response<String > mResponse) {

                // If the body is null, Gson returns null, getResultState throws, the inner catch
                // parses null again and throws, and the outer catch dismisses the dialog and runs
                // mSuccessAction.
                String  StrResponse = mResponse.body();
                try {
                    // Any exception in parsing or in the chosen update method lands in the inner
                    // catch, which re-parses the same text as a GeneralResponse to read only its
                    // result state.
                    try {

                        // Process for Successful Result Respond
                        Gson mGsonPageResponse = new Gson();
                        PageResponse Result = mGsonPageResponse.fromJson(StrResponse, PageResponse.class);
                        int ResultCode = Result.getResultState();

                        switch (ResultCode) {

                            case 200:

                                // Get All Page Data
                                List<PageResponse.mObjPage> mAllPage = Result.getResultData();

                                // Get MD5 of Get All Page Data
                                String AllPageServerHash = MD5.MD5Hash(StrResponse);

                                // Compare MD5 and Process for update
                                boolean isBookDifferent = false;
                                // The hash is taken over the whole raw reply text, so any change
                                // in it marks the book as different; for example, a first sync
                                // with no stored hash adds a row and sets the flag, while a later
                                // identical reply leaves the flag false and skips all page work.
                                if (mLocalHashBook.contentEquals(AllPageServerHash)) {
                                    isBookDifferent = false;
                                } else {

                                    if (mLocalHashBook.contentEquals("")) {
                                        mDataBase.addHashBook(new MstHashBook(BookID, AllPageServerHash));
                                        isBookDifferent = true;
                                    } else {
                                        mDataBase.UpdateHashBook(new MstHashBook(BookID,AllPageServerHash));
                                        isBookDifferent = true;
                                    }
                                }

                                // Process for Get Page Image and store in database
                                if (isBookDifferent) {

                                    // Only these three strings are handled; any other Type updates
                                    // nothing and never runs mSuccessAction, though storage info
                                    // is still requested.
                                    switch (Type) {

                                        case "private":
                                            onPrivatePageUpdate(mAllPage,BookID,mSuccessAction);
                                            break;

                                        case "public":
                                            onPublicPageUpdate(mAllPage,BookID,mSuccessAction);
                                            break;

                                        case "share":
                                            onSharePageUpdate(mAllPage,BookID,mSuccessAction);
                                            break;
                                    }

                                    // Get Storage Info from Server
                                    GetInfoTask.onGetStorageInfo();

                                } else {
                                    // The book is unchanged, so no page work is done and the
                                    // caller is told to continue at once.
                                    if (mSuccessAction != null) {
                                        mSuccessAction.run();
                                    }
                                }

                                // Dismiss Loading Progress if Exists
                                if(isLoading) {
                                    // Dismissed only after the chosen update method has returned.
                                    mLoadingDialog.dismiss();
                                }
                                break;

                            // Treated like an unchanged book: no database or file work, only
                            // dismiss and continue.
                            case 201:

                                // Dismiss Loading Progress if Exists
                                if(isLoading) {
                                    mLoadingDialog.dismiss();
                                }

                                if (mSuccessAction != null) {
                                    mSuccessAction.run();
                                }

                                break;

                            case 401:

                                // The caller's mAuthExp action goes to the auth request;
                                // mSuccessAction is not run on this path.
                                GetInfoTask.onRequestAuth(mAuthExp);

                                // Dismiss Loading Progress if Exists
                                if(isLoading) {
                                    mLoadingDialog.dismiss();
                                }

                                // When user token expire, System will be request new user token
                                mUserinfo = new ObjUser();
                                // Reloaded so the class fields hold whatever credentials are
                                // stored after the auth request.
                                UserAuth =  mUserinfo.getUserAuth();
                                UserID =  mUserinfo.getUserId();
                                ServiceCall.clone();

                                break;

                            default:
                                if(isLoading) {
                                    mLoadingDialog.dismiss();
                                }
                                if (mSuccessAction != null) {
                                    mSuccessAction.run();
                                }
                                break;
                        }
                    } catch (Exception error) {
                        // Same raw text, read with only the general result state, because the
                        // page-specific parse or processing failed.
                        Gson mGsonErrorResponse = new Gson();
                        GeneralResponse ErrorResult = mGsonErrorResponse.fromJson(StrResponse, GeneralResponse.class);
                        int ResultCode = ErrorResult.getResultState();

                        switch (ResultCode) {
                            case 201:

                                // Dismiss Loading Progress if Exists
                                if(isLoading) {
                                    mLoadingDialog.dismiss();
                                }

                                if (mSuccessAction != null) {
                                    mSuccessAction.run();
                                }

                                // Unlike the main 201 branch, this one also asks for storage info
                                // after continuing.
                                GetInfoTask.onGetStorageInfo();
                                break;

                            case 401:

                                GetInfoTask.onRequestAuth(mAuthExp);

                                // Dismiss Loading Progress if Exists
                                if(isLoading) {
                                    mLoadingDialog.dismiss();
                                }

                                // Unlike the main 401 branch, this one also runs mSuccessAction
                                // after requesting auth.
                                if (mSuccessAction != null) {
                                    mSuccessAction.run();
                                }

                                break;

                            default:
                                if(isLoading) {
                                    mLoadingDialog.dismiss();
                                }
                                if (mSuccessAction != null) {
                                    mSuccessAction.run();
                                }
                                break;
                        }
                    }
                } catch (Exception error) {

                    // Dismiss Loading Progress if Exists
                    if(isLoading) {
                        // Reached when even the general parse fails, for example on a null or
                        // non-JSON body; the caller is still allowed to continue.
                        mLoadingDialog.dismiss();
                    }

                    if (mSuccessAction != null) {
                        mSuccessAction.run();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {

                // Dismiss Loading Progress if Exists
                if(isLoading) {
                    mLoadingDialog.dismiss();

                    // The message is looked up by resource name at runtime, so the string resource
                    // must exist with exactly that name in the app package.
                    CustomDialog.InformationDialog(mContext,
                            "INFO",
                            mContext.getResources().getString(
                            mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));

                }
            }
        });
    }

    /**
     * Reconciles private pages: drops local pages the server no longer lists, then adds or updates
     * each listed page, replaces its permanent and temporary share rows, requests a missing or
     * corrupt image, syncs its attachments, and finally runs mSuccessAction once.
     */
    static void onPrivatePageUpdate(List<PageResponse.mObjPage> mPrivatePageList, String BookID,Runnable mSuccessAction) {

        // Delete local pages whose hash is no longer in the server list
        Gson mGsonPrivate = new Gson();
        // The whole server list is serialised to one JSON string and each stored hash is tested by
        // substring, so a hash counts as present if it appears anywhere in that text.
        String mStrPrivatePage = mGsonPrivate.toJson(mPrivatePageList);
        List<MstPagePrivate> dataAllPage = mDataBase.getPagebyBookCode(BookID);
        if (dataAllPage.size() > 0) {
            for (MstPagePrivate Page : dataAllPage) {
                String PageHash = Page.getPagehash();
                if (!mStrPrivatePage.contains(PageHash)) {
                    // Removes both the database row and the image file named by the stored hash.
                    DeleteBookPage("private",BookID, Page.getPagenumber(),Page.getPagehash());
                }
            }
        }


        int ListCount = mPrivatePageList.size();
        for ( int i = 0; i <  ListCount;i++) {
            PageResponse.mObjPage mPage = mPrivatePageList.get(i);
            String PageNumber = mPage.getPage();
            String PageHash = mPage.getHashPage();
            String Bookmark = mPage.getBookmark();
            String Tag = mPage.getTag();
            String Shared = mPage.getShared();

            List<PageResponse.mObjPage.ObjAttach> AttachmentList = mPage.getAttachment();
            int AttachCount = AttachmentList.size();

            // Process for Page Info
            ObjPagePrivate mPrivatePage = new ObjPagePrivate(PageNumber,BookID);

            // An empty stored hash means the page has no row: a new row takes the attach flag from
            // the server list and literal placeholder texts for group, owner and share date. An
            // existing row gets the server's hash, bookmark, tag and shared value but keeps its
            // local group, attach flag, owner and share date.
            if (mPrivatePage.getPagehash().contentEquals("")) {
                String AttachState = "0";
                if (AttachCount > 0) {
                    AttachState = "1";
                }
                mDataBase.addPage(new MstPagePrivate(PageNumber,
                        PageHash,
                        Bookmark,
                        BookID,
                        Tag,
                        "pagegroup",
                        Shared,
                        AttachState,
                        "owner",
                        "sharedate"));
            } else {
                mDataBase.UpdatePage(new MstPagePrivate(PageNumber,
                        PageHash,
                        Bookmark,
                        BookID,
                        Tag,
                        mPrivatePage.getPagegroup(),
                        Shared,
                        mPrivatePage.getAttachstate(),
                        mPrivatePage.getOwner(),
                        mPrivatePage.getSharedate()));
            }

            // Process for Page Permanet Share
            if (mDataBase.getSharePagebyBookIDPageAndType(BookID,PageNumber,"permanent").size() > 0) {
                // Share rows of each kind are replaced wholesale: existing rows are deleted first,
                // so the server's list becomes the full local history.
                mDataBase.deleteSharePagebyBookIDPageAndType(BookID,PageNumber,"permanent");
            }

            List<PageResponse.mObjPage.ObjShare> mHistoryList = mPage.getSharePermanent();
            int ShareCount = mHistoryList.size();
            if (ShareCount > 0) {
                for (int j = 0; j < ShareCount; j++) {
                    PageResponse.mObjPage.ObjShare mHistory = mHistoryList.get(j);

                    mDataBase.addSharePage(new MstSharePage(mHistory.getShareID(),
                            BookID,
                            PageNumber,
                            mHistory.getShareDest(),
                            mHistory.getShareDate(),
                            "permanent"));

                }
            }

            // Process for Page Temporary Shared
            if (mDataBase.getSharePagebyBookIDPageAndType(BookID,PageNumber,"temporary").size() > 0) {
                mDataBase.deleteSharePagebyBookIDPageAndType(BookID,PageNumber,"temporary");
            }

            List<PageResponse.mObjPage.ObjShare> mHistoryTempList = mPage.getShareTemporary();
            int ShareTempCount = mHistoryTempList.size();
            if (ShareTempCount > 0) {
                for (int k = 0; k < ShareTempCount; k++) {
                    PageResponse.mObjPage.ObjShare mHistory = mHistoryTempList.get(k);

                    mDataBase.addSharePage(new MstSharePage(mHistory.getShareID(),
                            BookID,
                            PageNumber,
                            mHistory.getShareDest(),
                            mHistory.getShareDate(),
                            "temporary"));

                }
            }

            // Check Existing Page Image and Validate Page Image File By MD5
            boolean isDownload = false;
            // The image is named by its page hash, and checkMD5 compares the file against that
            // name, so a stale or partial file forces a new download.
            File FilePage = new File(mPagefolder, PageHash);
            if (FilePage.exists()) {
                if (!MD5.checkMD5(PageHash, FilePage)) {
                    isDownload = true;
                }
            } else {
                isDownload = true;
            }

            // Process for Download Page Image
            if(isDownload && isInFolder(mPagefolder, PageHash)) {
                // No callback is passed, so individual downloads do not report back to the caller.
                GetImageFile.onGetPageImage(BookID,"private", PageHash, mPagefolder,null);
            }

            // Process for Update Attachment Base On Hash from Json
            List<MstAttach> dataAllAttach = mDataBase.GetAttachByBookIDAndPageNumber(BookID, PageNumber);
            if (dataAllAttach.size() > 0) {
                for (MstAttach Attach : dataAllAttach) {
                    String AttachImage = Attach.getAttachImage();
                    // The stored name is matched by substring against the attachment list's
                    // toString, so the result depends on how ObjAttach renders itself.
                    if (!AttachmentList.toString().contains(AttachImage)) {
                        // This clears the page's attachment rows and its attach flag and deletes
                        // the named file; the block below sets the flag again when the server
                        // still lists attachments.
                        DeletePageAttach("private",BookID, PageNumber,Attach.getAttachImage());
                    }
                }
            }

            if (AttachCount > 0) {
                // A removed attachment above resets the page's flag; the listed ones set it again.
                mDataBase.UpdateAttachPage(PageNumber, BookID, "1");
                for (int j = 0; j < AttachCount; j++) {
                    PageResponse.mObjPage.ObjAttach mAttach = AttachmentList.get(j);
                    String mAttachID = mAttach.getAttachID();
                    String mAttachImage = mAttach.getAttachName();

                    // An empty image from the local lookup means the attachment ID is new, so it
                    // is added with order "1" and the server name; otherwise the row is written
                    // back with its stored book, page, order and image.
                    ObjAttachPage mAttachPage = new ObjAttachPage(mAttachID);

                    if (mAttachPage.getAttachImage().contentEquals("")) {
                        mDataBase.AddAttach(new MstAttach(mAttachID,
                                BookID,
                                PageNumber,
                                "1",
                                mAttachImage));
                    } else {
                        mDataBase.UpdateAttach(new MstAttach(mAttachID,
                                mAttachPage.getBookId(),
                                mAttachPage.getPageNo(),
                                mAttachPage.getOrder(),
                                mAttachPage.getAttachImage()));
                    }

                    // Check Existing Attach Image and Validate Attach Image File By MD5
                    boolean isAttachDownload = false;
                    // Attachment files sit in the shared attach folder, named by the attachment
                    // name, and are checked the same way as page images.
                    File FileAttach = new File(mAttachfolder, mAttachImage);
                    if (FileAttach.exists()) {
                        if (!MD5.checkMD5(mAttachImage, FileAttach)) {
                            isAttachDownload = true;
                        }
                    } else {
                        isAttachDownload = true;
                    }

                    // Process for Download Attach Image
                    if(isAttachDownload && isInFolder(mAttachfolder, mAttachImage)) {
                        GetImageFile.onGetPageAttach(BookID, "private",mAttachImage, mAttachfolder,null);
                    }

                }
            }
        }

        // Runs once after every listed page has been processed.
        if (mSuccessAction != null) {
            mSuccessAction.run();
        }
    }

    /**
     * Same reconciliation as the private update, applied to public rows, without share history,
     * and with empty strings instead of placeholder texts for new rows.
     */
    static void onPublicPageUpdate(List<PageResponse.mObjPage> mPublicPageList, String BookID,Runnable mSuccessAction) {

        // Delete local pages whose hash is no longer in the server list
        Gson mGsonPublic = new Gson();
        String mStrPublicPage = mGsonPublic.toJson(mPublicPageList);
        List<MstPagePublic> dataAllPage = mDataBase.getPublicPagebyBookCode(BookID);
        if (dataAllPage.size() > 0) {
            for (MstPagePublic Page : dataAllPage) {
                String PageHash = Page.getPagehash();
                if (!mStrPublicPage.contains(PageHash)) {
                    DeleteBookPage("public",BookID, Page.getPagenumber(),Page.getPagehash());
                }
            }
        }


        int ListCount = mPublicPageList.size();
        for ( int i = 0; i <  ListCount;i++) {
            PageResponse.mObjPage mPage = mPublicPageList.get(i);
            String PageNumber = mPage.getPage();
            String PageHash = mPage.getHashPage();
            String Bookmark = mPage.getBookmark();
            String Tag = mPage.getTag();
            String Shared = mPage.getShared();

            List<PageResponse.mObjPage.ObjAttach> AttachmentList = mPage.getAttachment();
            int AttachCount = AttachmentList.size();

            // Process for Page Info
            ObjPagePublic mPublicPage = new ObjPagePublic(PageNumber,BookID);

            if (mPublicPage.getPagehash().contentEquals("")) {
                String AttachState = "0";
                // A page with at least one listed attachment starts with flag "1"; otherwise "0".
                if (AttachmentList.size() > 0) {
                    AttachState = "1";
                }
                mDataBase.addPublicPage(new MstPagePublic(PageNumber,
                        PageHash,
                        Bookmark,
                        BookID,
                        Tag,
                        "",
                        Shared,
                        AttachState,
                        "",
                        ""));
            } else {
                // Existing rows keep their local group, attach flag, owner and share date; only
                // the server fields are refreshed.
                mDataBase.UpdatePublicPage(new MstPagePublic(PageNumber,
                        PageHash,
                        Bookmark,
                        BookID,
                        Tag,
                        mPublicPage.getPagegroup(),
                        Shared,
                        mPublicPage.getAttachstate(),
                        mPublicPage.getOwner(),
                        mPublicPage.getSharedate()));
            }


            // Check Existing Page Image and Validate Page Image File By MD5
            boolean isDownload = false;
            File FilePage = new File(mPagefolder, PageHash);
            if (FilePage.exists()) {
                if (!MD5.checkMD5(PageHash, FilePage)) {
                    isDownload = true;
                }
            } else {
                isDownload = true;
            }

            // Process for Download Page Image
            if(isDownload && isInFolder(mPagefolder, PageHash)) {
                GetImageFile.onGetPageImage(BookID,"public", PageHash, mPagefolder,null);
            }

            // Process for Update Attachment Base On Hash from Json
            List<MstAttach> dataAllAttach = mDataBase.GetAttachByBookIDAndPageNumber(BookID, PageNumber);
            if (dataAllAttach.size() > 0) {
                for (MstAttach Attach : dataAllAttach) {
                    String AttachImage = Attach.getAttachImage();
                    // The same toString substring test as the private update decides which local
                    // attachments to drop.
                    if (!AttachmentList.toString().contains(AttachImage)) {
                        DeletePageAttach("public",BookID, PageNumber,Attach.getAttachImage());
                    }
                }
            }

            // The public flag is reset by DeletePageAttach and set back here when attachments
            // remain.
            if (AttachCount > 0) {
                // A removed attachment above resets the page's flag; the listed ones set it again.
                mDataBase.UpdateAttachPagePublic(PageNumber, BookID, "1");
                for (int j = 0; j < AttachCount; j++) {
                    PageResponse.mObjPage.ObjAttach mAttach = AttachmentList.get(j);
                    String mAttachID = mAttach.getAttachID();
                    String mAttachImage = mAttach.getAttachName();

                    ObjAttachPage mAttachPage = new ObjAttachPage(mAttachID);

                    if (mAttachPage.getAttachImage().contentEquals("")) {
                        mDataBase.AddAttach(new MstAttach(mAttachID,
                                BookID,
                                PageNumber,
                                "1",
                                mAttachImage));
                    } else {
                        mDataBase.UpdateAttach(new MstAttach(mAttachID,
                                mAttachPage.getBookId(),
                                mAttachPage.getPageNo(),
                                mAttachPage.getOrder(),
                                mAttachPage.getAttachImage()));
                    }

                    // Check Existing Attach Image and Validate Attach Image File By MD5
                    boolean isAttachDownload = false;
                    File FileAttach = new File(mAttachfolder, mAttachImage);
                    if (FileAttach.exists()) {
                        if (!MD5.checkMD5(mAttachImage, FileAttach)) {
                            isAttachDownload = true;
                        }
                    } else {
                        isAttachDownload = true;
                    }

                    // Process for Download Attach Image
                    if(isAttachDownload && isInFolder(mAttachfolder, mAttachImage)) {
                        GetImageFile.onGetPageAttach(BookID, "public",mAttachImage, mAttachfolder,null);
                    }
                }
            }
        }

        // Runs once after the whole public list has been processed.
        if (mSuccessAction != null) {
            mSuccessAction.run();
        }
    }

    /**
     * Shared pages are not updated in place: pages missing from the server are deleted with their
     * files, all share rows for the book are then cleared, and every listed page is inserted again
     * with the server's owner, share date and share ID.
     */
    static void onSharePageUpdate(List<PageResponse.mObjPage> mSharePageList, String BookID,Runnable mSuccessAction) {

        // Delete local pages whose hash is no longer in the server list
        Gson mGsonShare = new Gson();
        String mStrSharePage = mGsonShare.toJson(mSharePageList);
        List<MstPageShare> dataAllPage = mDataBase.getSharePagebyBookCode(BookID);
        if (dataAllPage.size() > 0) {
            for (MstPageShare Page : dataAllPage) {
                String PageHash = Page.getPagehash();
                if (!mStrSharePage.contains(PageHash)) {
                    DeleteBookPage("share",BookID, Page.getPagenumber(),Page.getPagehash());
                }
            }
        }


        // Cleared after the per-page deletes above, so those deletes can still find their rows and
        // remove the matching image files.
        mDataBase.DeleteShareBookPage(BookID);

        int ListCount = mSharePageList.size();
        for ( int i = 0; i <  ListCount;i++) {
            PageResponse.mObjPage mPage = mSharePageList.get(i);
            String PageNumber = mPage.getPage();
            String PageHash = mPage.getHashPage();
            String Bookmark = mPage.getBookmark();
            String Tag = mPage.getTag();
            String Shared = mPage.getShared();

            List<PageResponse.mObjPage.ObjAttach> AttachmentList = mPage.getAttachment();
            int AttachCount = AttachmentList.size();

            // Process for Page Info
            String AttachState = "0";
            if (AttachmentList.size() > 0) {
                AttachState = "1";
            }
            // Always an insert, because the table for this book was just emptied.
            mDataBase.addSharePage(new MstPageShare(PageNumber,
                    PageHash,
                    Bookmark,
                    BookID,
                    Tag,
                    "",
                    Shared,
                    AttachState,
                    mPage.getOwner(),
                    mPage.getShareDate(),
                    mPage.getShareID()));




            // Check Existing Page Image and Validate Page Image File By MD5
            boolean isDownload = false;
            File FilePage = new File(mPagefolder, PageHash);
            if (FilePage.exists()) {
                if (!MD5.checkMD5(PageHash, FilePage)) {
                    isDownload = true;
                }
            } else {
                isDownload = true;
            }

            // Process for Download Page Image
            if(isDownload && isInFolder(mPagefolder, PageHash)) {
                GetImageFile.onGetPageImage(BookID,"share", PageHash, mPagefolder,null);
            }

            // Process for Update Attachment Base On Hash from Json
            List<MstAttach> dataAllAttach = mDataBase.GetAttachByBookIDAndPageNumber(BookID, PageNumber);
            if (dataAllAttach.size() > 0) {
                for (MstAttach Attach : dataAllAttach) {
                    String AttachImage = Attach.getAttachImage();
                    if (!AttachmentList.toString().contains(AttachImage)) {
                        // The same toString substring test decides which local attachments to
                        // drop, using the share flag.
                        DeletePageAttach("share",BookID, PageNumber,Attach.getAttachImage());
                    }
                }
            }

            if (AttachCount > 0) {
                // A removed attachment above resets the page's flag; the listed ones set it again.
                mDataBase.UpdateAttachPageShare(PageNumber, BookID, "1");
                for (int j = 0; j < AttachCount; j++) {
                    PageResponse.mObjPage.ObjAttach mAttach = AttachmentList.get(j);
                    String mAttachID = mAttach.getAttachID();
                    String mAttachImage = mAttach.getAttachName();

                    ObjAttachPage mAttachPage = new ObjAttachPage(mAttachID);

                    if (mAttachPage.getAttachImage().contentEquals("")) {
                        mDataBase.AddAttach(new MstAttach(mAttachID,
                                BookID,
                                PageNumber,
                                "1",
                                mAttachImage));
                    } else {
                        mDataBase.UpdateAttach(new MstAttach(mAttachID,
                                mAttachPage.getBookId(),
                                mAttachPage.getPageNo(),
                                mAttachPage.getOrder(),
                                mAttachPage.getAttachImage()));
                    }

                    // Check Existing Attach Image and Validate Attach Image File By MD5
                    boolean isAttachDownload = false;
                    File FileAttach = new File(mAttachfolder, mAttachImage);
                    if (FileAttach.exists()) {
                        if (!MD5.checkMD5(mAttachImage, FileAttach)) {
                            isAttachDownload = true;
                        }
                    } else {
                        isAttachDownload = true;
                    }

                    // Process for Download Attach Image
                    if(isAttachDownload && isInFolder(mAttachfolder, mAttachImage)) {
                        GetImageFile.onGetPageAttach(BookID, "share",mAttachImage, mAttachfolder,null);
                    }
                }
            }
        }

        // Runs once after the whole shared list has been processed.
        if (mSuccessAction != null) {
            mSuccessAction.run();
        }
    }

    /**
     * Stores only the first page of the list as a new private row with attach flag "0", without
     * checking for an existing row; an empty list throws on get(0). It relies on mPagefolder from
     * an earlier onGetPageList, and the callback goes to the single-image download, or runs at
     * once when the hash fails the folder check.
     */
    static void onPrivatePageSingle(List<PageResponse.mObjPage> mPrivatePageList, String BookID,Runnable mSuccessAction) {

        // Store the first page of the list
        PageResponse.mObjPage mPage = mPrivatePageList.get(0);
        String PageNumber = mPage.getPage();
        String PageHash = mPage.getHashPage();
        String Bookmark = mPage.getBookmark();
        String Tag = mPage.getTag();
        String Shared = mPage.getShared();

        mDataBase.addPage(new MstPagePrivate(PageNumber,
                PageHash,
                Bookmark,
                BookID,
                Tag,
                "",
                Shared,
                "0",
                "",
                ""));
        // Download Page Image
        if (isInFolder(mPagefolder, PageHash)) {
            GetImageFile.onGetPageImageSingle(BookID,"private", PageHash, mPagefolder,mSuccessAction);
        } else if (mSuccessAction != null) {
            mSuccessAction.run();
        }
    }

    /**
     * True only when the file formed from folder and name resolves, after canonicalisation, to a
     * path under folder; for example folder /a/books/12 with name ../13/x resolves to
     * /a/books/13/x and is rejected.
     */
    private static boolean isInFolder(File folder, String name) {
        if (name == null) {
            // A null name has no file to check, so it is treated as outside the folder.
            return false;
        }
        try {
            // The trailing separator stops a sibling whose name starts with the same text, such as
            // /a/books/123, from passing the check for /a/books/12.
            String base = folder.getCanonicalPath() + File.separator;
            return new File(folder, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If a canonical path cannot be resolved, the name is rejected rather than used.
            return false;
        }
    }

    /**
     * Deletes one page's row from the table chosen by mBookType, then its image file; an unknown
     * type skips the row but still deletes the file.
     */
    public static void DeleteBookPage(String mBookType, String BookCode,String PageNumber,String PageHash) {

        // Delete Page from Database
        switch (mBookType) {
            case "private":
                mDataBase .DeletePageByBookAndPage(PageNumber,BookCode);
                break;

            case "public":
                mDataBase .DeletePublicPageByBookAndPage(PageNumber,BookCode);
                break;

            case "share":
                mDataBase .DeleteSharePageByBookAndPage(PageNumber,BookCode);
                break;
        }

        // Delete Page Image File when Page Not Exists
        mUserinfo = new ObjUser();
        // The folder is rebuilt from a fresh user lookup instead of mPagefolder, so it can be
        // called without a prior onGetPageList.
        File PageImageFolder = new File(mFileClass.GetAppDirectory()  +  "/content/" + mUserinfo.getUserId() + "/books/" + BookCode);
        File FilePageImage = new  File(PageImageFolder,PageHash);
        // The file is removed only if the hash stays inside the book folder and the file exists.
        if (isInFolder(PageImageFolder, PageHash) && FilePageImage.exists()) {
            String PathDelete = FilePageImage.toString();
            mFileClass.deleteFiles(PathDelete);
        }

    }

    /**
     * Removes the page's attachment rows, resets the page's attach flag to "0" in the table chosen
     * by mBookType, and deletes the named file from the user's attach folder.
     */
    public static void DeletePageAttach(String mBookType, String BookCode,String PageNumber,String AttachName) {

        // Delete Page Attach from Database
        List<MstAttach> AttachList = mDataBase.GetAttachByBookIDAndPageNumber(BookCode,PageNumber);
        if (AttachList.size() > 0) {
            // The delete is keyed by page and book only, and runs only when the lookup finds at
            // least one row.
            mDataBase.DeleteAttach(PageNumber, BookCode);
        }

        // An unknown type leaves every flag as it was but still deletes the rows and the file.
        switch (mBookType) {
            case "private":
                mDataBase.UpdateAttachPage(PageNumber, BookCode,"0");
                break;

            case "public":
                mDataBase.UpdateAttachPagePublic(PageNumber, BookCode,"0");
                break;

            case "share":
                mDataBase.UpdateAttachPageShare(PageNumber, BookCode,"0");
                break;
        }

        // Delete Page Attach File when Page Not Exists
        mUserinfo = new ObjUser();
        // Rebuilt from a fresh user lookup, matching the attach folder made in onGetPageList for
        // the same user.
        File PageAttachFolder = new File(mFileClass.GetAppDirectory()  +  "/content/" + mUserinfo.getUserId() + "/books/attach");
        File FilePageAttach = new  File(PageAttachFolder,AttachName);
        // Deleted only when the name stays inside the attach folder and the file exists.
        if (isInFolder(PageAttachFolder, AttachName) && FilePageAttach.exists()) {
            String PathDelete = FilePageAttach.toString();
            mFileClass.deleteFiles(PathDelete);
        }

    }
}
