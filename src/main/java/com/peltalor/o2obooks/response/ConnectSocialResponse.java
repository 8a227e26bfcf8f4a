package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of a social account connect; on failure DATA.SYSTEM_MESSAGE names the message.
 */
public class ConnectSocialResponse extends BasicResponse {

    @SerializedName("DATA")
    private ObjConnectSocialResponse mData;

    public ObjConnectSocialResponse getResultData(){
        return mData;
    }

    public static class ObjConnectSocialResponse{

        @SerializedName("SYSTEM_MESSAGE")
        String SystemMessage;

        public String getSystemMessage(){
            return SystemMessage;
        }
    }
}
