/*
 * Fetches the terms text for the given locale with the stored token and id. On result 200 it keeps
 * the text in the public static termsAndCondition field and runs mFinishAction. On 402 it asks
 * GetInfoTask.onRequestAuth for a new token and passes mAuthExpired on. Any other state, a null
 * body or a network failure runs nothing.
 */
package com.peltalor.o2obooks.rest;

import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.TermsResponse;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class GetTermsTask {
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
    static DatabaseHandler mDataBase=new DatabaseHandler();
    static ObjUser mUserinfo=new ObjUser();
    static String UserID = mUserinfo.getUserId();
    static String UserAuth = mUserinfo.getUserAuth();
    /**
     * Empty until the first 200, then replaced on each success.
     */
    public static String termsAndCondition="";

    public static void onGetTerms(String locale,Runnable mFinishAction,Runnable mAuthExpired){
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();
        Call<TermsResponse> ServiceCall = service.getTermsAndConditions(UserAuth, UserID,locale);
        ServiceCall.enqueue(new Callback<TermsResponse>() {
            @Override
            public void onResponse(Response<TermsResponse> mResponse) {
                TermsResponse Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                int ResultCode=Result.getResultState();
                switch (ResultCode){
                    case 200:
                        mDataBase.open();
                        TermsResponse.ObjTermsResponse mTermsResponse=Result.getResultData();
                        // Stored before mFinishAction runs, so the action sees the new text.
                        termsAndCondition=mTermsResponse.getmContent();
                        if(mFinishAction!=null){
                            mFinishAction.run();
                        }
                        break;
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
