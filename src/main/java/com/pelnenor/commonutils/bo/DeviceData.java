/*
 * Bundles device info, a locale and the settings list for Gson. The SerializedName annotations map
 * the JSON keys deviceInfo and serviceSettings onto the fields device and deviceSettings.
 */
package com.pelnenor.commonutils.bo;

import com.google.gson.annotations.SerializedName;
import com.pelnenor.commonutils.util.DeviceSettings;

import java.util.List;

public class DeviceData {

    @SerializedName("deviceInfo")
    public Device device;

    public String locale;

    @SerializedName("serviceSettings")
    public List<DeviceSettings.SettingNode> deviceSettings;

}
