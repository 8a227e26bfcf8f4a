/*
 * Calls library and market endpoints and reacts in the UI. onFreeLibrary and getSampleLibrary show
 * a progress dialog, send the token, id and book id, and parse the raw string body as JSON. A
 * "STATUS" of "200" runs the success action, and "300" shows the sample-not-found warning. Any
 * other status, bad JSON, a null body or a network failure shows the connection-error warning, and
 * every path dismisses the dialog first. onGetMarketList shows no dialog. It sets FLAG_MARKET in
 * PREFS_MARKET to "1" only when a 200 response lists at least one market, and it runs its final
 * action in every outcome.
 */
package com.peltalor.o2obooks.rest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.MarketResponse;
import com.peltalor.o2obooks.view.CustomDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class GetLibraryTask {
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
    static ObjUser mUserinfo=new ObjUser();
    /**
     * Snapshot taken at class load. The first two methods reload it before each request, and
     * onGetMarketList uses its own locals instead.
     */
    static String UserID =mUserinfo.getUserId();
    static String UserAuth=mUserinfo.getUserAuth();

    /**
     * mContext must be able to host a dialog, because the progress dialog and the warnings are
     * shown on it.
     */
    public static void onFreeLibrary(final Context mContext,String BookID,Runnable mSuccessAction){
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();
        // Shown before the request is queued, so it stays up for the whole round trip. Each
        // callback path below dismisses it exactly once.
        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        Call<String> ServiceCall = service.getFreeLibrary(UserAuth,UserID, BookID);
        ServiceCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> mResponse) {
                String Result = mResponse.body();
                // Routing a null body to onFailure still dismisses the dialog.
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                try{
                    JSONObject mResultjson = new JSONObject(Result);
                    // getString also turns a numeric 200 into "200". A missing key throws
                    // JSONException, which the catch below turns into the connection-error
                    // warning.
                    String ResultCode=mResultjson.getString("STATUS");
                    switch (ResultCode){
                        case "200":
                            mLoadingDialog.dismiss();
                            // Runs after the dialog is dismissed. A null action simply closes the
                            // dialog.
                            if(mSuccessAction!=null){
                                mSuccessAction.run();
                            }
                            break;
                        case "300":
                            mLoadingDialog.dismiss();
                            CustomDialog.InformationDialog(mContext,"WARNING",mContext.getResources().getString(R.string.msg_librarysample_notexist));
                            break;
                        default:
                            mLoadingDialog.dismiss();
                            CustomDialog.InformationDialog(mContext,"WARNING",mContext.getResources().getString(R.string.msg_conection_error));
                            break;
                    }
                }catch(JSONException e){
                    // An unparsable body is treated the same as a connection error.
                    mLoadingDialog.dismiss();
                    CustomDialog.InformationDialog(mContext,"WARNING",mContext.getResources().getString(R.string.msg_conection_error));
                }

            }

            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext,"WARNING",mContext.getResources().getString(R.string.msg_conection_error));
            }
        });
    }

    /**
     * Same flow and messages as onFreeLibrary, but it asks the sample-library endpoint.
     */
    public static void getSampleLibrary(final Context mContext,String BookID,Runnable mSuccessAction){
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();
        final ProgressDialog mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        Call<String> ServiceCall = service.getSampleLibrary(UserAuth,UserID, BookID);
        ServiceCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> mResponse) {
                String Result = mResponse.body();
                if (Result == null) {
                    onFailure(null);
                    return;
                }
                try{
                    JSONObject mResultjson = new JSONObject(Result);
                    String ResultCode=mResultjson.getString("STATUS");
                    switch (ResultCode){
                        case "200":
                            mLoadingDialog.dismiss();
                            if(mSuccessAction!=null){
                                mSuccessAction.run();
                            }
                            break;
                        case "300":
                            mLoadingDialog.dismiss();
                            CustomDialog.InformationDialog(mContext,"WARNING",mContext.getResources().getString(R.string.msg_librarysample_notexist));
                            break;
                        default:
                            mLoadingDialog.dismiss();
                            CustomDialog.InformationDialog(mContext,"WARNING",mContext.getResources().getString(R.string.msg_conection_error));
                            break;
                    }
                }catch(JSONException e){
                    mLoadingDialog.dismiss();
                    CustomDialog.InformationDialog(mContext,"WARNING",mContext.getResources().getString(R.string.msg_conection_error));
                }

            }

            @Override
            public void onFailure(Throwable t) {
                mLoadingDialog.dismiss();
                CustomDialog.InformationDialog(mContext,"WARNING",mContext.getResources().getString(R.string.msg_conection_error));
            }
        });
    }

    /**
     * mFinalAction runs once in every path, so callers can read FLAG_MARKET from inside it.
     */
    public static void onGetMarketList(final Context mContext,final Runnable mFinalAction){
        final SharedPreferences sharedPref = mContext.getSharedPreferences("PREFS_MARKET", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Reset before the request, so the flag reads "0" while the call is in flight and stays
        // "0" after any failure.
        editor.putString("FLAG_MARKET","0");
        editor.apply();

        // These locals are read from a new ObjUser on each call; the static fields are not used
        // here.
        final ObjUser mUserinfo=new ObjUser();
        String UserID =mUserinfo.getUserId();
        String UserAuth=mUserinfo.getUserAuth();
        Call<String> ServiceCall = service.getMarket(UserAuth, UserID);
        ServiceCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> mResponse) {
                String StrResponse = mResponse.body();
                if (StrResponse == null) {
                    onFailure(null);
                    return;
                }
                try{
                    Gson mGsonMarketResponse = new Gson();
                    // A malformed body throws here. A null result or null data list throws on use
                    // below. Both land in the catch.
                    MarketResponse Result = mGsonMarketResponse.fromJson(StrResponse, MarketResponse.class);
                    int ResultCode=Result.getResultState();
                    switch (ResultCode){
                        case 200:
                            List<MarketResponse.mObjmarket> MarketList = Result.getResultData();
                            // An empty list gives "0", and one or more markets give "1".
                            if(MarketList.size()>0){
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("FLAG_MARKET","1");
                                editor.apply();
                            }else{
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("FLAG_MARKET","0");
                                editor.apply();
                            }
                            if(mFinalAction!=null){
                                mFinalAction.run();
                            }
                            break;
                        // The flag stays at the "0" written before the request.
                        default:
                            if(mFinalAction!=null){
                                mFinalAction.run();
                            }
                            break;
                    }
                }catch (Exception e){
                    if(mFinalAction!=null){
                        mFinalAction.run();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Network failures and null bodies also end in the final action.
                if(mFinalAction!=null){
                    mFinalAction.run();
                }
            }

        });
    }
}
