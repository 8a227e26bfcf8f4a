package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The market's items. Only their number is read: the library tab shows when there are any.
 */
public class MarketResponse extends BasicResponse {

    @SerializedName("DATA")
    private List<mObjmarket> mData;

    public List<mObjmarket> getResultData(){
        if (mData == null) {
            return new ArrayList<>();
        }
        return mData;
    }

    public static class mObjmarket{
    }
}
