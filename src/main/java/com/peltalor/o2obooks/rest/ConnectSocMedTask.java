/*
 * Links, checks and unlinks the "facebook" and "path" social types, and fetches a URL for a type,
 * all through the shared REST client. It keeps the comma-separated list of linked types in the
 * local database in step with the server. Each public method first reloads the stored user into
 * the static fields mUserinfo, UserAuth and UserID. It then enqueues an asynchronous call whose
 * callback reads those same fields, so a later call can replace them before an earlier callback
 * runs. Outcomes are reported through the two Runnable arguments: the success action after a
 * handled success, and the expired-auth action passed on to GetInfoTask.onRequestAuth.
 */
package com.peltalor.o2obooks.rest;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.gson.Gson;
import com.squareup.okhttp.ResponseBody;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.ConnectSocialResponse;
import com.peltalor.o2obooks.response.GeneralResponse;
import com.peltalor.o2obooks.response.MySocialResponse;
import com.peltalor.o2obooks.response.PathURLResponse;
import com.peltalor.o2obooks.view.CustomDialog;
import com.peltalor.o2obooks.utility.Utility;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class ConnectSocMedTask {
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();

    static ObjUser mUserinfo = new ObjUser();
    static ProgressDialog mLoadingDialog;
    static DatabaseHandler mDataBase = new DatabaseHandler();

    private static String UserID;
    private static String UserAuth;
    /**
     * Holds the URL from the last 200 answer of onGetPathUrl so that success actions can read it
     * here. Any other outcome leaves the previous value in place.
     */
    public static String pathURL= "";
    /**
     * Sends the type and authorization code to the server while a loading dialog is shown. Every
     * outcome, including a missing body or a transport failure, dismisses that dialog.
     */
    public static void onConnectSocMed(final Context mContext, final String sosmedType, String authCode, final Runnable mSuccessAction, final Runnable mAuthExpired){
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        // A final local rather than the static field, so the callback dismisses the dialog of this
        // very call.
        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));

        Call<ConnectSocialResponse> ServiceCall = service.postSocmed(UserAuth, UserID,sosmedType,authCode);
        ServiceCall.enqueue(new Callback<ConnectSocialResponse>() {
            @Override
            public void onResponse(Response<ConnectSocialResponse> mResponse) {
                ConnectSocialResponse Result = mResponse.body();
                // A missing body takes the transport-failure path, which dismisses the dialog and
                // shows the G00004 string resource.
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                // The branch is chosen by the result state inside the body, not by the HTTP
                // status.
                switch(ResultCode){
                    case 200 :
                        switch (sosmedType){
                            case "facebook" :
                                // The type is prepended to whatever is stored, unless it is there
                                // already. For example, a stored "path" becomes "facebook,path"
                                // and an empty one "facebook".
                                if (!mUserinfo.getUserSosmed().contains("facebook")) {
                                    mDataBase.UpdateSosmed(UserID,("facebook,"+mUserinfo.getUserSosmed()).replaceAll(",$",""));
                                }
                                break;
                            case "path" :
                                // contains is a substring test, so a stored list that already
                                // holds the text "path" anywhere is left unchanged.
                                if (!mUserinfo.getUserSosmed().contains("path")) {
                                    mDataBase.UpdateSosmed(UserID,("path,"+mUserinfo.getUserSosmed()).replaceAll(",$",""));
                                }
                                break;
                        }
                        // The list is written before the success action runs, so the action finds
                        // the new list in the database.
                        mLoadingDialog.dismiss();
                        if(mSuccessAction!=null){
                            mSuccessAction.run();
                        }
                        break;
                    case 401 :
                        /** Request Authentication Code**/
                        GetInfoTask.onRequestAuth(mAuthExpired);
                        mLoadingDialog.dismiss();
                        break;

                    default:
                        /** Dialog Failed and get Error Code**/
                        mLoadingDialog.dismiss();

                        // On failure the server's system message is used as the name of a string
                        // resource. A message that names none shows G00001.
                        ConnectSocialResponse.ObjConnectSocialResponse mErrorResult = Result.getResultData();
                        String FailedCode = mErrorResult.getSystemMessage();
                        CustomDialog.InformationDialog(mContext, "INFO",
                                Utility.errorMessage(mContext, FailedCode));
                        break;

                }

            }


            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext, "INFO",
                        mContext.getResources().getString(mContext.getResources()
                                .getIdentifier("G00004", "string", mContext.getPackageName())));
            }
        });
    }

    /**
     * Asks the server which types are linked and rewrites the local list to match. No dialog is
     * shown, and no context is needed.
     */
    public static void onCheckSocMed (final Runnable mSuccessAction,final Runnable mAuthExpired){
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();

        Call<MySocialResponse> ServiceCall = service.checkSocMed(UserAuth, UserID);
        ServiceCall.enqueue(new Callback<MySocialResponse>() {
            @Override
            public void onResponse(Response<MySocialResponse> mResponse) {
                MySocialResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode = Result.getResultState();
                switch(ResultCode){

                    case 200:
                        MySocialResponse.ObjMySocialResponse mSocialResponse = Result.getResultData();
                        // Both networks are linked. If the local list names only one of them, the
                        // other is added. If it names neither, the list is written fresh.
                        if (mSocialResponse.getFacebook()==true && mSocialResponse.getPath()==true){
                            // If the stored list is "facebook", the line for the missing type
                            // gives "facebook,path"; if it is "path", the result is again
                            // "facebook,path". A list holding both is not written.
                            if (mUserinfo.getUserSosmed().contains("facebook") || mUserinfo.getUserSosmed().contains("path")){
                                if (!mUserinfo.getUserSosmed().contains("facebook")){
                                    mDataBase.UpdateSosmed(UserID,"facebook,"+mUserinfo.getUserSosmed());
                                }else if (!mUserinfo.getUserSosmed().contains("path")){
                                    mDataBase.UpdateSosmed(UserID,mUserinfo.getUserSosmed()+",path");
                                }
                            }else{
                                mDataBase.UpdateSosmed(UserID,"facebook,path");
                            }
                        }else if (mSocialResponse.getFacebook()){
                            mDataBase.UpdateSosmed(UserID,"facebook");
                        }
                        else if(mSocialResponse.getPath()){
                            mDataBase.UpdateSosmed(UserID,"path");
                        }else{
                            // Neither type linked, so the list is cleared.
                            mDataBase.UpdateSosmed(UserID,"");
                        }

                        // The success action runs after the write in every branch of the 200 case.
                        if(mSuccessAction!=null){
                            mSuccessAction.run();
                        }
                        break;

                    case 401 :
                        /** Request Authentication Code**/
                        GetInfoTask.onRequestAuth(mAuthExpired);
                        break;

                    // Other result codes, a missing body and transport failures run neither
                    // callback.
                    default:
                        break;

                }
            }
            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Asks the server to unlink one type. The database is opened before the request so that the
     * callback can write to it. Unlike the other methods, this one branches on the HTTP status of
     * the raw body.
     */
    public static void onDeleteSocMed (final String type,final Runnable mSuccessAction,final Runnable mAuthExpired){
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();
        mDataBase.open();
        Call<ResponseBody> deleteRequest = service.deleteSocMed(UserAuth, UserID, type);
        deleteRequest.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response) {
                switch(response.code()){
                    case 200:
                        switch (type){
                            case "facebook" :
                                // The name and the comma it leaves are removed. For example,
                                // "facebook,path" becomes "path".
                                mDataBase.UpdateSosmed(UserID,mUserinfo.getUserSosmed().replace("facebook","").replaceAll("^,|,$",""));
                                break;
                            case "path" :
                                // replace removes every occurrence of the text. For example,
                                // "facebook,path" becomes "facebook," and then "facebook" once the
                                // end comma is trimmed.
                                mDataBase.UpdateSosmed(UserID,mUserinfo.getUserSosmed().replace("path","").replaceAll("^,|,$",""));
                                break;
                        }
                        if(mSuccessAction!=null){
                            mSuccessAction.run();
                        }
                        break;
                    // A 201 runs the success action without touching the local list.
                    case 201:
                        if(mSuccessAction!=null){
                            mSuccessAction.run();
                        }
                        break;
                    // A 402 leads to the auth request. Other codes and transport failures run
                    // neither callback.
                    case 402:
                        GetInfoTask.onRequestAuth(mAuthExpired);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Fetches the URL as raw text and parses it with Gson here, so that an answer that does not
     * fit PathURLResponse can be read again as GeneralResponse in the catch.
     */
    public static void onGetPathUrl(final String type,final Runnable mSuccessAction,final Runnable mAuthExpired){
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();
        mDataBase.open();
        Call<String> ServiceCall = service.getPathURL(UserAuth, UserID, type);
        ServiceCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> mResponse) {
                String StrResponse = mResponse.body();
                if (StrResponse == null) {
                    onFailure(null);
                    return;
                }
                Gson mGsonPathResponse = new Gson();

                try {

                    /** success response **/
                    PathURLResponse Result = mGsonPathResponse.fromJson(StrResponse, PathURLResponse.class);
                    int ResultCode = Result.getResultState();
                    switch (ResultCode) {

                        case 200:

                            PathURLResponse.mObjPathURL objURL = Result.getResultData();
                            // Stored before the success action runs, so the action can read it
                            // from pathURL.
                            pathURL = objURL.getUrl();
                            if (mSuccessAction != null) {
                                mSuccessAction.run();
                            }
                            break;

                        // A 201 runs the success action with pathURL unchanged.
                        case 201:
                            if (mSuccessAction != null) {
                                mSuccessAction.run();
                            }
                            break;

                        case 402:

                            /** Request Authentication Code**/
                            GetInfoTask.onRequestAuth(mAuthExpired);
                            break;
                    }

                } catch (Exception e) {

                    /** failed Response, Get Generic GSON for Error Code **/
                    GeneralResponse generalResponse = mGsonPathResponse.fromJson(StrResponse, GeneralResponse.class);

                    // Any exception from parsing or handling ends here. Only state 401 triggers
                    // the auth request, and it passes no callback, so neither runnable runs.
                    if (generalResponse.getResultState() == 401) {
                        /** Request Authentication Code**/
                        GetInfoTask.onRequestAuth(null);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }
}
