/*
 * Gson maps DATA to mObjShare: its LOG array becomes ObjShareLog rows and ERROR_CODE becomes a
 * string. getLog never returns null, but getResultData does when the reply has no DATA.
 */
package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;
import com.peltalor.o2obooks.object.ObjShareLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of a share: one LOG row per recipient, or ERROR_CODE.
 */
public class ShareResponse extends BasicResponse {

    @SerializedName("DATA")
    private mObjShare mData;

    public mObjShare getResultData(){
        return mData;
    }

    public static class mObjShare{

        @SerializedName("LOG")
        List<ObjShareLog> Log;

        @SerializedName("ERROR_CODE")
        String ErrorCode;

        /**
         * When LOG is absent this returns a new empty list on each call, so additions to it are
         * not kept.
         */
        public List<ObjShareLog> getLog(){
            if (Log == null) {
                return new ArrayList<>();
            }
            return Log;
        }

        public String getmCode(){
            return ErrorCode;
        }
    }
}
