/*
 * A name/value pair of strings in Realm. Utility.getSettingValue returns the value of the first
 * Setting whose settingName matches, so when names are duplicated only that one is read.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored app setting, looked up by its name.
 */
public class Setting extends RealmObject {

    private String settingName;
    private String settingValue;

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
