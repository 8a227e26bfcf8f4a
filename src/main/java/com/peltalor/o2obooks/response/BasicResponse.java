package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * The result code every reply carries in STATUS. Each subclass declares its own DATA.
 */
public class BasicResponse {

    @SerializedName("STATUS")
    int ResultState;

    public int getResultState(){
        return ResultState;
    }
}
