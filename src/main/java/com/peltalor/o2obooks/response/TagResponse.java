package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The page tags: an image URL whose query parameter tid names the tag, its image file name and its
 * description.
 */
public class TagResponse extends BasicResponse {

    @SerializedName("DATA")
    private List<mObjTag> mData;

    public List<mObjTag> getResultData(){
        if (mData == null) {
            return new ArrayList<>();
        }
        return mData;
    }

    public static class mObjTag{

        @SerializedName("TAG_LINK")
        String TagLink;

        @SerializedName("TAG_IMAGE")
        String TagImage;

        @SerializedName("TAG_DESCRIPTION")
        String TagDescription;

        public String getTagLink(){
            return TagLink;
        }

        public String getTagImage(){
            return TagImage;
        }

        public String getTagDescription(){
            return TagDescription;
        }
    }
}
