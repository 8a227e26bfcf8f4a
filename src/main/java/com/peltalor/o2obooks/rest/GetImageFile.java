/*
 * Downloads book covers, page images, page attachments, help images, tag images and market covers
 * through the shared REST client, writing each body to a file in a folder. Every request method
 * calls reloadUser and then enqueues the call. Its callback writes only when the response is a
 * success, and transport failures are ignored. writeResponseBodyToDisk is the shared write step:
 * it rejects names that escape the folder and removes part-written files. Only the page image and
 * attachment methods run a success action, and only when that write returns true.
 */
package com.peltalor.o2obooks.rest;

import com.squareup.okhttp.ResponseBody;
import com.peltalor.o2obooks.object.ObjUser;
import com.peltalor.o2obooks.utility.ClassFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

/**
 * Static download helpers that write response bodies into a folder. UserID and UserAuth are
 * reloaded at the start of each request, so every request uses the current user's values.
 */
public class GetImageFile {
    static RestServiceV1.GitApiInterface service = RestServiceV1.getClient();
    static ObjUser mUserinfo = new ObjUser();
    /**
     * These are the values at class load; reloadUser overwrites them before each request.
     */
    static String UserID = mUserinfo.getUserId();
    static String UserAuth = mUserinfo.getUserAuth();

    // Every request sends the current user's id and token.
    private static void reloadUser() {
        mUserinfo = new ObjUser();
        UserAuth = mUserinfo.getUserAuth();
        UserID = mUserinfo.getUserId();
    }

    /**
     * The file is named by mFileName. The write result is ignored, and there is no callback.
     */
    public static void onGetCoverImage(String BookID, String mBookType, final String mFileName, final File mfolder) {
        reloadUser();

        Call<ResponseBody> ServiceCall = service.getBookCover(UserAuth, UserID, BookID, mBookType);
        ServiceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> mResponse) {

                if (mResponse.isSuccess()) {

                    writeResponseBodyToDisk(mResponse.body(), mFileName, mfolder);
                }

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    public static void onGetPageImage(String BookID, String mBookType, final String PageHash, final File mfolder, final Runnable mSuccessAction) {
        reloadUser();

        Call<ResponseBody> ServiceCall = service.getPageImage(UserAuth, UserID, BookID, mBookType, PageHash);
        ServiceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> mResponse) {

                if (mResponse.isSuccess()) {

                    /** Only Run the runnable if the image is downloaded **/
                    boolean writtenToDisk = writeResponseBodyToDisk(mResponse.body(), PageHash, mfolder);
                    if (writtenToDisk){
                        if(mSuccessAction!=null){

                            mSuccessAction.run();
                        }
                    }

                }

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Same request, file name and success rule as onGetPageImage.
     */
    public static void onGetPageImageSingle(String BookID, String mBookType, final String PageHash, final File mfolder, final Runnable mSuccessAction) {
        reloadUser();

        Call<ResponseBody> ServiceCall = service.getPageImage(UserAuth, UserID, BookID, mBookType, PageHash);
        ServiceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> mResponse) {

                if (mResponse.isSuccess()) {

                    /** Only Run the runnable if the image is downloaded **/
                    boolean writtenToDisk = writeResponseBodyToDisk(mResponse.body(), PageHash, mfolder);
                    if (writtenToDisk){
                        if(mSuccessAction!=null){

                            mSuccessAction.run();
                        }
                    }

                }

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Stores the attachment under AttachHash and runs the success action only after a complete
     * write.
     */
    public static void onGetPageAttach(String BookID, String mBookType, final String AttachHash, final File mfolder, final Runnable mSuccessAction) {
        reloadUser();

        Call<ResponseBody> ServiceCall = service.getPageAttach(UserAuth, UserID, BookID, mBookType, AttachHash);
        ServiceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> mResponse) {

                if (mResponse.isSuccess()) {

                    /** Only Run the runnable if the image is downloaded **/
                    boolean writtenToDisk = writeResponseBodyToDisk(mResponse.body(), AttachHash, mfolder);
                    if (writtenToDisk){
                        if(mSuccessAction!=null){

                            mSuccessAction.run();
                        }
                    }

                }

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * GetHelpTask calls this with the gid as both the id and the file name. The write result is
     * ignored.
     */
    public static void onGetHelpImage(final String helpID, final String mFileName, final File mfolder) {
        reloadUser();

        Call<ResponseBody> ServiceCall = service.downloadHelpImage(UserAuth, UserID, helpID);
        ServiceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> mResponse) {

                if (mResponse.isSuccess()) {
                    writeResponseBodyToDisk(mResponse.body(), mFileName, mfolder);
                }

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * The folder is built here from the app directory instead of being passed in.
     */
    public static void onGetCoverMarketImage(String coverType, final String coverID) {
        reloadUser();

        Call<ResponseBody> ServiceCall = service.getCoverMarket(UserAuth, UserID, coverType, coverID);
        ServiceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> mResponse) {

                // The cover is stored as cover/Market/<coverID>.
                if (mResponse.isSuccess()) {
                    File mMarketFolder = new File(ClassFile.GetAppDirectory(), "cover/Market");
                    // mkdirs is needed because the write step creates only the last level with
                    // mkdir, and both "cover" and "Market" may be missing.
                    mMarketFolder.mkdirs();
                    writeResponseBodyToDisk(mResponse.body(), coverID, mMarketFolder);
                }

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Returns true only when the whole body has been copied and flushed; every other path returns
     * false.
     */
    public static boolean writeResponseBodyToDisk(ResponseBody body, String mFileName, File mFolder) {
        try {
            // mkdir creates one level only. If the parent is missing too, opening the stream fails
            // and the inner catch returns false.
            if (!mFolder.exists()) {
                mFolder.mkdir();
            }
            File mImageFile = new File(mFolder, mFileName);
            // A name such as "../x" resolves into the parent folder and is rejected before any
            // file is created.
            if (!mImageFile.getCanonicalPath().startsWith(mFolder.getCanonicalPath() + File.separator)) {
                return false;
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(mImageFile);

                while (true) {
                    // read returns -1 at the end of the stream. Each chunk is written with its
                    // actual count, so a final read of 1000 bytes writes 1000 bytes, not the whole
                    // 4096-byte buffer.
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                }

                outputStream.flush();

                return true;
            } catch (IOException e) {
                // A part-written file would pass for a whole one later, so it is removed.
                mImageFile.delete();
                return false;
            } finally {
                // Both streams are closed on every path. An IOException while closing replaces the
                // pending result, and the outer catch turns it into false.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores the tag image under mFileName and ignores the write result.
     */
    public static void onGetTagImage(String tagID, final String mFileName, final File mfolder) {
        reloadUser();

        Call<ResponseBody> ServiceCall = service.downloadTagImage(UserAuth, UserID, tagID);
        ServiceCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> mResponse) {

                if (mResponse.isSuccess()) {
                    writeResponseBodyToDisk(mResponse.body(), mFileName, mfolder);
                }

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

}
