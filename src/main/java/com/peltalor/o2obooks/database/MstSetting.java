package com.peltalor.o2obooks.database;

/**
 * One setting row: a key ("CAMERA", "FLASH" or "SYNC") and its value.
 */
public class MstSetting {

    String mSettingKey;
    String mSettingValue;

    public MstSetting(String SettingKey, String SettingValue){
        this.mSettingKey = SettingKey;
        this.mSettingValue = SettingValue;
    }

    public String getSettingKey(){
        return this.mSettingKey;
    }

    public String getSettingValue(){
        return this.mSettingValue;
    }
}
