/*
 * Fetches the signed-in user's profile asynchronously and saves it to the local user row. The
 * request uses the auth and user id that ObjUser returns, and the result state in the response
 * body picks the branch. The static fields are shared by every call: one service, one database
 * handler and one loading dialog reference.
 */
package com.peltalor.o2obooks.rest;

import android.app.ProgressDialog;
import android.content.Context;

import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.ProfileResponse;
import com.peltalor.o2obooks.view.CustomDialog;
import com.peltalor.o2obooks.utility.Utility;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * Fetches the user's profile and keeps it in the local user row, where ProfileFragment reads it.
 */
public class UserTask {
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
    static DatabaseHandler mDataBase = new DatabaseHandler();
    /**
     * Holds the dialog of the latest call made with isLoading; each branch dismisses it under that
     * same flag, matching where it was shown.
     */
    static ProgressDialog mLoadingDialog;

    /**
     * 200 writes the profile into the user row (token, state, social list and expiry stay as
     * stored), then runs mSuccessAction. 401 or 402 requests a new token, then mAuthExpired runs.
     * Other codes and failures show their message only when isLoading.
     */
    public static void onGetUserProfile(final Context mContext, final boolean isLoading, final Runnable mSuccessAction, final Runnable mAuthExpired) {
        if (isLoading) {
            mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        }

        ObjUser mUserinfo = new ObjUser();
        Call<ProfileResponse> ServiceCall = service.getUserProfile(mUserinfo.getUserAuth(), mUserinfo.getUserId());
        ServiceCall.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Response<ProfileResponse> mResponse) {
                ProfileResponse Result = mResponse.body();
                // A response without a body goes through onFailure, so the generic message shows
                // when isLoading.
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                // Switches on the state the server puts in the body, not on the HTTP status.
                switch (Result.getResultState()) {
                    case 200:
                        ProfileResponse.mObjProfile mProfile = Result.getResultData();
                        ObjUser mUser = new ObjUser();
                        mDataBase.open();
                        // The row is written before mSuccessAction runs, so that action already
                        // reads the new profile.
                        mDataBase.UpdateUser(new MstUser(mUser.getUserId(), mUser.getUserAuth(), mUser.getUserState(), mUser.getUserSosmed(), mUser.getUserExpdate(),
                                mProfile.getUserName(), mProfile.getUserEmail(), mProfile.getUserAddress(), mProfile.getBirthDate(), mProfile.getGender(),
                                mProfile.getCountry(), mProfile.getCity(), mProfile.getRegisterDate(), mProfile.getBookCountryId()));
                        if (isLoading) {
                            mLoadingDialog.dismiss();
                        }
                        if (mSuccessAction != null) {
                            mSuccessAction.run();
                        }
                        break;

                    case 401:
                    case 402:
                        // The token request is handed mAuthExpired, and the dialog is dismissed at
                        // once rather than after the request.
                        GetInfoTask.onRequestAuth(mAuthExpired);
                        if (isLoading) {
                            mLoadingDialog.dismiss();
                        }
                        break;

                    default:
                        if (isLoading) {
                            mLoadingDialog.dismiss();
                            // The error code comes from the result data; Utility.errorMessage
                            // turns a code with no matching string resource into G00001.
                            String FailedCode = Result.getResultData().getmCode();
                            CustomDialog.InformationDialog(mContext, "INFO", Utility.errorMessage(mContext, FailedCode));
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (isLoading) {
                    mLoadingDialog.dismiss();
                    // G00004 is looked up by name at run time, so this message needs a string
                    // resource of that name.
                    CustomDialog.InformationDialog(mContext, "INFO", mContext.getResources().getString(mContext.getResources().getIdentifier("G00004", "string", mContext.getPackageName())));
                }
            }
        });
    }
}
