package com.pelnenor.commonutils.bo;

/**
 * One device setting as the server sends it: a key and its value as a string.
 */
public class DeviceSetting {

    private SettingsKey settingKey;

    private String settingValue;

    public SettingsKey getSettingKey() {
        return settingKey;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingKey(SettingsKey settingKey) {
        this.settingKey = settingKey;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
