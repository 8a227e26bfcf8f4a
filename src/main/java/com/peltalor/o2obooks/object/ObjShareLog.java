/*
 * Receives one share result decoded by Gson from JSON keys such as STATUS and SHARE_ID. Having no
 * setters or constructor, its fields are written only by reflection and read through the getters.
 */
package com.peltalor.o2obooks.object;

import com.google.gson.annotations.SerializedName;

public class ObjShareLog {

    /**
     * If STATUS is missing from the JSON, this int stays 0.
     */
    @SerializedName("STATUS")
    int mState;

    @SerializedName("ERROR_CODE")
    String mErrorCode;

    @SerializedName("DEST_EMAIL")
    String mDest;

    @SerializedName("SYSTEM_MESSAGE")
    String mMessage;

    @SerializedName("SHARE_ID")
    String mShareID;

    @SerializedName("SHARE_TYPE")
    String mShareType;


    public String getDest() {
        return mDest;
    }

    public int getState() {
        return mState;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getShareID() {
        return mShareID;
    }

    public String getShareType() {
        return mShareType;
    }
}
