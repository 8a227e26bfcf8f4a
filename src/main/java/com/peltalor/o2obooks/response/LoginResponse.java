/*
 * Gson maps the reply's STATUS and DATA onto this class. DATA carries USER_ID, AUTH and
 * USER_STATE, or ERROR_CODE, and each getter returns its raw string, or null when the key is
 * absent.
 */
package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of login and of the token refresh: user id, token and state, or ERROR_CODE.
 */
public class LoginResponse extends BasicResponse {

    @SerializedName("DATA")
    private mObjLogin mData;

    /**
     * Null when the reply has no DATA.
     */
    public mObjLogin getResultData(){
        return mData;
    }

    public static class mObjLogin{

        @SerializedName("USER_ID")
        String UserId;

        @SerializedName("AUTH")
        String Auth;

        @SerializedName("USER_STATE")
        String State;

        @SerializedName("ERROR_CODE")
        String ErrorCode;

        public String getmUserId(){
            return UserId;
        }

        public String getmAuth(){
            return Auth;
        }

        public String getmState(){
            return State;
        }

        public String getmCode(){
            return ErrorCode;
        }
    }
}
