package com.peltalor.o2obooks.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.peltalor.o2obooks.object.ObjCountry;

import java.util.ArrayList;
import java.util.List;

/**
 * The country list. toString() is its JSON, so the same list always hashes the same.
 */
public class CountryResponse extends BasicResponse {

    @SerializedName("DATA")
    private List<ObjCountry> mData;

    public List<ObjCountry> getResultData(){
        if (mData == null) {
            return new ArrayList<>();
        }
        return mData;
    }

    @Override
    public String toString(){
        return new Gson().toJson(this);
    }
}
