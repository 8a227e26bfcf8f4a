/*
 * Gson maps DATA's MAX_SPACE, USED_SPACE, LIMITED and USED_PERCENTAGE into four strings. They are
 * left unparsed, so any arithmetic or flag test is up to the caller.
 */
package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * The user's storage: space allowed, used, the limit flag and the used percentage, as strings.
 */
public class StorageResponse extends BasicResponse {

    @SerializedName("DATA")
    private ObjStorageResponse mData;

    /**
     * Null when DATA is missing. Each getter below returns its field as sent, or null for a
     * missing key.
     */
    public ObjStorageResponse getResultData(){
        return mData;
    }

    public static class ObjStorageResponse{

        @SerializedName("MAX_SPACE")
        String MaxSpace;

        @SerializedName("USED_SPACE")
        String UsedSpace;

        @SerializedName("LIMITED")
        String Limited;

        @SerializedName("USED_PERCENTAGE")
        String UsedPercentage;

        public String getMaxSpace(){
            return MaxSpace;
        }

        public String getUsedSpace(){
            return UsedSpace;
        }

        public String getLimited(){
            return Limited;
        }

        public String getUsedPrecentage(){
            return UsedPercentage;
        }
    }
}
