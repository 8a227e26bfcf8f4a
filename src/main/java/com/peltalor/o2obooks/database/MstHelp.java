/*
 * Holds one help entry as three strings, an ID, an image value and a text, set at construction or
 * through the setters.
 */
package com.peltalor.o2obooks.database;

public class MstHelp {
    String mHelpID;
    String mHelpImage;

    public String getmHelpText() {
        return mHelpText;
    }

    public void setmHelpText(String mHelpText) {
        this.mHelpText = mHelpText;
    }

    /**
     * This field is declared after the accessors that use it. Java allows that, because the order
     * of members in a class does not affect access from methods.
     */
    String mHelpText;

    // Empty constructor
    public MstHelp(){

    }

    // constructor
    public MstHelp(String HelpID, String HelpImage, String HelpText){
        this.mHelpID = HelpID;
        this.mHelpImage = HelpImage;
        this.mHelpText = HelpText;
    }

    public String getmHelpID() {
        return mHelpID;
    }

    public void setmHelpID(String mHelpID) {
        this.mHelpID = mHelpID;
    }

    public String getmHelpImage() {
        return mHelpImage;
    }

    public void setmHelpImage(String mHelpImage) {
        this.mHelpImage = mHelpImage;
    }
}
