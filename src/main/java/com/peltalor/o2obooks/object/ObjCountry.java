/*
 * Gson data holder for one country entry; the annotations map the JSON keys ID, COUNTRY_CODE and
 * COUNTRY_NAME onto three fields, which are exposed only through getters.
 */
package com.peltalor.o2obooks.object;

import com.google.gson.annotations.SerializedName;

public class ObjCountry {
    @SerializedName("ID")
    private String mCountryID;

    @SerializedName("COUNTRY_CODE")
    private String mCountryCode;

    @SerializedName("COUNTRY_NAME")
    private String mCountryName;

    public String getmCountryID() {
        return mCountryID;
    }
    public String getmCountryCode() {
        return mCountryCode;
    }
    public String getmCountryName() {
        return mCountryName;
    }
}
