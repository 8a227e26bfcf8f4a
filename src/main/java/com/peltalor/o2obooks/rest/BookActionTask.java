/*
 * Runs book actions against the REST service: create, retitle, delete, share and unshare each show
 * a progress dialog, enqueue one asynchronous call and branch on the result state in the reply.
 * State 200 dismisses the dialog and runs the caller's success Runnable, 401 passes the expiry
 * Runnable to GetInfoTask.onRequestAuth, and any other state shows an error message looked up from
 * the reply's error code. A missing body or a transport failure ends in the generic G00004
 * message. All methods share the static service client and the static credential fields, which
 * each method reloads from a fresh ObjUser before building its call.
 */
package com.peltalor.o2obooks.rest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.adapter.ShareListAdapter;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstShare;
import com.peltalor.o2obooks.fragment.childFragment.PrivateBookFragment;
import com.peltalor.o2obooks.object.ObjShare;
import com.peltalor.o2obooks.object.ObjShareLog;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.GeneralResponse;
import com.peltalor.o2obooks.response.ShareResponse;
import com.peltalor.o2obooks.view.CustomDialog;
import com.peltalor.o2obooks.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class BookActionTask {

    /**
     * Created once when the class loads and reused by every method.
     */
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
    /**
     * Only onShareBook writes through this handler, saving one row per destination the server
     * accepted.
     */
    private static DatabaseHandler mDataBase = new DatabaseHandler();
    /**
     * These three values are read once when the class loads; every public method replaces them
     * with fresh ones before calling the service, so a login or token change made after that is
     * still sent.
     */
    private static ObjUser mUserinfo = new ObjUser();
    private static String UserAuth = mUserinfo.getUserAuth();
    private static String UserID = mUserinfo.getUserId();

    /**
     * Adds a book with the given id and name for the current user. mSuccessAction may be null, in
     * which case a 200 reply only closes the dialog; error code E21005 gets its own dialog that
     * offers a download instead of a plain notice.
     */
    public static void onCreateBook(final Context mContext, final String BookID,
                                    final String mBookName, final Runnable mSuccessAction, final Runnable mAuthExpired){

        // Reloaded here rather than taken from class load, so the auth value and user id match
        // whoever is signed in now.
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        // Shown before the call is queued; every outcome below, including onFailure, dismisses it,
        // so a new branch must do the same or the dialog stays up.
        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.sending));

        Call<GeneralResponse> ServiceCall = service.postAddBook(UserAuth,UserID,BookID,mBookName);

        // enqueue returns at once; the outcome arrives later through one of the two callbacks, so
        // nothing after this line can depend on the reply.
        ServiceCall.enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                GeneralResponse Result = mResponse.body();
                // A reply without a body is treated as a failed call: onFailure runs with a null
                // Throwable, which it never reads, and shows the G00004 message.
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                // This is the state field inside the parsed reply; the switch below branches on
                // it.
                int ResultCode = Result.getResultState();

                switch (ResultCode) {
                    case 200:
                        mLoadingDialog.dismiss();
                        if(mSuccessAction != null){
                            mSuccessAction.run();
                        }

                        break;

                    // The dialog is closed after handing mAuthExpired to onRequestAuth; the book
                    // is not retried here.
                    case 401:
                        GetInfoTask.onRequestAuth(mAuthExpired);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                            mLoadingDialog.dismiss();
                            // The error code doubles as a string resource name. For example,
                            // "E21005" is looked up as R.string.E21005. A code with no string
                            // resource of that name shows G00001.
                            GeneralResponse.mObjGeneral mErrorResult =  Result.getResultData();
                            String FailedCode = mErrorResult.getmCode();
                            // contentEquals compares the whole text, so only the exact code E21005
                            // takes this branch; the download button runs onDownloadOtherApps and
                            // the close button has no action.
                            if(FailedCode.contentEquals("E21005")){
                                CustomDialog.ConfirmationDialog(mContext, "", Utility.errorMessage(mContext, FailedCode), mContext.getResources().getString(R.string.button_donwload), BookActionTask.onDownloadOtherApps(mContext),mContext.getResources().getString(R.string.button_close), null);
                            }else {
                                CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                            }

                        break;
                }
            }
            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                // The message id is resolved by name at run time through getIdentifier, like the
                // error codes above.
                CustomDialog.InformationDialog(mContext, "INFO",mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });

    }

    /**
     * Builds, but does not run, an action that opens a store listing with ACTION_VIEW from the
     * given context; it runs only when the dialog's download button is pressed.
     */
    private static Runnable onDownloadOtherApps(final Context mContext) {

        Runnable aRunnable = new Runnable() {
            @Override
            public void run() {
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.peltalor.o2ojournals"));
                mContext.startActivity(downloadIntent);
            }
        };

        return aRunnable;
    }


    /**
     * Renames a book through putEditBook; the flow matches onCreateBook except that every error
     * code, E21005 included, shows the plain information dialog.
     */
    public static void onUpdateBookTitle(final Context mContext, final String BookID,
                                    final String mBookName, final Runnable mSuccessAction, final Runnable mAuthExpired){

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.sending));

        Call<GeneralResponse> ServiceCall = service.putEditBook(UserAuth,UserID,BookID,mBookName);

        ServiceCall.enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                GeneralResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();

                switch (ResultCode) {
                    case 200:
                        mLoadingDialog.dismiss();
                        if(mSuccessAction != null){
                            mSuccessAction.run();
                        }

                        break;

                    case 401:
                        GetInfoTask.onRequestAuth(mAuthExpired);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                        mLoadingDialog.dismiss();
                        GeneralResponse.mObjGeneral mErrorResult =  Result.getResultData();
                        String FailedCode = mErrorResult.getmCode();
                        CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        break;
                }
            }
            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO",mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });

    }



    /**
     * Deletes a book; BookType is passed to the service unchanged beside the id, and a 200 reply
     * shows a long toast before mSuccessAction runs.
     */
    public static void onDeleteBook(final Context mContext, final String BookID, final String BookType, final Runnable mSuccessAction, final Runnable mExpiredAction){

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));

        Call<GeneralResponse> ServiceCall = service.getDeleteBook(UserAuth, UserID,BookID,BookType);
        ServiceCall.enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                GeneralResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();

                switch (ResultCode) {
                    case 200:

                        mLoadingDialog.dismiss();
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_delete_success), Toast.LENGTH_LONG).show();
                        if(mSuccessAction != null){
                            mSuccessAction.run();
                        }
                        break;

                    case 401:
                        GetInfoTask.onRequestAuth(mExpiredAction);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                        mLoadingDialog.dismiss();
                        GeneralResponse.mObjGeneral mErrorResult =  Result.getResultData();
                        String FailedCode = mErrorResult.getmCode();
                        CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        break;
                }
            }
            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO",mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });
    }


    /**
     * Shares a book with Destination in the given Language; on a 200 reply it turns the
     * per-destination log into share rows, stores the accepted ones locally and shows them in the
     * share list.
     */
    public static void onShareBook(final Context mContext, final String BookID,
                                   final String Destination,final String Language,
                                   final Runnable mSuccessAction, final Runnable mAuthExpired){

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));

        Call<ShareResponse> ServiceCall = service.postShareBook(UserAuth, UserID, BookID, Destination, Language);


        ServiceCall.enqueue(new Callback<ShareResponse>() {
            @Override
            public void onResponse(Response<ShareResponse> mResponse) {
                ShareResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();

                switch (ResultCode) {
                    case 200:

                        mLoadingDialog.dismiss();

                        // One timestamp, taken on the device when the reply arrives, is stamped on
                        // every stored share from this reply.
                        String mShareDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                        // Each log entry yields one row; only entries whose own state is 200 are
                        // saved. For example, a log with states 200 and 500 gives a list of
                        // SHARE_SUCCESS then SHARE_FAILED, and one database row.
                        List<ObjShareLog> mLogResult = Result.getResultData().getLog();
                        int mCount = mLogResult.size();
                        List<ObjShare> mShareList = new ArrayList<>();
                        for (int i = 0; i < mCount; i++) {
                            ObjShareLog ShareLog = mLogResult.get(i);
                            ObjShare mShare = new ObjShare();
                            mShare.setEmail(ShareLog.getDest());
                            if (ShareLog.getState() == 200) {
                                mShare.setState("SHARE_SUCCESS");
                                // The stored row keeps the server's share id and type, the book
                                // id, the destination and the shared timestamp.
                                BookActionTask.mDataBase.addShare(new MstShare(ShareLog.getShareID(), BookID, ShareLog.getDest(),mShareDate,ShareLog.getShareType()));

                           } else {
                                mShare.setState("SHARE_FAILED");
                            }
                            mShareList.add(mShare);
                        }

                        // The adapter is set on a static RecyclerView held by PrivateBookFragment,
                        // so this branch relies on that field having been set; the list is built
                        // in log order.
                        ShareListAdapter mShareAdapter = new ShareListAdapter(mContext, mShareList, "VIEW_BOOK");
                        PrivateBookFragment.mRecyclerShare.setAdapter(mShareAdapter);

                        // Runs after the list is replaced, so the action sees the new adapter.
                        if(mSuccessAction != null){
                            mSuccessAction.run();
                        }
                        break;

                    case 401:
                        // After handing mAuthExpired to onRequestAuth, this branch also reloads
                        // the static credentials.
                        GetInfoTask.onRequestAuth(mAuthExpired);
                        mLoadingDialog.dismiss();
                        mUserinfo = new ObjUser();
                        UserAuth = mUserinfo.getUserAuth();
                        UserID = mUserinfo.getUserId();

                        ServiceCall.clone();

                        break;

                    default:
                        mLoadingDialog.dismiss();
                        // Unlike the other methods, the code is read straight from the share
                        // reply's data.
                        String FailedCode = Result.getResultData().getmCode();
                        CustomDialog.InformationDialog(mContext, "INFO",Utility.errorMessage(mContext, FailedCode));

                        break;

                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO",mContext.getResources().getString(mContext.getResources().getIdentifier("G00004","string", mContext.getPackageName())));
            }
        });

    }


    /**
     * Removes shares of a book owned by the current user; UnShareList and UnShareAll go to the
     * service as given, and the reply handling matches onUpdateBookTitle.
     */
    public static void onUnShareBookOwner(final Context mContext, final String BookID,
                                   final String UnShareList,final String UnShareAll, final Runnable mSuccessAction, final Runnable mAuthExpired){

        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        Call<GeneralResponse> ServiceCall = service.postUnshareBook(UserAuth, UserID, BookID, UnShareList, UnShareAll);

        ServiceCall.enqueue(new Callback<GeneralResponse>() {
            @Override
            public void onResponse(Response<GeneralResponse> mResponse) {
                GeneralResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();

                switch (ResultCode) {
                    case 200:
                        mLoadingDialog.dismiss();
                        if(mSuccessAction != null){
                            mSuccessAction.run();
                        }

                        break;

                    case 401:
                        GetInfoTask.onRequestAuth(mAuthExpired);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                        mLoadingDialog.dismiss();
                        GeneralResponse.mObjGeneral mErrorResult =  Result.getResultData();
                        String FailedCode = mErrorResult.getmCode();
                        CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        break;
                }
            }
            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO",mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });
    }


}
