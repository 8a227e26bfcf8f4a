package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * The user's state, DATA.USER_STATE ("P" = premium), read straight from the reply.
 */
public class StatusResponse extends BasicResponse {

    @SerializedName("DATA")
    private mObjStatus mData;

    /**
     * Never null: "" when the state is absent.
     */
    public String getmState(){
        if (mData == null || mData.State == null) {
            return "";
        }
        return mData.State;
    }

    static class mObjStatus{

        @SerializedName("USER_STATE")
        String State;
    }
}
