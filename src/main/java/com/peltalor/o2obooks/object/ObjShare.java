package com.peltalor.o2obooks.object;

/**
 * One recipient in a share list: the e-mail address and its state ("SHARE_SELECT",
 * "SHARE_SUCCESS" or "SHARE_FAILED").
 */
public class ObjShare {
    private String mEmail;
    private String mState;

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }
}
