/*
 * Gson maps DATA's FACEBOOK and PATH flags onto two booleans. A missing key leaves its field at
 * Java's default of false.
 */
package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * Which social accounts the user has connected.
 */
public class MySocialResponse extends BasicResponse {

    @SerializedName("DATA")
    private ObjMySocialResponse mData;

    /**
     * Null when DATA is absent.
     */
    public ObjMySocialResponse getResultData(){
        return mData;
    }

    public static class ObjMySocialResponse{

        @SerializedName("FACEBOOK")
        boolean Facebook;

        @SerializedName("PATH")
        boolean Path;

        public boolean getFacebook(){
            return Facebook;
        }

        public boolean getPath(){
            return Path;
        }
    }
}
