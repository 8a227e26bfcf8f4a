/*
 * Keeps the local tag list and tag images in step with the server. onGetTagList makes sure the
 * folder tree cover/Tag exists under the app directory, reads the stored tag hash, takes the token
 * and id from the stored users, and requests the tag list. On 200 it hashes the raw response body
 * and compares it with the stored hash. Only when they differ does it save the new hash and pass
 * each tag to onTagUpdate. onTagUpdate upserts the tag row and downloads the image when the file
 * is missing. onTagUpdate reads the static mTagFolder and the open database, both set up by
 * onGetTagList, so it must run after that setup.
 */
package com.peltalor.o2obooks.rest;

import android.app.ProgressDialog;
import android.net.Uri;

import com.google.gson.Gson;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstHash;
import com.peltalor.o2obooks.database.MstTag;
import com.peltalor.o2obooks.database.MstUser;
import com.peltalor.o2obooks.object.ObjHash;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.response.GeneralResponse;
import com.peltalor.o2obooks.response.TagResponse;
import com.peltalor.o2obooks.utility.ClassFile;
import com.peltalor.o2obooks.utility.MD5;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

public class GetTagTask {
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
    static ObjUser mUserinfo=new ObjUser();
    static String UserID =mUserinfo.getUserId();
    /**
     * Set from the stored users on every onGetTagList call, not at class load.
     */
    private static String UserAuth;
    static GetImageGetMethod mGetImageTask =null;
    static ProgressDialog mLoadingDialog;
    static ClassFile mFileClass= new ClassFile();
    static DatabaseHandler mDataBase=new DatabaseHandler();
    static boolean isDifferent=false;
    private Locale mLocale;
    static String AppDirectory;
    static File mCoverFolder;
    /**
     * The app directory and its cover and Tag subfolders are set on each onGetTagList call.
     * onTagUpdate writes into mTagFolder.
     */
    static File mTagFolder;

    public static void onGetTagList(final Runnable mSuccessAction, final Runnable mFinishAction, final Runnable mAuthExpired){

        // Opened here and left open, because onTagUpdate uses it later inside the callback.
        mDataBase.open();
        //START CONFIGURE APP DIRECTORY
        AppDirectory=ClassFile.GetAppDirectory();
        File mAppDirectory=new File(AppDirectory);
        if(!mAppDirectory.exists()){
            // mkdirs also creates missing parents. The two mkdir calls below need only one level
            // each, because the parent was made just before.
            mAppDirectory.mkdirs();
        }
        mCoverFolder=new File(AppDirectory,"cover");
        if(!mCoverFolder.exists()){
            mCoverFolder.mkdir();
        }
        mTagFolder=new File(mCoverFolder,"Tag");
        if(!mTagFolder.exists()){
            mTagFolder.mkdir();
        }
        //END CONFIGURE APP DIRECTORY
        //GET LOCAL HASH TAG
        ObjHash mTagLocalData=new ObjHash("8");
        // Read before the request, so the comparison uses the hash as it stood when the call
        // began.
        final String allLocalTag=mTagLocalData.getHashContent();

        List<MstUser> dataUser=mDataBase.getAllUser();
        // Keeps the token and id of the last stored user. With no users, they keep their earlier
        // values; UserAuth is null on the first call.
        for (MstUser User:dataUser){
            UserAuth=User.getUserAuth();
            UserID=User.getUserId();
        }
        // With no stored user ever, UserAuth is still null here and is sent as such.
        Call<String> ServiceCall = service.getTagImage(UserAuth,UserID);
        ServiceCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Response<String> mResponse) {
                String StrResponse = mResponse.body();
                if (StrResponse == null) {
                    onFailure(null);
                    return;
                }
                Gson mGsonTagResponse = new Gson();
                try{
                    TagResponse Result = mGsonTagResponse.fromJson(StrResponse, TagResponse.class);
                    int ResultCode=Result.getResultState();
                    switch (ResultCode){
                        case 200:
                            List<TagResponse.mObjTag> mAllTag=Result.getResultData();
                            //CHECKING TAG DATA HASH WITH SERVER DATA
                            String AllServerHash=MD5.MD5Hash(StrResponse);
                            boolean isTagDifferent=false;
                            if(allLocalTag.contentEquals(AllServerHash)){
                                isTagDifferent=false;
                            }else{
                                // An empty stored hash is taken to mean no hash row yet, so it is
                                // inserted; otherwise the existing row is updated.
                                if(allLocalTag.contentEquals("")){
                                    //DO INSERT
                                    mDataBase.addHash(new MstHash("8",AllServerHash));
                                }else{
                                    //DO UPDATE
                                    mDataBase.UpdateHash(new MstHash("8",AllServerHash));
                                }
                                isTagDifferent=true;
                            }
                            if(isTagDifferent){
                                // Runs only when the hash changed. An unchanged list touches no
                                // tag rows and downloads nothing.
                                for (int i = 0; i <mAllTag.size(); i++) {
                                    onTagUpdate(mAllTag.get(i).getTagLink(),mAllTag.get(i).getTagImage(),mAllTag.get(i).getTagDescription());
                                }
                            }
                            if(mSuccessAction!=null){
                                mSuccessAction.run();
                            }
                            break;
                        // Runs the success action without touching stored data.
                        case 201:
                            if(mSuccessAction!=null){
                                mSuccessAction.run();
                            }
                            break;
                        case 402:
                            GetInfoTask.onRequestAuth(mAuthExpired);
                            break;
                    }
                }catch (Exception e){
                    // On any exception the body is read again as a general response. Only 401 asks
                    // for a new token, with no follow-up action.
                    GeneralResponse generalResponse = mGsonTagResponse.fromJson(StrResponse, GeneralResponse.class);
                    if(generalResponse.getResultState()==401){
                        GetInfoTask.onRequestAuth(null);
                    }
                }
            }

            // Failures are silent, and no runnable runs.
            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * The tag id is the "tid" query parameter of the link, so a link ending in "?tid=5" gives "5".
     * A link without it gives null.
     */
    static void onTagUpdate(String tagImageURL,String tagImage,String tagDescription){
        Uri mTagUri = Uri.parse(tagImageURL);
        String tid = mTagUri.getQueryParameter("tid");
        //CHECK TAG IMAGE EXIST
        boolean isDownload=false;
        File FileTag = new File(mTagFolder, tagImage);
        // Rejects names that resolve outside the Tag folder, such as "../x.png". Such a tag is
        // skipped entirely: it is neither stored nor downloaded.
        if(!isInsideFolder(mTagFolder, FileTag)){
            return;
        }
        // An existing file with the same name is kept and not downloaded again.
        if(!FileTag.exists()){
            isDownload=true;
        }
        //CHECK TAG DATABASE EXIST
        List<MstTag> dataTag=mDataBase.getTagbyID(tid);
        // Upsert keyed by tid: update when a row exists, insert otherwise.
        if(dataTag.size()>0){
            //DO UPDATE
            mDataBase.UpdateTag(new MstTag(tid,tagImage,tagDescription));
        }else{
            //DO INSERT
            mDataBase.addTag(new MstTag(tid,tagImage,tagDescription));
        }
        //DOWNLOAD THE TAG IMAGE IF NOT EXIST
        if(isDownload){
            GetImageFile.onGetTagImage(tid,tagImage,mTagFolder);
        }
    }

    /**
     * Compares canonical paths, so "..", "." and links are resolved first. The appended separator
     * stops a sibling from matching. With folder /a/cover/Tag the base is "/a/cover/Tag/", so
     * /a/cover/Tag2/x.png fails, and so does the folder itself. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file){
        try{
            String basePath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }catch (IOException e){
            return false;
        }
    }

}
