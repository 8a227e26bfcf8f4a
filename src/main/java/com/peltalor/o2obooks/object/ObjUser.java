/*
 * Holds one user profile as fourteen strings. The no-arg constructor copies the first row returned
 * by the local user query, and the Gson annotations map most fields to upper-case JSON keys. Every
 * field has a getter and a setter that read or assign it directly, with no checks.
 */
package com.peltalor.o2obooks.object;

import com.google.gson.annotations.SerializedName;
import com.peltalor.o2obooks.database.DatabaseHandler;
import com.peltalor.o2obooks.database.MstUser;

import java.util.List;

public class ObjUser {

    /**
     * USER_ID and the other annotated names are the exact JSON keys Gson reads and writes;
     * renaming the Java field does not change them.
     */
    @SerializedName("USER_ID")
    private String mUserId;

    @SerializedName("AUTH")
    private String mUserAuth;

    @SerializedName("USER_STATE")
    private String mUserState;

    private String mUserSosmed;

    private String mUserExpdate;

    @SerializedName("REGISTERED_NAME")
    private String mUserName;

    @SerializedName("REGISTERED_EMAIL")
    private String mUserEmail;

    @SerializedName("ADDRESS")
    private String mUserAddress;

    @SerializedName("BIRTH_DATE")
    private String mBirthDate;

    @SerializedName("GENDER")
    private String mGender;

    @SerializedName("COUNTRY")
    private String mCountry;

    @SerializedName("CITY")
    private String mCity;

    @SerializedName("REGISTERED_DATE")
    private String mRegisterDate;

    @SerializedName("BOOK_COUNTRY_ID")
    private String mBookCountryId;

    /**
     * A new handler is made per instance, and only the constructor uses it.
     */
    private DatabaseHandler mDataBase =new DatabaseHandler();

    /**
     * Gson calls this no-argument constructor when decoding, so the database query runs first and
     * the JSON values then overwrite the fields they name.
     */
    public ObjUser() {

        List<MstUser> dataUser = mDataBase.getAllUser();
        // Only index 0 is used and any further rows are ignored, whereas the page classes keep the
        // last matching row.
        if(dataUser.size() > 0) {
            MstUser User = dataUser.get(0);

            mUserId = User.getUserId();
            mUserAuth = User.getUserAuth();
            mUserState = User.getUserState();
            mUserSosmed = User.getUserSosmed();
            mUserExpdate = User.getUserExpdate();
            mUserName = User.getUserName();
            mUserEmail = User.getUserEmail();
            mUserAddress = User.getUserAddress();
            mBirthDate = User.getBirthDate();
            mGender = User.getGender();
            mCountry = User.getCountry();
            mCity = User.getCity();
            mRegisterDate = User.getRegisterDate();
            mBookCountryId = User.getBookCountryId();

        }else{
            // An empty user table leaves all fourteen fields as "" right after construction, so a
            // caller can check getUserId().isEmpty() to tell that no user is stored.
            mUserId = "";
            mUserAuth = "";
            mUserState = "";
            mUserSosmed = "";
            mUserExpdate = "";
            mUserName = "";
            mUserEmail = "";
            mUserAddress = "";
            mBirthDate = "";
            mGender = "";
            mCountry = "";
            mCity = "";
            mRegisterDate = "";
            mBookCountryId = "";
        }
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Setters change only this object and write nothing to the database, so a new ObjUser reloads
     * the stored values.
     */
    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public String getUserAuth() {
        return mUserAuth;
    }

    public void setUserAuth(String mUserAuth) {
        this.mUserAuth = mUserAuth;
    }

    public String getUserState() {
        return mUserState;
    }

    public void setUserState(String mUserState) {
        this.mUserState = mUserState;
    }

    public String getUserSosmed() {
        return mUserSosmed;
    }

    public void setUserSosmed(String mUserSosmed) {
        this.mUserSosmed = mUserSosmed;
    }

    public String getUserExpdate() {
        return mUserExpdate;
    }

    public void setUserExpdate(String mUserExpdate) {
        this.mUserExpdate = mUserExpdate;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setUserEmail(String mUserEmail) {
        this.mUserEmail = mUserEmail;
    }

    public String getUserAddress() {
        return mUserAddress;
    }

    public void setUserAddress(String mUserAddress) {
        this.mUserAddress = mUserAddress;
    }

    public String getBirthDate() {
        return mBirthDate;
    }

    public void setBirthDate(String mBirthDate) {
        this.mBirthDate = mBirthDate;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String mGender) {
        this.mGender = mGender;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String mCountry) {
        this.mCountry = mCountry;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public String getRegisterDate() {
        return mRegisterDate;
    }

    public void setRegisterDate(String mRegisterDate) {
        this.mRegisterDate = mRegisterDate;
    }

    public String getBookCountryId() {
        return mBookCountryId;
    }

    public void setBookCountryId(String mBookCountryId) {
        this.mBookCountryId = mBookCountryId;
    }
}
