package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * A reply whose DATA only matters on failure, as ERROR_CODE.
 */
public class GeneralResponse extends BasicResponse {

    @SerializedName("DATA")
    private mObjGeneral mData;

    public mObjGeneral getResultData(){
        return mData;
    }

    public static class mObjGeneral{

        @SerializedName("ERROR_CODE")
        String ErrorCode;

        public String getmCode(){
            return ErrorCode;
        }
    }
}
