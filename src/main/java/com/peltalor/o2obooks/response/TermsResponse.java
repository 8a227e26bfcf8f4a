package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * The terms and conditions: DATA.CONTENT is Base64 of UTF-8 HTML.
 */
public class TermsResponse extends BasicResponse {

    @SerializedName("DATA")
    private ObjTermsResponse mData;

    public ObjTermsResponse getResultData(){
        return mData;
    }

    public static class ObjTermsResponse{

        @SerializedName("CONTENT")
        String Content;

        public String getmContent(){
            return Content;
        }
    }
}
