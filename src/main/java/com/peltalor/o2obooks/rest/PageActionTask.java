/*
 * Sends page actions for a book (delete, bookmark, image and attachment upload, page-number edit,
 * share and unshare) to the server, and copies successful results into the local database and
 * encrypted image files. Each public method that sends a request first reloads the user's auth
 * token and id into static fields, then enqueues an asynchronous call whose callback branches on
 * the result state: 200 usually ends by running the caller's success Runnable, 401 hands the
 * auth-expired Runnable to GetInfoTask.onRequestAuth, and most other states show an error dialog.
 * Uploads use a separate multipart client and parse the raw body with Gson. A new private page is
 * stored by UpdateAndSavePage, sometimes only after EditPageDialog and onUpdatepagenumber settle
 * its number, and then the user is asked whether to take another page.
 */
package com.peltalor.o2obooks.rest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.peltalor.o2obooks.GlobalApplication;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.activity.ReadBookActivity;
import com.peltalor.o2obooks.adapter.ShareListAdapter;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstAttach;
import com.peltalor.o2obooks.database.MstPagePrivate;
import com.peltalor.o2obooks.database.MstPagePublic;
import com.peltalor.o2obooks.database.MstPageShare;
import com.peltalor.o2obooks.database.MstSharePage;
import com.peltalor.o2obooks.object.ObjShare;
import com.peltalor.o2obooks.object.ObjShareLog;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.GeneralResponse;
import com.peltalor.o2obooks.response.ShareResponse;
import com.peltalor.o2obooks.response.UploadAttachResponse;
import com.peltalor.o2obooks.response.UploadResponse;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.ClassImage;
import com.peltalor.o2obooks.utility.MD5;
import com.peltalor.o2obooks.utility.Utility;
import com.peltalor.o2obooks.view.CustomDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * All members are static, so the class works as a set of functions that share one client, one
 * database handler and the cached credential fields below. Callers pass behaviour in as Runnables;
 * most of them are null-checked before being run.
 */
public class PageActionTask {

    /**
     * Client for the plain form requests (delete, bookmark, share, unshare, remove attachment,
     * page number); the multipart uploads build their own client from UploadApiClient instead.
     */
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
    /**
     * Credentials cached when the class loads and overwritten at the start of every request
     * method, so a callback reads whatever values the most recent call left here.
     */
    private static ObjUser mUserinfo = new ObjUser();
    private static String UserAuth = mUserinfo.getUserAuth();
    private static String UserID = mUserinfo.getUserId();
    /**
     * Single database handler shared by every local read and write in this class.
     */
    private static DatabaseHandler mDataBase = new DatabaseHandler();
    /**
     * Timer state for the delayed take-another-page prompt; showDialogTask must be rebuilt before
     * each schedule, because a TimerTask that has already been scheduled can't be scheduled again.
     */
    private static Timer mShowDialogTimer;
    private static TimerTask showDialogTask;
    /**
     * Built with no Looper argument, so it posts to the thread that first loaded this class; the
     * timer thread uses it to get back there before showing a dialog.
     */
    private static Handler showDialogHandler = new Handler();
    private static long showDialogDelay = 6000;
    /**
     * Folder paths are filled in by UpdateAndSavePage and UpdateAndSaveEdit and kept in static
     * fields between calls.
     */
    private static String AppDirectory;
    private static File mContentFolder, mUserContentFolder, mBooksFolder, mPagefolder;

    /**
     * Page Delete
     **/
    public static void onDeletePage(final Context mContext, String BookID, String Type, String PageNo, final Runnable mSuccessAction, final Runnable mAuthExp) {

        // Reload the credentials on each call so a token refreshed after a 401 is picked up by the
        // next request.
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        // The loading dialog stays up until the callback dismisses it on every branch, including
        // the failure path.
        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        Call<GeneralResponse> ServiceCall = service.postDeletePage (UserAuth, UserID, BookID, Type, PageNo);
        ServiceCall.enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                GeneralResponse Result = mResponse.body();
                // An empty body is routed through onFailure(null), so the user sees the same
                // G00004 message as for a network failure.
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                switch(ResultCode) {
                    // After the caller's success action, the storage usage is fetched again, since
                    // deleting a page frees space on the server.
                    case 200 :
                        mLoadingDialog.dismiss();
                        if(mSuccessAction != null)
                            mSuccessAction.run();

                        GetInfoTask.onGetStorageInfo();
                        break;

                    // The auth-expired action is passed on rather than run here;
                    // GetInfoTask.onRequestAuth decides when it runs.
                    case 401 :
                        GetInfoTask.onRequestAuth(mAuthExp);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                        mLoadingDialog.dismiss();

                        GeneralResponse.mObjGeneral mErrorResult = Result.getResultData();
                        String FailedCode = mErrorResult.getmCode();
                        // The server's error code is used as a string resource name. A code with
                        // no string of the same name shows G00001.
                        CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Transport errors show the string resource named G00004, looked up by name at run
                // time rather than through R.string.
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });
    }

    /**
     * Page Bookmark
     **/
    public static void onBookmarkPage(final Context mContext, String BookID, String Type, String PageNo, String PageHash, String Bookmark, final Runnable mSuccessAction, final Runnable mAuthExp) {

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        // Bookmarking shows no progress dialog and no error dialog, so it runs quietly in the
        // background.
        Call<GeneralResponse> ServiceCall = service.postPageBookmark (UserAuth, UserID, BookID, Type, PageNo, PageHash, Bookmark);
        ServiceCall.enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                GeneralResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }

                int ResultCode = Result.getResultState();
                switch(ResultCode) {
                    case 200 :
                        if(mSuccessAction != null)
                            mSuccessAction.run();
                        break;

                    case 401 :
                        GetInfoTask.onRequestAuth(mAuthExp);
                        break;

                    // Any other result state is ignored: no dialog, and the success action is not
                    // run.
                    default:
                        break;
                }
            }

            // A transport failure or empty body also ends here with no feedback to the user.
            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Page Upload Attachment
     **/
    public static void UploadPageAttachment(final Context mContext, final String mBookCode, final String mBookType, final String mPageNumber, final byte[] mBitmapData, final String mFileName, final Runnable mSuccessAction, final Runnable mFailedAction, final Runnable mAuthExp) {

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        // Uploads go through UploadApiService, and its callbacks use the retrofit2 types instead
        // of the older Callback used by the form requests.
        UploadApiService apiService = UploadApiClient.getClient().create(UploadApiService.class);
        final ProgressDialog mUploadDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.sending));

        // The bitmap bytes are written to a file first, because the multipart body is built from a
        // File.
        File FileSource = ClassImage.createFileFromBitmap(mBitmapData, mFileName);
        Map<String, RequestBody> requestBodyMap = new HashMap<>();
        requestBodyMap.put("id", RequestBody.create(MediaType.parse("text/plain"), UserID));
        requestBodyMap.put("book_id", RequestBody.create(MediaType.parse("text/plain"), mBookCode));
        requestBodyMap.put("type", RequestBody.create(MediaType.parse("text/plain"), mBookType));
        requestBodyMap.put("page_no", RequestBody.create(MediaType.parse("text/plain"), mPageNumber));
        // The map key carries a filename parameter after the field name, so a part header written
        // as name="<key>" comes out as name="userfile"; filename="<mFileName>".
        String fileName = "userfile\"; filename=\"" + mFileName;
        RequestBody Body = RequestBody.create(MediaType.parse("multipart/form-data"),  FileSource);

        requestBodyMap.put(fileName, Body);
        retrofit2.Call<ResponseBody> mRequest = apiService.postUploadAttachment(UserAuth, requestBodyMap);

        mRequest.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> mResponse) {
                try {
                    UploadAttachResponse.ObjUploadAttach mObjectResult;
                    // The raw body is read as a string and parsed with Gson here; reading it can
                    // throw the IOException handled below.
                    String StrResponse = mResponse.body().string();

                    Gson mGsonUploadResponse = new Gson();
                    UploadAttachResponse Result = mGsonUploadResponse.fromJson(StrResponse, UploadAttachResponse.class);

                    int ResultCode = Result.getResultState();
                    mObjectResult = Result.getResultData();

                    switch(ResultCode) {
                        case 200 :
                            // The attachment is saved locally and the success action runs inside
                            // UpdateAndSaveAttachment before the sending dialog is dismissed.
                            UpdateAndSaveAttachment(mBitmapData, mObjectResult, mBookCode, mPageNumber, mSuccessAction);

                            mUploadDialog.dismiss();
                            GetInfoTask.onGetStorageInfo();
                            break;

                        // On 401 both the re-auth request and the caller's failure action run, so
                        // the caller can undo any pending attachment state.
                        case 401 :
                            mUploadDialog.dismiss();
                            GetInfoTask.onRequestAuth(mAuthExp);
                            if(mFailedAction != null)
                                mFailedAction.run();
                            break;

                        // The error code comes from the parsed result data and is turned into a
                        // message by Utility.errorMessage.
                        default:
                            mUploadDialog.dismiss();

                            if(mFailedAction != null)
                                mFailedAction.run();

                            String FailedCode = mObjectResult.getErrorCode();
                            CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                            break;
                    }

                } catch (IOException e) {
                    // A body that can't be read is reported as a connection error, the same as a
                    // transport failure.
                    mUploadDialog.dismiss();

                    if(mFailedAction != null)
                        mFailedAction.run();

                    CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(R.string.msg_conection_error));
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                // The failure action runs before the dialog is dismissed and the message is shown.
                if(mFailedAction != null)
                    mFailedAction.run();

                mUploadDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(R.string.msg_conection_error));
            }
        });
    }

    /**
     * Update Attachment to Temporary Table After Upload to Server
     **/
    private static void UpdateAndSaveAttachment(byte[] mBitmapData, UploadAttachResponse.ObjUploadAttach mObjectAttach, String mBookCode, String mPageNumber, Runnable mSuccess) {

        /*Save Attachment after upload*/
        String mAttachID = mObjectAttach.getAttachID();
        String mAttachHash = mObjectAttach.getAttachHash();

        // The attach folder sits under content/<user id>/books; mkdir creates only this last
        // level, so the parent folders must already exist.
        File mAttachfolder = new File(ClassFile.GetAppDirectory() + "/content/" + mUserinfo.getUserId() + "/books", "attach");
        if (!mAttachfolder.exists())
            mAttachfolder.mkdir();

        // The image is stored encrypted under the server's attachment hash, which later local
        // lookups use as its file name.
        MD5.SaveImageEncrypt(mBitmapData, mAttachHash, mAttachfolder);

        /*Save Into Temporary Table*/
        List<MstAttach> attachData = mDataBase.GetAttachByID(mAttachID);
        // When an attachment with this id is already known, its row is updated and the old image
        // file, named by the stored image value, is deleted after the new one was written.
        if(attachData.size()>0){
            mDataBase.UpdateAttach(new MstAttach(mAttachID, mBookCode, mPageNumber, "1", mAttachHash));
            MstAttach mAttachment = attachData.get(0);
            String AttachImage =mAttachment.getAttachImage();
            File FilePageAttach = new File(ClassFile.GetAppDirectory() + "/content/" + mUserinfo.getUserId()+"/books/attach", AttachImage);
            if(FilePageAttach.exists()){
                String PathDelete = FilePageAttach.toString();
                ClassFile.deleteFiles(PathDelete);
            }
        }else {
            // For a new attachment the row is added and the page's attach flag is set to "1" so
            // the page shows that it has an attachment.
            mDataBase.AddAttach(new MstAttach(mAttachID, mBookCode, mPageNumber, "1", mAttachHash));
            mDataBase.UpdateAttachPage(mPageNumber, mBookCode, "1");
        }

        if(mSuccess != null)
            mSuccess.run();
    }
    
    /**
     * Page Upload Image
     **/
    public static void UploadPageImage(final Context mContext, final String mBookCode, final String mBookType, final byte[] mBitmapData,
                                       final Runnable mSuccessAction, final Runnable mFinishAction,
                                       final Runnable mTakeAgain, final Runnable mBacktoRead,
                                       final Runnable mAuthExp, final boolean isAuto) {

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        UploadApiService apiService = UploadApiClient.getClient().create(UploadApiService.class);

        // The upload file name is a 14-digit timestamp plus ".JPG", so two uploads in the same
        // second share a name.
        String mFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".JPG";

        File FileSource = ClassImage.createFileFromBitmap(mBitmapData, mFileName);

        Map<String, RequestBody> requestBodyMap = new HashMap<>();
        requestBodyMap.put("id", RequestBody.create(MediaType.parse("text/plain"), UserID));
        requestBodyMap.put("book_id", RequestBody.create(MediaType.parse("text/plain"), mBookCode));
        // No page number is sent; the server returns the page number it assigns, or -1 when the
        // user must choose one.
        requestBodyMap.put("type", RequestBody.create(MediaType.parse("text/plain"), mBookType));

        String fileName = "userfile\"; filename=\"" + mFileName;
        RequestBody Body = RequestBody.create(MediaType.parse("multipart/form-data"),  FileSource);

        requestBodyMap.put(fileName, Body);
        retrofit2.Call<ResponseBody> mRequest = apiService.postUploadPage(UserAuth, requestBodyMap);

        mRequest.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> mResponse) {
                try {
                    String StrResponse = mResponse.body().string();

                    Gson mGsonUploadResponse = new Gson();
                    UploadResponse Result = mGsonUploadResponse.fromJson(StrResponse, UploadResponse.class);

                    int ResultCode = Result.getResultState();
                    UploadResponse.mObjUpload ResultData;


                    switch(ResultCode) {
                        case 200 :
                            ResultData = Result.getResultData();

                            // A page number of -1 means no number was settled: the finish action
                            // closes the caller's waiting state and EditPageDialog asks the user
                            // for a number, which onUpdatepagenumber then sends before the page is
                            // saved.
                            if(ResultData.getPageNo().contentEquals("-1")) {
                                if(mFinishAction != null)
                                    mFinishAction.run();

                                 // The book type is passed as "private" here whatever mBookType
                                 // holds.
                                 EditPageDialog(mContext, mBitmapData, ResultData, mBookCode, "private", mSuccessAction, mTakeAgain, mBacktoRead, mAuthExp, isAuto);
                            } else {
                                // Only private books are written to the local page table; share
                                // and public uploads leave local storage unchanged.
                                switch (mBookType) {
                                    case "private" :
                                        UpdateAndSavePage(mContext, mBitmapData, ResultData, mBookCode, ResultData.getPageNo(), mSuccessAction, mTakeAgain, mBacktoRead, mAuthExp, isAuto);
                                        break;
                                    case "share" :

                                        break;
                                    case "public" :

                                        break;
                                }
                                // Storage usage is refreshed only when the server gave a page
                                // number; the -1 path refreshes nothing.
                                GetInfoTask.onGetStorageInfo();
                            }
                            break;

                        case 401 :
                            GetInfoTask.onRequestAuth(mAuthExp);

                            if(mFinishAction != null)
                                mFinishAction.run();

                            break;

                        // mTakeAgain is handed to the error dialog as its action, so the error
                        // leads back into taking a photo.
                        default:
                            if(mFinishAction != null)
                                mFinishAction.run();

                            UploadResponse.mObjUpload mErrorResult = Result.getResultData();
                            String FailedCode = mErrorResult.getErrorCode();
                            CustomDialog.InformationWithAction(mContext, Utility.errorMessage(mContext, FailedCode), mTakeAgain);
                            break;
                    }

                } catch (IOException e) {
                    // A body that can't be read is reported as a connection error and also leads
                    // back to mTakeAgain through the dialog.
                    if(mFinishAction != null)
                        mFinishAction.run();

                    CustomDialog.InformationWithAction(mContext, mContext.getResources().getString(R.string.msg_conection_error), mTakeAgain);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if(mFinishAction != null)
                    mFinishAction.run();

                CustomDialog.InformationWithAction(mContext, mContext.getResources().getString(R.string.msg_conection_error), mTakeAgain);
            }
        });
    }

    /**
     * Page Remove Attachment
     **/
    public static void onRemoveAttach(final Context mContext, String BookID, String Type, String AttachID, final Runnable mSuccessAction, final Runnable mAuthExp) {

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));

        Call<GeneralResponse> ServiceCall = service.removeAttachPage (UserAuth, UserID, BookID, Type , AttachID);
        ServiceCall.enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                GeneralResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                switch(ResultCode) {
                    case 200 :
                        mLoadingDialog.dismiss();
                        if(mSuccessAction != null)
                            mSuccessAction.run();
                        break;

                    case 401 :
                        GetInfoTask.onRequestAuth(mAuthExp);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                        mLoadingDialog.dismiss();

                        GeneralResponse.mObjGeneral mErrorResult = Result.getResultData();
                        String FailedCode = mErrorResult.getmCode();

                        // The code E33004 is handled like a success, so the caller's success
                        // action runs and no dialog is shown.
                        if(FailedCode.contentEquals("E33004")) {
                            if(mSuccessAction != null)
                                mSuccessAction.run();
                        } else {
                            CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });
    }

    /**
     * Asks whether to take another page; Yes runs mTakeAgain and No runs mBacktoRead. Called
     * directly in auto mode and from the timer task otherwise.
     */
    public static void UploadSucces(Context mContext, final Runnable mTakeAgain, final Runnable mBacktoRead) {

        CustomDialog.ConfirmationDialog(mContext, mContext.getResources().getString(R.string.label_information)
                , mContext.getResources().getString(R.string.confirmation_take_again)
                , mContext.getResources().getString(R.string.button_yes), mTakeAgain
                , mContext.getResources().getString(R.string.button_no), mBacktoRead);
    }

    /**
     * Private Page List
     **/
    public static String[] GetPrivatePageIndex(String mBookCode) {
        List<MstPagePrivate> data;

        // Collects the page numbers of a book's private pages in the order the database returns
        // them; a book with no pages gives an empty array.
        ArrayList<String> stringArrayList = new ArrayList<>();
        stringArrayList.clear();
        data = mDataBase.getPagebyBookCode(mBookCode);
        for (MstPagePrivate pr : data) {
            stringArrayList.add(pr.getPagenumber());
        }

        // The resulting positions are what UpdateAndSavePage and UpdateAndSaveEdit use to compute
        // the book's current page index.
        String[] StringPage = stringArrayList.toArray(new String[stringArrayList.size()]);
        return StringPage;
    }

    /**
     * Public Page List
     **/
    public static String[] GetPublicPageIndex(String mBookCode) {
        List<MstPagePublic> data;

        // Same as GetPrivatePageIndex, but reads the public page table.
        ArrayList<String> stringArrayList = new ArrayList<>();
        stringArrayList.clear();
        data = mDataBase.getPublicPagebyBookCode(mBookCode);
        for (MstPagePublic pr : data) {
            stringArrayList.add(pr.getPagenumber());
        }

        String[] StringPage = stringArrayList.toArray(new String[stringArrayList.size()]);
        return StringPage;
    }

    /**
     * Share Page List
     **/
    public static String[] GetSharePageIndex(String mBookCode) {
        List<MstPageShare> data;

        // Same as GetPrivatePageIndex, but reads the share page table.
        ArrayList<String> stringArrayList = new ArrayList<>();
        stringArrayList.clear();
        data = mDataBase.getSharePagebyBookCode(mBookCode);
        for (MstPageShare pr : data) {
            stringArrayList.add(pr.getPagenumber());
        }

        String[] StringPage = stringArrayList.toArray(new String[stringArrayList.size()]);
        return StringPage;
    }

    /**
     * Update Page to Temporary Table After Upload to Server
     **/
    private static void UpdateAndSavePage(Context mContext, byte[] mBitmapData, UploadResponse.mObjUpload mData, String mBookCode, final String mPageNumber, final Runnable mSuccessAction, final Runnable mTakeAgain, final Runnable mBacktoRead, final Runnable mAuthExp, boolean isAuto) {

        // The new hash names the encrypted image file and goes into the page row together with the
        // server's page tag.
        String mPageHash = mData.getPageHash();
        String mPageTag = mData.getPageTag();

        List<MstPagePrivate> ListPrivatePage;
        int indexPage = 0;

        // The folder chain is built one level at a time (content, user id, books, book code)
        // because mkdir creates only the last folder of a path.
        AppDirectory = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + GlobalApplication.getContext().getPackageName();
        mContentFolder = new File(AppDirectory, "content");
        if (!mContentFolder.exists()) {
            mContentFolder.mkdir();
        }

        mUserContentFolder = new File(AppDirectory + "/content", UserID);
        if (!mUserContentFolder.exists()) {
            mUserContentFolder.mkdir();
        }

        mBooksFolder = new File(AppDirectory + "/content/" + UserID, "books");
        if (!mBooksFolder.exists()) {
            mBooksFolder.mkdir();
        }

        // The book folder holds the encrypted page images named by their hashes.
        mPagefolder = new File(AppDirectory + "/content/" + UserID + "/books", mBookCode);
        if(!mPagefolder.exists())
            mPagefolder.mkdir();

        // The image is written before any old file is deleted, so the page always has a stored
        // image during the swap.
        MD5.SaveImageEncrypt(mBitmapData, mPageHash, mPagefolder);
        ListPrivatePage = mDataBase.getPagebyBookCodeAndPage(mPageNumber, mBookCode);

        // Existing rows for this page keep their bookmark, group, share and attach state, owner
        // and share date; only the hash and tag are replaced, and the file named by the old hash
        // is deleted.
        if(ListPrivatePage.size() > 0) {
            for (MstPagePrivate PrivatePage : ListPrivatePage) {
                mDataBase.UpdatePage(new MstPagePrivate(mPageNumber, mPageHash, PrivatePage.getBookmark(), mBookCode, mPageTag, PrivatePage.getPagegroup(), PrivatePage.getSharestate(), PrivatePage.getAttachstate(), PrivatePage.getOwner(), PrivatePage.getSharedate()));
                File OldPage = new File(mPagefolder, PrivatePage.getPagehash());
                if (OldPage.exists()) {
                    String path = mPagefolder + "/" + PrivatePage.getPagehash();
                    ClassFile.deleteFiles(path);
                }
            }
        } else {
            // A new page starts unbookmarked, in group "0", unshared, with no attachment and an
            // empty owner and share date.
            mDataBase.addPage(new MstPagePrivate(mPageNumber, mPageHash, "0", mBookCode, mPageTag, "0", "0", "0", "", ""));
        }

        /*Get Private Page Index*/
        String[] getpage = GetPrivatePageIndex(mBookCode);
        // Finds the page's position among the book's private pages, for example pages "1","3","7"
        // and page "7" give 2; if the number is not found the index stays 0.
        for (int i = 0; i < getpage.length; i++) {
            if (getpage[i].contentEquals(mPageNumber)) {
                indexPage = i;
                break;
            }
        }
        // The position is stored as a string so the reader can open the book at the page just
        // saved.
        mDataBase.UpdatePrivateBookIndex(mBookCode, String.valueOf(indexPage));

        // The success action runs before the take-another-page prompt, whichever mode is used.
        if(mSuccessAction != null) {
            mSuccessAction.run();
        }

        // Auto mode asks at once whether to take another page. Manual mode waits showDialogDelay,
        // 6000 ms, before asking.
        if(isAuto) {
            UploadSucces(mContext, mTakeAgain, mBacktoRead);
        } else {
            // A new Timer is made for each manual upload, and showDialogTask must run first so the
            // field holds a fresh task to schedule.
            mShowDialogTimer = new Timer();
            showDialogTask(mContext, mData, mBookCode, mTakeAgain, mBacktoRead);
            mShowDialogTimer.schedule(showDialogTask, showDialogDelay);
        }
    }

    /**
     * Builds the TimerTask and stores it in the static field that the caller schedules straight
     * after; mData and mBookCode are accepted but not used inside the task.
     */
    private static void showDialogTask(final Context mContext, UploadResponse.mObjUpload mData, final String mBookCode, final Runnable mTakeAgain, final Runnable mBacktoRead) {
        showDialogTask = new TimerTask() {
            public void run() {
                // The timer runs on its own thread, so the dialog is posted through
                // showDialogHandler instead of being shown directly.
                showDialogHandler.post(new Runnable() {
                    public void run() {
                        UploadSucces(mContext, mTakeAgain, mBacktoRead);
                    }
                });
            }
        };
    }

    /**
     * Share Email Page
     **/
    public static void onShareEmail(final Context mContext, String BookID, String PageNo, String Email, String Language, String PageHash, final Runnable mSuccessAction, final Runnable mAuthExp) {

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        // The page hash is sent along with the recipient email and language.
        Call<ShareResponse> ServiceCall = service.postPageShareEmail (UserAuth, UserID, BookID, PageNo, Email, Language, PageHash);
        ServiceCall.enqueue(new Callback<ShareResponse>() {
            @Override
            public void onResponse(Response<ShareResponse> mResponse) {
                ShareResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                switch(ResultCode) {
                    case 200 :
                        mLoadingDialog.dismiss();

                        int mCount;
                        ObjShareLog ShareLog;
                        ObjShare mShare;

                        /*Show Share List*/
                        List<ObjShareLog> mLogResult = Result.getResultData().getLog();
                        // Each log entry becomes a list row with its destination, marked
                        // SHARE_SUCCESS when its state is 200 and SHARE_FAILED otherwise; an empty
                        // log gives an empty list.
                        mCount = mLogResult.size();
                        List<ObjShare> mShareList = new ArrayList<>();
                        for(int i=0; i<mCount; i++){
                            ShareLog = mLogResult.get(i);
                            mShare = new ObjShare();
                            mShare.setEmail(ShareLog.getDest());
                            if(ShareLog.getState() == 200){
                                mShare.setState("SHARE_SUCCESS");
                            } else {
                                mShare.setState("SHARE_FAILED");
                            }
                            mShareList.add(mShare);
                        }

                        ShareListAdapter mShareAdapter = new ShareListAdapter(mContext, mShareList, "VIEW_PAGE");
                        // The result list is put straight into the static recycler of
                        // ReadBookActivity, so that view must exist when this callback runs.
                        ReadBookActivity.mRecyclerShare.setAdapter(mShareAdapter);

                        if(mSuccessAction != null)
                            mSuccessAction.run();

                        break;

                    case 401 :
                        GetInfoTask.onRequestAuth(mAuthExp);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                        mLoadingDialog.dismiss();

                        ShareResponse.mObjShare mErrorResult = Result.getResultData();
                        String FailedCode = mErrorResult.getmCode();
                        CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });
    }

    /**
     * Page Upload Image Edit
     **/
    public static void UploadPageEdit(final Context mContext, final String mBookCode, final String mBookType, final String mPageNumber, final String mPageHash, final byte[] mBitmapData,
                                      final Runnable mSuccess, final Runnable mFailed, final Runnable mAuthExp) {

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        UploadApiService apiService = UploadApiClient.getClient().create(UploadApiService.class);
        final ProgressDialog mUploadDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.sending));

        // Edited pages get a timestamp file name, as in UploadPageImage.
        String mFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".JPG";
        File FileSource = ClassImage.createFileFromBitmap(mBitmapData, mFileName);

        Map<String, RequestBody> requestBodyMap = new HashMap<>();
        requestBodyMap.put("id", RequestBody.create(MediaType.parse("text/plain"), UserID));
        requestBodyMap.put("book_id", RequestBody.create(MediaType.parse("text/plain"), mBookCode));
        requestBodyMap.put("type", RequestBody.create(MediaType.parse("text/plain"), mBookType));
        // Unlike the first upload, the edit sends the current page hash so the server can tell
        // which page it replaces.
        requestBodyMap.put("page_hash", RequestBody.create(MediaType.parse("text/plain"), mPageHash));
        String fileName = "userfile\"; filename=\"" + mFileName;
        RequestBody Body = RequestBody.create(MediaType.parse("multipart/form-data"),  FileSource);

        requestBodyMap.put(fileName, Body);
        retrofit2.Call<ResponseBody> mRequest = apiService.postUploadEdit(UserAuth, requestBodyMap);

        mRequest.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> mResponse) {
                try {
                    String StrResponse = mResponse.body().string();

                    Gson mGsonUploadResponse = new Gson();
                    UploadResponse Result = mGsonUploadResponse.fromJson(StrResponse, UploadResponse.class);

                    int ResultCode = Result.getResultState();
                    UploadResponse.mObjUpload ResultData, mErrorResult;

                    switch(ResultCode) {
                        case 200 :
                            ResultData = Result.getResultData();
                            // Only private books update local storage; for share and public the
                            // dialog is closed and storage refreshed with no local write.
                            switch (mBookType) {
                                case "private" :
                                    String mPageHash = ResultData.getPageHash();
                                    UpdateAndSaveEdit(mBitmapData, mPageHash, mBookCode, mPageNumber, mSuccess);
                                    break;
                                case "share" :

                                    break;
                                case "public" :

                                    break;
                            }

                            mUploadDialog.dismiss();
                            GetInfoTask.onGetStorageInfo();
                            break;

                        case 401 :
                            GetInfoTask.onRequestAuth(mAuthExp);
                            mUploadDialog.dismiss();
                            break;

                        default:
                            mUploadDialog.dismiss();

                            mErrorResult = Result.getResultData();
                            String FailedCode = mErrorResult.getErrorCode();
                            // The error message's dialog runs mFailed as its action, so the caller
                            // can return to its editing state.
                            CustomDialog.InformationWithAction(mContext, Utility.errorMessage(mContext, FailedCode), mFailed);
                            break;
                    }

                } catch (IOException e) {
                    mUploadDialog.dismiss();
                    CustomDialog.InformationWithAction(mContext, mContext.getResources().getString(R.string.msg_conection_error), mFailed);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                mUploadDialog.dismiss();
                CustomDialog.InformationWithAction(mContext, mContext.getResources().getString(R.string.msg_conection_error), mFailed);
            }
        });
    }

    /**
     * Update Edited Page to Temporary Table After Upload to Server
     **/
    private static void UpdateAndSaveEdit(byte[] mBitmapData, String mPageHash, String mBookCode, String mPageNumber, Runnable mSuccess) {

        // Unlike UpdateAndSavePage, no folders are created here, and the file under the old hash
        // is not deleted.
        mPagefolder = new File(ClassFile.GetAppDirectory() + "/content/" + UserID + "/books", mBookCode);
        MD5.SaveImageEncrypt(mBitmapData, mPageHash, mPagefolder);

        // Only the hash of the existing row changes; bookmark, tag, share and attach state are
        // left as they were.
        mDataBase.UpdateHash(mPageNumber, mBookCode, mPageHash);

        // Recomputes the page's position as in UpdateAndSavePage, falling back to 0 when the
        // number is not found.
        String[] getpage = GetPrivatePageIndex(mBookCode);
        int indexPage = 0;
        for (int i = 0; i < getpage.length; i++) {
            if (getpage[i].contentEquals(mPageNumber)) {
                indexPage = i;
                break;
            }
        }

        mDataBase.UpdatePrivateBookIndex(mBookCode, String.valueOf(indexPage));

        if(mSuccess != null)
            mSuccess.run();
    }
    
    /**
     * Share Page to other user in O2O
     **/
    public static void onShareO2O(final Context mContext, final String BookID, final String PageNumber, String Email, String Language, final Runnable mSuccessAction, final Runnable mAuthExp) {

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        Call<ShareResponse> ServiceCall = service.postPageShareO2O (UserAuth, UserID, BookID, PageNumber, Email, Language);
        ServiceCall.enqueue(new Callback<ShareResponse>() {
            @Override
            public void onResponse(Response<ShareResponse> mResponse) {
                ShareResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                switch(ResultCode) {
                    case 200 :
                        mLoadingDialog.dismiss();

                        int mCount;
                        ObjShareLog ShareLog;
                        ObjShare mShare;
                        // One timestamp, taken when the response arrives, is used for every share
                        // recorded from this response.
                        String mShareDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                        /*Show Share List*/
                        List<ObjShareLog> mLogResult = Result.getResultData().getLog();
                        mCount = mLogResult.size();
                        List<ObjShare> mShareList = new ArrayList<>();
                        for(int i=0; i<mCount; i++){
                            ShareLog = mLogResult.get(i);
                            mShare = new ObjShare();
                            mShare.setEmail(ShareLog.getDest());
                            if(ShareLog.getState() == 200){
                                mShare.setState("SHARE_SUCCESS");
                                // Only successful entries are written to the local share table,
                                // with the server's share id and share type.
                                mDataBase.addSharePage(new MstSharePage(ShareLog.getShareID(), BookID, PageNumber, ShareLog.getDest(), mShareDate, ShareLog.getShareType()));
                            } else {
                                mShare.setState("SHARE_FAILED");
                            }
                            mShareList.add(mShare);
                        }

                        ShareListAdapter mShareAdapter = new ShareListAdapter(mContext, mShareList, "VIEW_PAGE");
                        ReadBookActivity.mRecyclerShare.setAdapter(mShareAdapter);

                        if(mSuccessAction != null)
                            mSuccessAction.run();

                        break;

                    case 401 :
                        GetInfoTask.onRequestAuth(mAuthExp);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                        mLoadingDialog.dismiss();

                        ShareResponse.mObjShare mErrorResult = Result.getResultData();
                        String FailedCode = mErrorResult.getmCode();
                        CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });
    }

    /**
     * UnShare Page from other user in O2O
     **/
    public static void onUnShareO2O(final Context mContext, final String BookID, final String PageNo, String UnShareList, final String UnshareAll, final Runnable mSuccessAction, final Runnable mAuthExp) {

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        // UnShareList and UnshareAll are sent as given; on success only the caller's action runs
        // and no local share rows are changed here.
        Call<GeneralResponse> ServiceCall = service.postPageUnShareO2O (UserAuth, UserID, BookID, PageNo, UnShareList, UnshareAll);
        ServiceCall.enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                GeneralResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                switch(ResultCode) {
                    case 200 :
                        mLoadingDialog.dismiss();

                        if(mSuccessAction != null)
                            mSuccessAction.run();

                        break;

                    case 401 :
                        GetInfoTask.onRequestAuth(mAuthExp);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                        mLoadingDialog.dismiss();

                        GeneralResponse.mObjGeneral mErrorResult = Result.getResultData();
                        String FailedCode = mErrorResult.getmCode();
                        CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });
    }

    /**
     * Edit Page Number
     **/
    private static void EditPageDialog(final Context context, final byte[] mBitmapData, final UploadResponse.mObjUpload mData, final String mBookCode, final String BookType, final Runnable mSuccessAction, final Runnable mTakeAgain, final  Runnable mBacktoRead, final Runnable mAuthExp, final boolean isAuto) {
        // Builds a one-field dialog that asks for the page number of an upload whose number was
        // returned as -1.
        LayoutInflater inflater = LayoutInflater.from(context);
        final View alertView = inflater.inflate(R.layout.dialog_edittext, null, true);
        TextView mTitle = (TextView) alertView.findViewById(R.id.MessageTitle);
        final EditText mText = (EditText) alertView.findViewById(R.id.input_text);

        mTitle.setText(context.getResources().getString(R.string.title_edit_pagenumber));

        RelativeLayout mLayout = (RelativeLayout) alertView.findViewById(R.id.dialog_layout);
        // The field starts with the page number the server detected, so the user often only has to
        // confirm it.
        mText.setText(mData.getDetectPage());
        mText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits only and at most two characters, so the value entered is at most 99.
        mText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

        float height = Utility.getScreenHeight();
        float width = Utility.getScreenWidth();
        // The ratio of height to width sets the dialog width on tablets: 768 by 1024 gives 0.75,
        // so half the width (512); 1280 by 800 gives 1.6, so 70 percent (560).
        float screenRatio = height / width;

        if(Utility.isTabletDevice(context)) {
            int widthLayout;

            if(screenRatio<=1.35) {
                widthLayout = (int) (Utility.getScreenWidth() * 0.5);
            } else {
                widthLayout = (int) (Utility.getScreenWidth() * 0.7);
            }

            RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(widthLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
            mLayout.setLayoutParams(Params);
            mTitle.setLayoutParams(Params);
        } else {
            RelativeLayout.LayoutParams Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mTitle.setLayoutParams(Params);
        }

        // The Save button gets a null listener here and a real one in onShow, so a click that
        // fails validation leaves the dialog open instead of closing it.
        final AlertDialog mPopup = new AlertDialog.Builder(context)
                .setView(alertView)
                .setPositiveButton(context.getResources().getString(R.string.button_save),null)
                .create();
        // Not cancelable, so the dialog can only be left by saving a valid number.
        mPopup.setCancelable(false);
        mPopup.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button mButtonSave = mPopup.getButton(AlertDialog.BUTTON_POSITIVE);
                mButtonSave.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        final String PageNumber = mText.getText().toString();
                        if(validate(context, mText, PageNumber)) {
                            // With no network the dialog stays open and a warning is shown, so the
                            // user can retry after reconnecting.
                            if(Utility.isNetworkConnected()) {
                                mPopup.dismiss();
                                onUpdatepagenumber(context, mBitmapData, mData, mBookCode, BookType, PageNumber, mSuccessAction, mTakeAgain, mBacktoRead, mAuthExp, isAuto);
                            }else{
                                CustomDialog.InformationDialog(context, "WARNING", context.getResources().getString(R.string.msg_conection_error));
                            }
                        }
                    }
                });
            }
        });
        mPopup.show();
    }

    /**
     * Sets an error on the field and returns false for empty, zero or out-of-range input.
     */
    private static boolean validate (Context context, EditText mText, String PageNumber) {
        boolean valid = true;

        // The length check comes first so that parseInt is never given an empty string; "00"
        // passes the "0" test but parses to 0 and is rejected, while "05" parses to 5 and is
        // accepted.
        if (PageNumber.length() == 0 || PageNumber.contentEquals("0") || Integer.parseInt(PageNumber) <= 0) {
            mText.setError(context.getResources().getString(R.string.msg_empty_pagenumber));
            valid = false;
        } else if (Integer.parseInt(PageNumber) > 99) {
            mText.setError(context.getResources().getString(R.string.msg_max_pagenumber));
            valid = false;
        }

        return valid;
    }

    /**
     * Update Page Number
     **/
    public static void onUpdatepagenumber(final Context mContext, final byte[] mBitmapData, final UploadResponse.mObjUpload mData, final String mBookCode, String BookType, final String PageNumber, final Runnable mSuccessAction, final Runnable mTakeAgain, final  Runnable mBacktoRead, final Runnable mAuthExp, final boolean isAuto) {

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        // Only the book code, type and chosen number are sent; the image was already uploaded and
        // is saved locally after this succeeds.
        Call<GeneralResponse> ServiceCall = service.postUpdatePageNumber (UserAuth, UserID, mBookCode, BookType, PageNumber);
        ServiceCall.enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                GeneralResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                switch(ResultCode) {
                    case 200 :
                        mLoadingDialog.dismiss();
                        // The page is stored under the user's number, and the normal save path
                        // then shows the take-another-page prompt.
                        UpdateAndSavePage(mContext, mBitmapData, mData, mBookCode, PageNumber, mSuccessAction, mTakeAgain, mBacktoRead, mAuthExp, isAuto);
                        break;

                    case 401 :
                        GetInfoTask.onRequestAuth(mAuthExp);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                        mLoadingDialog.dismiss();
                        // Result data with no usable error code falls back to the G00004 message
                        // instead of letting the callback throw.
                        try {
                            GeneralResponse.mObjGeneral mErrorResult = Result.getResultData();
                            String FailedCode = mErrorResult.getmCode();
                            CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        } catch (Exception e) {
                            CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });
    }
}
