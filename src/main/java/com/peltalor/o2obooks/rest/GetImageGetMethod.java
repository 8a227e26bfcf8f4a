/*
 * Background task that fetches the bytes at a URL with ClassImage.getByteGetMethods and saves them
 * under the given file name and directory with ClassImage.SaveOriginalImageStream. Nothing is
 * saved when no bytes come back.
 */
package com.peltalor.o2obooks.rest;

import android.os.AsyncTask;

import com.peltalor.o2obooks.utility.ClassImage;

import java.io.File;

public class GetImageGetMethod extends AsyncTask<Void, Void, Boolean> {

    private byte[] mDownloadByte;
    private final String mUrl;
    private final File mDirectory;
    private final String mFileName;

    public GetImageGetMethod(String url, String fileName, File Directory)
    {
        this.mUrl = url;
        this.mFileName=fileName;
        this.mDirectory=Directory;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        mDownloadByte =  ClassImage.getByteGetMethods(mUrl);

        if (mDownloadByte!=null) {

            ClassImage.SaveOriginalImageStream(mDownloadByte, mFileName, mDirectory);
        }
        // True is returned whether or not anything was saved, and onPostExecute ignores the
        // result.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean results){
    }
}
