/*
 * Carries one user record as fourteen string fields, dates included, with no parsing or format
 * check. Values arrive either all at once through the fourteen-argument constructor or one at a
 * time through setters, and are read back through getters. The no-argument constructor leaves
 * every field null until it is set.
 */
package com.peltalor.o2obooks.database;

public class MstUser {

	/**
	 * Fields have package access, so other classes in this package can read or write them directly
	 * without the setters.
	 */
	String mUserId;
	String mUserAuth;
	String mUserState;
	String mUserSosmed;
	String mUserExpdate;
	String mUserName;
	String mUserEmail;
	String mUserAddress;
	/**
	 * Birth and register dates are raw strings, so comparing or sorting them as text matches date
	 * order only for formats such as year-month-day; other formats need parsing first.
	 */
	String mBirthDate;
	String mGender;
	String mCountry;
	String mCity;
	String mRegisterDate;
	String mBookCountryId;
	
	public MstUser() {
		 
	}
	
	/**
	 * Every parameter is a String and each is assigned to the field in the same position, so
	 * passing, for example, email and name in swapped order compiles and stores each value in the
	 * other's field.
	 */
	public MstUser(String UserId, String UserAuth, String UserState,
			String UserSosmed, String UserExpdate,
			String UserName, String UserEmail, String UserAddress,String BirthDate,String Gender,String Country,String City,String RegisterDate,String BookCountryId) {
		this.mUserId = UserId;
		this.mUserAuth = UserAuth;
		this.mUserState = UserState;
		this.mUserSosmed = UserSosmed;
		this.mUserExpdate = UserExpdate;
		this.mUserName = UserName;
		this.mUserEmail = UserEmail;
		this.mUserAddress = UserAddress;
		this.mBirthDate = BirthDate;
		this.mGender = Gender;
		this.mCountry = Country;
		this.mCity = City;
		this.mRegisterDate = RegisterDate;
		this.mBookCountryId = BookCountryId;
	}
	
	public String getUserId() {
		return mUserId;
	}
	public void setUserId(String UserId) {
		this.mUserId = UserId;
	}
	public String getUserAuth() {
		return mUserAuth;
	}
	public void setUserAuth(String UserAuth) {
		this.mUserAuth = UserAuth;
	}
	public String getUserState() {
		return mUserState;
	}
	public void setUserState(String UserState) {
		this.mUserState = UserState;
	}
	public String getUserSosmed() {
		return mUserSosmed;
	}
	public void setUserSosmed(String UserSosmed) {
		this.mUserSosmed = UserSosmed;
	}
	public String getUserExpdate() {
		return mUserExpdate;
	}
	public void setUserExpdate(String UserExpdate) {
		this.mUserExpdate = UserExpdate;
	}
	public String getUserName() {
		return mUserName;
	}
	public void setUserName(String UserName) {
		this.mUserName = UserName;
	}
	public String getUserEmail() {
		return mUserEmail;
	}
	public void setUserEmail(String UserEmail) {
		this.mUserEmail = UserEmail;
	}
	public String getUserAddress() {
		return mUserAddress;
	}
	public void setUserAddress(String UserAddress) {
		this.mUserAddress = UserAddress;
	}

    public String getBirthDate() {
        return mBirthDate;
    }

    public void setBirthDate(String BirthDate) {
        this.mBirthDate = BirthDate;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String Gender) {
        this.mGender = Gender;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String Country) {
        this.mCountry = Country;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String City) {
        this.mCity = City;
    }

    public String getRegisterDate() {
        return mRegisterDate;
    }

    public void setRegisterDate(String RegisterDate) {
        this.mRegisterDate = RegisterDate;
    }

    public String getBookCountryId() {
        return mBookCountryId;
    }

    public void setBookCountryId(String BookCountryId) {
        this.mBookCountryId = BookCountryId;
    }
}
