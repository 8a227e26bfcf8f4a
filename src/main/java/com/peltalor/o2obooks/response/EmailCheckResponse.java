package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * The e-mail check: DATA.VALIDITY is "0" when the e-mail is taken, "1" when it is free.
 */
public class EmailCheckResponse extends BasicResponse {

    @SerializedName("DATA")
    private mObjEmailCheck mData;

    public mObjEmailCheck getResultData(){
        return mData;
    }

    public static class mObjEmailCheck{

        @SerializedName("VALIDITY")
        String Validity;

        public String getmValidity(){
            return Validity;
        }
    }
}
