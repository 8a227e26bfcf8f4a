/*
 * Represents one country row. It can be filled from given values, or loaded by ID through
 * DatabaseHandler in the one-argument constructor. That lookup constructor queries at construction
 * time, so each such object costs a database call.
 */
package com.peltalor.o2obooks.database;

import java.util.List;

public class MstCountry {

    /**
     * Only the lookup constructor sets this field; the other two constructors leave it null.
     */
    private DatabaseHandler mDataBase;
    String mCountryId;
    String mCountryCode;
    String mCountryName;

    // Empty constructor
    public MstCountry(){

    }

    // constructor
    public MstCountry(String CountryID){
        mDataBase = new DatabaseHandler();
        List<MstCountry> dataCountry = mDataBase.getCountrybyId(CountryID);
        // If several rows come back, the loop overwrites the fields on each pass, so the last row
        // wins. If none come back, all three fields become empty strings rather than null.
        if (dataCountry.size() > 0) {
            for (MstCountry mCountry : dataCountry) {
                this.mCountryId = mCountry.getmCountryId();
                this.mCountryCode = mCountry.getmCountryCode();
                this.mCountryName = mCountry.getmCountryName();
            }
        }else{
            this.mCountryId = "";
            this.mCountryCode = "";
            this.mCountryName = "";
        }
    }
    public MstCountry(String CountryId, String CountryCode, String CountryName){
        this.mCountryId = CountryId;
        this.mCountryCode = CountryCode;
        this.mCountryName = CountryName;
    }

    public String getmCountryId() {
        return mCountryId;
    }

    public void setmCountryId(String mCountryId) {
        this.mCountryId = mCountryId;
    }

    public String getmCountryCode() {
        return mCountryCode;
    }

    public void setmCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    public String getmCountryName() {
        return mCountryName;
    }

    public void setmCountryName(String mCountryName) {
        this.mCountryName = mCountryName;
    }
}
