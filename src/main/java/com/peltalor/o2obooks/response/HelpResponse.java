package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The help pages of a locale: each is an image URL whose query parameter gid names the image.
 */
public class HelpResponse extends BasicResponse {

    @SerializedName("DATA")
    private List<mObjHelp> mData;

    public List<mObjHelp> getResultData(){
        if (mData == null) {
            return new ArrayList<>();
        }
        return mData;
    }

    public static class mObjHelp{

        @SerializedName("GUIDE_IMAGE_URL")
        String GuideImageUrl;

        public String getGuideImageUrl(){
            return GuideImageUrl;
        }
    }
}
