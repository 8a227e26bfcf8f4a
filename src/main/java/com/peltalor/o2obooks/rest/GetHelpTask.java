/*
 * Syncs help images: it fetches the help list for a locale and type, compares an MD5 digest of the
 * raw response with the stored one, registers each entry in the help table and downloads missing
 * image files into a Help folder under the app directory. onGetHelpList prepares that folder and
 * sets the static mHelpFolder, from which onHelpUpdate and deleteAllHelp build their paths, so
 * those two only work after it has run. Hash key "5" holds the response digest and key "10" the
 * locale of the last registered set. Downloads go to GetImageFile and finish asynchronously,
 * possibly after the success action has run.
 */
package com.peltalor.o2obooks.rest;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.peltalor.o2obooks.R;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstHash;
import com.peltalor.o2obooks.database.MstHelp;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjHash;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.GeneralResponse;
import com.peltalor.o2obooks.response.HelpResponse;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.MD5;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class GetHelpTask {
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();

    static ObjUser mUserinfo = new ObjUser();
    /**
     * Set with UserAuth from the stored user on every onGetHelpList call.
     */
    static String UserID = mUserinfo.getUserId();
    /**
     * Touched only when isLoading is true; each branch of the callback dismisses it under that
     * same condition.
     */
    static ProgressDialog mLoadingDialog;
    static ClassFile mFileClass = new ClassFile();
    static DatabaseHandler mDataBase = new DatabaseHandler();
    static String AppDirectory;
    /**
     * Set on each onGetHelpList call before the request is sent.
     */
    static File mHelpFolder;
    private static String UserAuth;
    private static ClassFile mHelpFileClass = new ClassFile();
    /**
     * Snapshot of all help rows, taken just before they are removed on a locale change.
     */
    private static List<MstHelp> dataHelpAll = new ArrayList<MstHelp>();

    /**
     * Shows a loading dialog if asked, ensures the folders exist, then requests the help list with
     * the credentials of the stored user.
     */
    public static void onGetHelpList(Context mContext, final boolean isLoading, final String Locale,final String Type,final Runnable mSuccessAction, final Runnable mAuthExpired) {
        if(isLoading){
            mLoadingDialog = ProgressDialog.show(mContext, "", mContext.getResources().getString(R.string.loading));
        }

        mDataBase.open();
        /** prepare help folder **/
        AppDirectory = mFileClass.GetAppDirectory();
        File mAppDirectory = new File(AppDirectory);

        if (!mAppDirectory.exists()) {
            // mkdirs also creates missing parents, so the single-level mkdir for Help below has a
            // parent to create into.
            mAppDirectory.mkdirs();
        }

        mHelpFolder = new File(AppDirectory, "Help");

        if (!mHelpFolder.exists()) {
            mHelpFolder.mkdir();
        }

        ObjHash mHelpLocalData = new ObjHash("5");
        // Read before the request and captured for the callback. An empty value means no digest is
        // stored, which later selects an insert over an update.
        final String allLocalHelp = mHelpLocalData.getHashContent();

        List<MstUser> dataUser = mDataBase.getAllUser();
        // UserAuth and UserID end up holding the last user's. With no users they keep whatever
        // they held before.
        for (MstUser User : dataUser) {
            UserAuth = User.getUserAuth();
            UserID = User.getUserId();
        }


        Call<String> ServiceCall = service.getHelpImage(UserAuth, UserID, Locale,Type);
        ServiceCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> mResponse) {
                String StrResponse = mResponse.body();
                if (StrResponse == null) {
                    onFailure(null);
                    return;
                }
                Gson mGsonHelpResponse = new Gson();
                try {

                    /** success response **/
                    HelpResponse Result = mGsonHelpResponse.fromJson(StrResponse, HelpResponse.class);
                    int ResultCode = Result.getResultState();
                    boolean isHelpDifferent;
                    switch (ResultCode) {

                        case 200:

                            List<HelpResponse.mObjHelp> mAllHelp = Result.getResultData();
                            // The digest covers the whole raw text, so any change in the response
                            // counts as different, even a change only in field order.
                            String AllServerHash = MD5.MD5Hash(StrResponse);
                            if (allLocalHelp.contentEquals(AllServerHash)) {

                                /** help is up to date; only files whose download failed are fetched again **/
                                isHelpDifferent = false;
                                for (int i = 0; i < mAllHelp.size(); i++) {
                                    onHelpUpdate(mAllHelp.get(i).getGuideImageUrl());
                                }
                            } else {
                                if (allLocalHelp.contentEquals("")) {
                                    mDataBase.addHash(
                                            new MstHash("5", AllServerHash));

                                } else {
                                    mDataBase.UpdateHash(
                                            new MstHash("5", AllServerHash));

                                }
                                isHelpDifferent = true;
                            }

                            if (isHelpDifferent) {
                                /** compare stored locale (hash 10) with param Locale **/
                                ObjHash mLocaliseHash = new ObjHash("10");
                                String mLocaliseData = mLocaliseHash.getHashContent();

                                // On the first run the locale is stored. When it is unchanged,
                                // nothing is removed, so entries no longer listed stay registered
                                // and on disk.
                                if (mLocaliseData.contentEquals("")) {
                                    /** Do Insert in hash **/
                                    mDataBase.addHash(new MstHash("10",Locale));

                                } else if (!mLocaliseData.contentEquals(Locale)) {
                                    // The previous help entries are removed only when the locale
                                    // has changed, before the new ones are registered, so an entry
                                    // in both lists is registered and fetched again, not lost.
                                    dataHelpAll = mDataBase.getHelp();
                                    mDataBase.UpdateHash(new MstHash("10",Locale));
                                    deleteAllHelp(dataHelpAll);

                                }

                                // New entries are registered and their missing files downloaded.
                                for (int i = 0; i < mAllHelp.size(); i++) {
                                    onHelpUpdate(mAllHelp.get(i).getGuideImageUrl());
                                }

                            }

                            if(isLoading){
                                mLoadingDialog.dismiss();
                            }
                            if (mSuccessAction != null) {

                                mSuccessAction.run();
                            }
                            break;

                        case 201:

                            if(isLoading){
                                mLoadingDialog.dismiss();
                            }
                            if (mSuccessAction != null) {
                                mSuccessAction.run();
                            }
                            break;

                        // A 402 leads to the auth request, and the dialog is then dismissed.
                        case 402:

                            /** Request Authentication Code**/
                            GetInfoTask.onRequestAuth(mAuthExpired);
                            if(isLoading){
                                mLoadingDialog.dismiss();
                            }
                            break;
                        default:
                            if(isLoading){
                                mLoadingDialog.dismiss();
                            }
                            break;

                    }

                } catch (Exception e) {
                    // Dismissed before the re-parse, so that a re-parse that throws does not leave
                    // the dialog showing.
                    if(isLoading){
                        mLoadingDialog.dismiss();
                    }
                    /** failed Response, Get Generic GSON for Error Code **/
                    GeneralResponse generalResponse = mGsonHelpResponse.fromJson(StrResponse, GeneralResponse.class);

                    if (generalResponse.getResultState() == 401) {
                        /** Request Authentication Code**/
                        GetInfoTask.onRequestAuth(mAuthExpired);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A transport failure or a missing body only dismisses the dialog; neither
                // runnable runs.
                if(isLoading){
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * The file is named by the gid query parameter; for example, a URL ending in "?gid=abc" maps
     * to Help/abc. The row is updated if it exists, otherwise inserted. A download starts only
     * when the file is absent, so an existing file is never fetched again.
     */
    private static void onHelpUpdate(String mImageURL) {

        boolean isDownload = false;
        String gid = Uri.parse(mImageURL).getQueryParameter("gid");
        File FileHelp = new File(mHelpFolder, gid);
        // A gid that resolves outside Help, such as "../x", is skipped with no database row.
        if (!isInsideFolder(mHelpFolder, FileHelp)) {
            return;
        }

        /** Register help entry in DB **/
        List<MstHelp> dataHelp = mDataBase.getHelpbyID(gid);
        if (dataHelp.size() > 0) {
            mDataBase.UpdateHelp(
                    new MstHelp(gid, gid, ""));

        } else {

            /** Do Insert in Help DB **/
            mDataBase.addHelp(
                    new MstHelp(gid, gid, ""));

        }
        if (!FileHelp.exists()) {
            isDownload = true;
        }

        if (isDownload) {
            GetImageFile.onGetHelpImage(gid, gid, mHelpFolder);
        }

    }

    /**
     * Each row is deleted even when its file is absent or lies outside the Help folder.
     */
    private static void deleteAllHelp(List<MstHelp> dataHelpAll) {
        for (MstHelp Help : dataHelpAll) {
            String HelpID = Help.getmHelpID();
            File FileHelp = new File(mHelpFolder, HelpID);
            if(FileHelp.exists() && isInsideFolder(mHelpFolder, FileHelp)) {
                String PathDelete = FileHelp.toString();
                mHelpFileClass.deleteFiles(PathDelete);
            }
            mDataBase.deleteHelp(HelpID);

        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            // The separator is appended so that a sibling such as ".../Help2/a" does not pass as
            // inside ".../Help/". Canonical paths resolve ".." first, and an IOException counts as
            // outside.
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
