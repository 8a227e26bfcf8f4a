/*
 * Fetches the account state for the stored user, with a fixed platform argument of "Android". On
 * result 200, the state is written to the stored user row and to the public static status field,
 * and then mFinishAction runs. On 402, GetInfoTask.onRequestAuth is asked for a new token, and it
 * runs mAuthExpired once it finishes. Any other state, a null body or a network failure runs
 * neither runnable.
 */
package com.peltalor.o2obooks.rest;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.StatusResponse;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class GetStatusTask {
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
    static DatabaseHandler mDataBase=new DatabaseHandler();
    static ObjUser mUserinfo=new ObjUser();
    static String UserID = mUserinfo.getUserId();
    static String UserAuth = mUserinfo.getUserAuth();
    /**
     * Last state received with a 200. It stays "" until then.
     */
    public static String status="";

    public static void onGetStatus(Runnable mFinishAction,Runnable mAuthExpired){
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();
        // The third argument is the fixed platform string sent on every call.
        Call<StatusResponse> ServiceCall = service.getStatus(UserAuth, UserID,"Android");
        ServiceCall.enqueue(new Callback<StatusResponse>() {
            @Override
            public void onResponse(Response<StatusResponse> mResponse) {
                StatusResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode=Result.getResultState();
                switch (ResultCode){
                    case 200:
                        mDataBase.open();
                        // Only the state comes from the response. All other fields are copied from
                        // the stored row as it is now, so a profile fetched since class load stays.
                        mUserinfo = new ObjUser();
                        mDataBase.UpdateUser(new MstUser(mUserinfo.getUserId(), mUserinfo.getUserAuth(),Result.getmState(), mUserinfo.getUserSosmed(), mUserinfo.getUserExpdate(), mUserinfo.getUserName(), mUserinfo.getUserEmail(), mUserinfo.getUserAddress(),
                                mUserinfo.getBirthDate(),mUserinfo.getGender(), mUserinfo.getCountry(),mUserinfo.getCity(), mUserinfo.getRegisterDate(), mUserinfo.getBookCountryId()));
                        // Set after the database write and before mFinishAction, so the action can
                        // read it.
                        status=Result.getmState();
                        if(mFinishAction!=null){
                            mFinishAction.run();
                        }
                        break;
                    // Expired token: mAuthExpired runs after the refresh, not mFinishAction.
                    case 402:
                        GetInfoTask.onRequestAuth(mAuthExpired);
                        break;
                }
            }

            // Failures are silent, and neither runnable runs.
            @Override
            public void onFailure(Throwable t) {

            }
        });
    }
}
