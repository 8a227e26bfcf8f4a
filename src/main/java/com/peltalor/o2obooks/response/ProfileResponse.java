/*
 * Gson maps the profile reply: DATA fills mObjProfile with the registered name, e-mail, address,
 * birth date, gender, country, city, registration date and book country id, plus ERROR_CODE. Each
 * value is kept as the raw string. Every getter returns its field unchanged, or null when the key
 * was absent.
 */
package com.peltalor.o2obooks.response;

import com.google.gson.annotations.SerializedName;

/**
 * The user's profile, with the keys of ObjUser.
 */
public class ProfileResponse extends BasicResponse {

    @SerializedName("DATA")
    private mObjProfile mData;

    /**
     * Null when DATA is missing, so check it before reading any field.
     */
    public mObjProfile getResultData(){
        return mData;
    }

    public static class mObjProfile{

        @SerializedName("REGISTERED_NAME")
        String UserName;

        @SerializedName("REGISTERED_EMAIL")
        String UserEmail;

        @SerializedName("ADDRESS")
        String UserAddress;

        @SerializedName("BIRTH_DATE")
        String BirthDate;

        @SerializedName("GENDER")
        String Gender;

        @SerializedName("COUNTRY")
        String Country;

        @SerializedName("CITY")
        String City;

        @SerializedName("REGISTERED_DATE")
        String RegisterDate;

        /**
         * BOOK_COUNTRY_ID is a key separate from COUNTRY. Both are read as strings, and nothing
         * here relates the two.
         */
        @SerializedName("BOOK_COUNTRY_ID")
        String BookCountryId;

        /**
         * Read through getmCode; null when absent.
         */
        @SerializedName("ERROR_CODE")
        String ErrorCode;

        public String getUserName(){
            return UserName;
        }

        public String getUserEmail(){
            return UserEmail;
        }

        public String getUserAddress(){
            return UserAddress;
        }

        public String getBirthDate(){
            return BirthDate;
        }

        public String getGender(){
            return Gender;
        }

        public String getCountry(){
            return Country;
        }

        public String getCity(){
            return City;
        }

        public String getRegisterDate(){
            return RegisterDate;
        }

        public String getBookCountryId(){
            return BookCountryId;
        }

        public String getmCode(){
            return ErrorCode;
        }
    }
}
