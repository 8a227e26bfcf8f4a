/*
 * Models the reply to an upload request: Gson maps the DATA key onto an mObjUpload, whose six
 * string fields hold page number, hash, tag, detected page number, error code and system message,
 * and getResultData hands that object to the caller.
 */
package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

public class UploadResponse extends BasicResponse {

    /**
     * Stays null if the reply has no DATA key, so getResultData then returns null.
     */
    @SerializedName("DATA")
    private mObjUpload mData;

    public mObjUpload getResultData(){
        return mData;
    }

    public class mObjUpload{

        @SerializedName("PAGE_NO")
        String PageNo;

        @SerializedName("PAGE_HASH")
        String PageHash;

        @SerializedName("PAGE_TAG")
        String PageTag;

        @SerializedName("DETECTED_PAGE_NO")
        String DetectPage;

        @SerializedName("ERROR_CODE")
        String ErrorCode;

        @SerializedName("SYSTEM_MESSAGE")
        String Message;

        public String getPageNo(){
            return PageNo;
        }

        public String getPageHash(){
            return PageHash;
        }

        public  String getPageTag(){
            return PageTag;
        }

        public String getDetectPage(){
            return DetectPage;
        }

        public String getErrorCode(){
            return ErrorCode;
        }

        public String getMessage(){
            return Message;
        }

    }

}
