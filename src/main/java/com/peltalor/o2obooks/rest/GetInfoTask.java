/*
 * Sends the stored user id and auth token to the REST service with Retrofit's asynchronous enqueue
 * and writes what comes back into the local database. onGetStorageInfo saves the returned storage
 * quota, updating the storage table when it already has any row and inserting otherwise.
 * onRequestAuth stores the token returned by the server in the user row and then runs the caller's
 * runnable in every outcome. The other task classes call onRequestAuth when the server answers
 * 402. The service client, database handler, user snapshot, id and token are static fields shared
 * by both methods, and each call reloads them before sending.
 */
package com.peltalor.o2obooks.rest;

import android.text.format.DateFormat;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstStorage;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.LoginResponse;
import com.peltalor.o2obooks.response.StorageResponse;

import java.util.Date;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * Static helpers that call the REST service. The user id and auth token sent with each call are
 * read from ObjUser when the call is made.
 */
public class GetInfoTask {
    /**
     * Built once at class load and shared by both methods.
     */
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
    /**
     * Shared handler; each callback opens it before reading or writing.
     */
    static DatabaseHandler mDataBase=new DatabaseHandler();
    static ObjUser mUserinfo=new ObjUser();
    /**
     * Reloaded at the start of onGetStorageInfo and onRequestAuth, so a later login or token
     * change is what they send.
     */
    static String UserID = mUserinfo.getUserId();
    /**
     * Like UserID, first read at class load.
     */
    static String UserAuth = mUserinfo.getUserAuth();

    /**
     * Acts only on result state 200. Any other state, a null body or a network failure leaves the
     * database unchanged and reports nothing to the caller.
     */
    public static void onGetStorageInfo(){
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();
        // Token goes first, then id. The request runs only on enqueue, and the callback fires
        // later.
        Call<StorageResponse> ServiceCall = service.getStorageInfo(UserAuth, UserID);
        ServiceCall.enqueue(new Callback<StorageResponse>() {
            @Override
            public void onResponse(Response<StorageResponse> mResponse) {
                StorageResponse Result = mResponse.body();
                // A missing body goes to onFailure, which does nothing here.
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode=Result.getResultState();
                switch (ResultCode){
                    case 200:
                        // Local time with "hh", an hour on a 12-hour clock, so 14:05:09 is stored
                        // as 02:05:09.
                        CharSequence strCurrentDate = DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date().getTime());
                        String mCurrentDate=strCurrentDate.toString();
                        //START SETTING LOCAL STORAGE
                        mDataBase.open();
                        StorageResponse.ObjStorageResponse mStorageData=Result.getResultData();
                        List <MstStorage> dataStorage=mDataBase.getStorage();
                        // Both branches build the same row from the response and the id read when
                        // the call started. Only whether a row already exists decides between
                        // update and insert.
                        if(dataStorage.size()>0){
                            //DO UPDATE
                            mDataBase.UpdateStorage(new MstStorage(UserID,mStorageData.getMaxSpace(),mStorageData.getUsedSpace(),mStorageData.getLimited(),mCurrentDate,mStorageData.getUsedPrecentage()));
                        }else{
                            //DO INSERT
                            mDataBase.addStorage(new MstStorage(UserID,mStorageData.getMaxSpace(),mStorageData.getUsedSpace(),mStorageData.getLimited(),mCurrentDate,mStorageData.getUsedPrecentage()));
                        }
                        //END SETTING STORAGE
                        break;
                }
            }

            // Errors are dropped silently, and the caller gets no signal.
            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * mAuthExp runs exactly once on success, on any other state, on a null body and on a network
     * failure, so callers can use it as a completion hook. Null is allowed.
     */
    public static void onRequestAuth(Runnable mAuthExp){
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();
        Call<LoginResponse> ServiceCall = service.getAuth(UserAuth, UserID);
        ServiceCall.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Response<LoginResponse> mResponse) {
                LoginResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode=Result.getResultState();
                switch (ResultCode){
                    case 200:
                        //START SETTING USER
                        LoginResponse.mObjLogin mSuccessResult=Result.getResultData();
                        mDataBase.open();
                        // Only the token comes from the response. Every other field is copied from
                        // the snapshot taken when onRequestAuth started.
                        mDataBase.UpdateUser(new MstUser(mUserinfo.getUserId(), mSuccessResult.getmAuth(),mUserinfo.getUserState(), mUserinfo.getUserSosmed(), mUserinfo.getUserExpdate(), mUserinfo.getUserName(), mUserinfo.getUserEmail(), mUserinfo.getUserAddress(),
                                mUserinfo.getBirthDate(),mUserinfo.getGender(), mUserinfo.getCountry(),mUserinfo.getCity(), mUserinfo.getRegisterDate(), mUserinfo.getBookCountryId()));
                        //END SETTING USER
                        mDataBase.close();
                        // Runs only after the database is closed, so the action sees the new token
                        // in storage.
                        if(mAuthExp!=null){
                            mAuthExp.run();
                        }
                        break;
                    // Any state other than 200 leaves the stored user untouched.
                    default:
                        if(mAuthExp!=null){
                            mAuthExp.run();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if(mAuthExp!=null){
                    mAuthExp.run();
                }
            }
        });
    }

}
