/*
 * Gson maps the upload reply's DATA to ObjUploadAttach. It holds ATTACH_ID and ATTACH_HASH, or
 * ERROR_CODE read through getErrorCode; each is a raw string, or null when absent.
 */
package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of an attachment upload: its id and hash, or ERROR_CODE.
 */
public class UploadAttachResponse extends BasicResponse {

    @SerializedName("DATA")
    private ObjUploadAttach mData;

    /**
     * Null when the reply has no DATA.
     */
    public ObjUploadAttach getResultData(){
        return mData;
    }

    public static class ObjUploadAttach{

        @SerializedName("ATTACH_ID")
        String AttachID;

        @SerializedName("ATTACH_HASH")
        String AttachHash;

        @SerializedName("ERROR_CODE")
        String ErrorCode;

        public String getAttachID(){
            return AttachID;
        }

        public String getAttachHash(){
            return AttachHash;
        }

        public String getErrorCode(){
            return ErrorCode;
        }
    }
}
