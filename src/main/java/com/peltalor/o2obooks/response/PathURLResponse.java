/*
 * Gson maps DATA.URL into mObjPathURL. getResultData returns null when DATA is missing, and getUrl
 * returns null when URL is missing.
 */
package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * The address of the Path sign-in page.
 */
public class PathURLResponse extends BasicResponse {

    @SerializedName("DATA")
    private mObjPathURL mData;

    public mObjPathURL getResultData(){
        return mData;
    }

    public static class mObjPathURL{

        @SerializedName("URL")
        String Url;

        public String getUrl(){
            return Url;
        }
    }
}
