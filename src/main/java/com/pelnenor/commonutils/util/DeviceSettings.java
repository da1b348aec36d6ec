/*
 * Keeps one process-wide static copy of the device's registration state: a DeviceView, a map of
 * peripherals by IdDataSubType, a cache of setting values and the last event log. The view and the
 * event log are mirrored into SharedPreferences as JSON. initialize must run first, because it is
 * the only place the shared editor is set and where the view, peripheral map and settings cache
 * are built. Server data then flows in through the two updateDevice overloads, registerDevice and
 * setLastEventlog, which change the static state and write it back, and the getters read that same
 * state. Jackson with custom Date handling does the serialization, and Gson is a fallback reader
 * for stored strings Jackson rejects.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.pelnenor.commonutils.bo.Application;
import com.pelnenor.commonutils.bo.Device;
import com.pelnenor.commonutils.bo.DeviceSetting;
import com.pelnenor.commonutils.bo.DeviceStatus;
import com.pelnenor.commonutils.bo.DeviceUpdate;
import com.pelnenor.commonutils.bo.DeviceView;
import com.pelnenor.commonutils.bo.IdDataSubType;
import com.pelnenor.commonutils.bo.Peripheral;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.RestrictedLocation;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.bo.UserGroup;
import com.pelnenor.commonutils.bo.view.EventlogView;
import com.pelnenor.commonutils.store.TempEventStore;
import com.pelnenor.commonutils.view.ReportView;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class DeviceSettings {

    /**
     * Built once at class load from the manufacturer and model, with spaces replaced through
     * StringUtil. It is also the prefix of every peripheral code made in getAllPeripherals.
     */
    private static final String DEVICE_CODE = StringUtil.replaceSpaces(Build.MANUFACTURER + '_' + Build.MODEL);
    private static final String LAST_EVENT = "LAST_EVENTLOG";
    private static final String LOG_TAG = DeviceSettings.class.getSimpleName();
    private static final String REGISTERED_DEVICE_VIEW = "REGISTERED_DEVICE_VIEW";
    /**
     * Shared editor, assigned only in initialize. Methods that write through it outside a catch
     * fail with a NullPointerException if initialize has not run. reset uses its own local editor
     * instead.
     */
    private static SharedPreferences.Editor editor;
    /**
     * In-memory view. It is null before initialize and after reset, and several getters
     * dereference it without a check.
     */
    private static DeviceView deviceView;
    private static EventlogView lastEventlog;
    private static PeripheralConfiguration.AuthenticationMode defaultAuthenticationMode;
    /**
     * True when the loaded device has a deviceId, or after registerDevice. Several getters touch
     * deviceView only when this is true.
     */
    private static boolean registered;
    private static ObjectMapper objectMapper;

    /**
     * Rebuilt by initialize. The update methods change its Peripheral objects in place, and those
     * may be the same objects that sit in the device view's peripheral list.
     */
    private static Map<IdDataSubType, Peripheral> allPeripherals = new HashMap<>();
    /**
     * Cache of setting values read by getDeviceSetting and isOfflineEnabled. It is kept in step
     * with the view's settings list by initializeSettings and by both updateDevice overloads.
     */
    private static Map<SettingsKey, String> deviceSettings = new HashMap<>();

    static {
        final SimpleModule dateModule = new SimpleModule();
        // Date handling is registered on the module before objectMapper receives it.
        dateModule.addDeserializer(Date.class, new MultiDateDeserializer());
        dateModule.addSerializer(Date.class, new CustomDateSerializer());

        objectMapper = new ObjectMapper();
        objectMapper.registerModule(dateModule);
        // Unknown JSON properties are ignored and unknown enum constants become null, so stored or
        // received JSON with extra fields still parses.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);
    }

    /**
     * The mapper with the project's date handling, for the JSON the services send and read.
     */
    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Builds an unregistered device with a random 15-character hardware id and an empty peripheral
     * list. The null deviceId is what makes initialize leave registered false.
     */
    private static Device getNewDevice(String applicationVersion, Application application) {
        Device device = new Device();
        device.setHardwareId(PasswordUtil.getRandomAlphaNeumericString(15));
        device.setDeviceCode(DEVICE_CODE);
        device.setAppVersion(applicationVersion);
        device.setOperatingSystem("Android");
        device.setApplication(application);
        device.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
        device.setDescription(Build.MANUFACTURER + " " + Build.MODEL);
        device.setStatus(DeviceStatus.ENABLED);//TODO:Is this is step status of registration or android enum status?
        device.setDeviceId(null);
        device.setPeripherals(new ArrayList<>());
        return device;
    }

    /**
     * Same device, but its peripherals are fresh defaults, one per distinct subtype, built by
     * getAllPeripherals.
     */
    public static Device getNewDevice(String applicationVersion, Application application, final IdDataSubType[] peripherals) {
        final Device device = getNewDevice(applicationVersion, application);
        device.setPeripherals(getAllPeripherals(peripherals).values());
        return device;
    }

    /**
     * Merges a full view from the server, replaces the in-memory view and stores it. Returns true
     * when a known peripheral's blocked flag flips or any setting value is new or different.
     * Example: cache {A:"1"} with incoming [A:"1", B:"x"] puts B and returns true. Keys missing
     * from a non-null incoming list stay in the cache. Any exception while storing is only logged.
     */
    public static boolean updateDevice(DeviceView devView) {
        boolean configChange = false;
        if (devView != null && devView.getDevice() != null) {
            LoggerUtil.log(LOG_TAG, "updateDevice : DeviceView- " + devView);
            if (devView.getDevice().getPeripherals() != null) {
                for (Peripheral peripheral : devView.getDevice().getPeripherals()) {
                    final Peripheral savedPeripheral = allPeripherals.get(peripheral.getPeripheralType());
                    // An incoming peripheral whose type is not already in the map, or that has no
                    // server id, is skipped.
                    if (savedPeripheral != null && peripheral.getPeripheralId() != null) {
                        // Once configChange is true it stays true, whatever the later peripherals
                        // hold.
                        configChange = configChange || savedPeripheral.isBlocked() != peripheral.isBlocked();
                        savedPeripheral.setBlocked(peripheral.isBlocked());
                        savedPeripheral.setPeripheralName(peripheral.getPeripheralName());
                        savedPeripheral.setPeripheralId(peripheral.getPeripheralId());
                    }
                }
            }
            if (devView.getDeviceSettings() != null) {
                for (DeviceSetting deviceSetting : devView.getDeviceSettings()) {
                    String savedDeviceSetting = deviceSettings.get(deviceSetting.getSettingKey());
                    if ((savedDeviceSetting == null) || !savedDeviceSetting.equals(deviceSetting.getSettingValue())) {
                        configChange = true;
                        deviceSettings.put(deviceSetting.getSettingKey(), deviceSetting.getSettingValue());
                    }
                }
            } else {
                // A null settings list empties the cache, but this alone does not count as a
                // config change.
                deviceSettings.clear();
            }
            final PeripheralConfiguration defaultPeripheralConfiguration = devView.getDefaultPeripheralConfiguration();
            if (defaultPeripheralConfiguration != null) {
                // The default configuration is copied onto the device before serialization, so it
                // is saved with the view.
                devView.getDevice().setDefaultConfiguration(defaultPeripheralConfiguration);
            }
            try {
                // The view is replaced before serialization, so the in-memory state changes even
                // when storing fails. The registered flag is left as it was.
                deviceView = devView;
                String deviceString = objectMapper.writeValueAsString(devView);
                editor.putString(REGISTERED_DEVICE_VIEW, deviceString);
                editor.apply();
            } catch (Exception e) {
                LoggerUtil.log(LOG_TAG, "Excpetion on updateDevice: ", e);
            }
        } else {
            LoggerUtil.log(LOG_TAG, "Empty Deviceview / device");
        }
        return configChange;
    }

    /**
     * Applies only the parts of the view named in the ping's update keys, then stores the whole
     * view. A null key set returns false and stores nothing.
     */
    public static boolean updateDevice(PingResult pingResult) {
        boolean configChange = false;
        final Set<DeviceUpdate.DeviceUpdateKey> updates = pingResult.getUpdates();
        if (updates == null) {
            return configChange;
        }
        // The device's blocked flag is taken only when the DEVICE key is present.
        if (updates.contains(DeviceUpdate.DeviceUpdateKey.DEVICE) && deviceView != null && deviceView.getDevice() != null) {
            deviceView.getDevice().setBlocked(pingResult.isBlocked());
        }
        // Peripherals are refreshed on either the DEVICE or the DEFAULT_PERIPHERAL_CONFIG key.
        // Saved entries are updated in place, while the device's list is replaced by the ping's
        // own objects. Any non-null list counts as a change, even if nothing differs.
        if (updates.contains(DeviceUpdate.DeviceUpdateKey.DEVICE) || updates.contains(DeviceUpdate.DeviceUpdateKey.DEFAULT_PERIPHERAL_CONFIG)) {
            List<Peripheral> peripherals = pingResult.getPeripherals();
            if (peripherals != null) {
                for (Peripheral peripheral : peripherals) {
                    final Peripheral savedPeripheral = allPeripherals.get(peripheral.getPeripheralType());
                    if (savedPeripheral != null) {
                        savedPeripheral.setBlocked(peripheral.isBlocked());
                        savedPeripheral.setPeripheralName(peripheral.getPeripheralName());
                        savedPeripheral.setPeripheralId(peripheral.getPeripheralId());
                    } else {
                        LoggerUtil.log(LOG_TAG, "Peripheral is null!");
                    }
                }
                configChange = true;
                deviceView.getDevice().setPeripherals(peripherals);
            }
            final PeripheralConfiguration defaultPeripheralConfiguration = pingResult.getDefaultPeripheralConfiguration();
            if (defaultPeripheralConfiguration != null) {
                deviceView.getDevice().setDefaultConfiguration(defaultPeripheralConfiguration);
            }
        }
        // Incoming settings overwrite cached values, but cached keys that are absent from the list
        // are kept. The view's list is replaced outright.
        if (updates.contains(DeviceUpdate.DeviceUpdateKey.SETTINGS)) {
            List<DeviceSetting> settings = pingResult.getDeviceSettings();
            if (settings != null) {
                for (DeviceSetting setting : settings) {
                    deviceSettings.put(setting.getSettingKey(), setting.getSettingValue());
                }
                deviceView.setDeviceSettings(settings);
                configChange = true;
            }
        }
        if (updates.contains(DeviceUpdate.DeviceUpdateKey.RESTRICTED_LOCATIONS)) {
            List<RestrictedLocation> restrictedLocations = pingResult.getRestrictedLocations();
            if (restrictedLocations != null) {
                deviceView.setRestrictedLocation(restrictedLocations);
                configChange = true;
            }
        }

        // Service info is applied whatever the update keys are, and it never sets configChange.
        if (pingResult.getServiceInfo() != null) {
            deviceView.setServiceInfo(pingResult.getServiceInfo());
        }
        // The view is stored even when nothing changed. A serialization failure only prints the
        // stack trace.
        try {
            String devString = objectMapper.writeValueAsString(deviceView);
            LoggerUtil.log(LOG_TAG, "updateDevice: DeviceView gson String- " + devString);
            editor.putString(REGISTERED_DEVICE_VIEW, devString);
            editor.apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return configChange;
    }

    /**
     * Turns Jackson's checked exception into an IllegalStateException. initialize and
     * registerDevice let it propagate to their callers.
     */
    private static String writeJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes one default Peripheral per subtype: not connected, not blocked, with no server id and
     * with the code DEVICE_CODE + "_" + the subtype. A repeated subtype replaces the earlier entry
     * with an equal one.
     */
    private static Map<IdDataSubType, Peripheral> getAllPeripherals(final IdDataSubType[] idDataSubTypes) {
        Map<IdDataSubType, Peripheral> idDataSubTypePeripheral = new HashMap<>();
        for (IdDataSubType subType : idDataSubTypes) {
            final Peripheral peripheral = new Peripheral();
            peripheral.setPeripheralType(subType);
            peripheral.setConnected(false);
            peripheral.setPeripheralCode(DEVICE_CODE + '_' + subType);
            peripheral.setBlocked(false);
            String peripheralName;
            switch (subType) {
                case USER_ID:
                    peripheralName = "Employee ID";
                    break;
                case BARCODE:
                    peripheralName = "Barcode";
                    break;
                case RFID:
                    peripheralName = "RFID";
                    break;
                case FACE:
                    peripheralName = "Camera";
                    break;
                case FINGER:
                    peripheralName = "Finger";
                    break;
                case IRIS:
                    peripheralName = "Iris";
                    break;
                case SECRET:
                    peripheralName = "Password";
                    break;
                default:
                    // Subtypes without a fixed label use their enum name in lower case.
                    peripheralName = subType.name().toLowerCase();
            }
            peripheral.setPeripheralName(peripheralName);
            idDataSubTypePeripheral.put(subType, peripheral);
        }
        return idDataSubTypePeripheral;
    }

    public static String getDbId() {
        // Returns null when the device is not registered or the service info is missing.
        return registered && deviceView.getServiceInfo() != null ? deviceView.getServiceInfo().getDatabaseID() : null;
    }

    /**
     * Changes the stored Device in place. It sets the app version and replaces the peripheral list
     * with the connected entries of allPeripherals, in HashMap iteration order. Returns null
     * before initialize or after reset.
     */
    public static Device getDevice(String appVersion) {
        if (deviceView == null) {
            LoggerUtil.log(LOG_TAG, "Device view is null on get device!");
            return null;
        }
        final Device device = deviceView.getDevice();
        device.setAppVersion(appVersion);
        List<Peripheral> peripherals = new ArrayList<>();
        for (Peripheral peripheral : allPeripherals.values()) {
            if (peripheral.isConnected()) {
                peripherals.add(peripheral);
            }
        }
        device.setPeripherals(peripherals);
        return device;
    }

    public static String getDeviceLocation() {
        // Returns an empty string when the device is not registered or has no location.
        if (registered && deviceView.getDeviceLocation() != null) {
            return deviceView.getDeviceLocation().getName();
        }
        return "";
    }

    public static String getDeviceSetting(SettingsKey settingsKey) {
        final String value = deviceSettings.get(settingsKey);
        // A key missing from the cache falls back to that key's own default value.
        return value == null ? settingsKey.getDefaultValue() : value;
    }

    /**
     * Makes a fresh list of key/value pairs from the cache, with keys as their toString form. Null
     * keys are skipped.
     */
    public static List<SettingNode> getDeviceSettings() {
        List<SettingNode> settings = new ArrayList<>();
        for (Map.Entry<SettingsKey, String> pair : deviceSettings.entrySet()) {
            if (pair.getKey() != null) {
                settings.add(new SettingNode(pair.getKey().toString(), pair.getValue()));
            }
        }
        return settings;
    }

    /**
     * Always returns two strings: the first is the assigned user's full name, else the group code,
     * else "All users", and the second is the customer's company or "". Example: no user and group
     * G1 with no customer gives ["G1", ""]. An unregistered device gives ["", ""].
     */
    public static String[] getHeaders() {
        String header[];
        if (registered) {
            if (deviceView.getDevice().getAssignedUser() != null) {
                header = new String[]{deviceView.getDevice().getAssignedUser().getFirstName() + " " + deviceView.getDevice().getAssignedUser().getLastName(),
                        deviceView.getDevice().getCustomer() != null ? deviceView.getDevice().getCustomer().getCompany() : ""
                };

            } else if (deviceView.getDevice().getAssignedGroup() != null) {
                header = new String[]{deviceView.getDevice().getAssignedGroup().getGroupCode(),
                        deviceView.getDevice().getCustomer() != null ? deviceView.getDevice().getCustomer().getCompany() : ""};

            } else if (deviceView.getDevice().getCustomer() != null) {
                header = new String[]{"All users", deviceView.getDevice().getCustomer().getCompany()};
            } else {
                header = new String[]{"", ""};
            }
        } else {
            header = new String[]{"", ""};
        }
        return header;
    }

    public static EventlogView getLastEventlog() {
        return lastEventlog;
    }

    public static ReportView getLastWorkHourReport() {
        return deviceView.getWorkHourReport();
    }

    public static String getMinClientVersion() {
        // Returns an empty string when the view, the service info or the version is missing.
        if (deviceView != null && deviceView.getServiceInfo() != null && deviceView.getServiceInfo().getMinClientVersion() != null) {
            return deviceView.getServiceInfo().getMinClientVersion();
        } else {
            return "";
        }
    }

    public static Peripheral getPeripheral(IdDataSubType idDataSubType) {
        return allPeripherals.get(idDataSubType);
    }

    /**
     * @return peripheralConfig, a default one is created and stored when the device has none
     */
    public static PeripheralConfiguration getPeripheralConfiguration() {
        // When the device has no default configuration, one is created with the authentication
        // mode passed to initialize and attached to the device, so later calls return the same
        // object. It is held in memory only until the view is next stored.
        if (deviceView == null) {
            return null;
        }
        //noinspection ConstantConditions
        PeripheralConfiguration peripheralConfig = deviceView.getDevice().getDefaultConfiguration();
        if (peripheralConfig == null) {
            peripheralConfig = new PeripheralConfiguration();
            peripheralConfig.setDefaultConfig(true);
            peripheralConfig.setAuthenticationMode(defaultAuthenticationMode);
            peripheralConfig.setAllowedEvents(3);
            deviceView.getDevice().setDefaultConfiguration(peripheralConfig);
        }
        return peripheralConfig;
    }

    public static Person getPerson() {
        // Returns the assigned user, or null when the device is not registered.
        return registered ? deviceView.getDevice().getAssignedUser() : null;
    }

    public static UserGroup getRegisteredUserGroup() {
        // Unlike getPerson, this does not check registered; it only checks that a view exists.
        if (deviceView == null) {
            LoggerUtil.log(LOG_TAG, "Device view is null on get device!");
            return null;
        }
        return deviceView.getDevice().getAssignedGroup();
    }

    public static Collection<RestrictedLocation> getRestrictedLocations() {
        // Returns the view's list itself, not a copy.
        return deviceView.getRestrictedLocation();
    }

    public static String getServerVersion() {
        // Returns an empty string when the view, the service info or the version is missing.
        if (deviceView != null && deviceView.getServiceInfo() != null && deviceView.getServiceInfo().getServerVersion() != null) {
            return deviceView.getServiceInfo().getServerVersion();
        } else {
            return "";
        }
    }

    public static byte[] getThumbnail() {
        // Returns null when the device is not registered.
        return registered ? deviceView.getThumbnail() : null;
    }

    /**
     * Order matters here: the editor is set first, the stored view is loaded or created, then
     * registered, the peripheral map and the settings cache are derived from it. deviceView is not
     * cleared first, so on a repeat call a stored string that neither parser can read leaves the
     * earlier view in place.
     */
    public static void initialize(Context context, Application application, String appVersion, PeripheralConfiguration.AuthenticationMode defaultAuthenticationMode,
                                  final IdDataSubType[] peripherals) {
        String deviceString;
        LoggerUtil.log(LOG_TAG, "Initialize Device settings");
        SharedPreferences preferences = AppPreferences.getPreferences(context);
        editor = preferences.edit();
        deviceString = preferences.getString(REGISTERED_DEVICE_VIEW, null);
        DeviceSettings.defaultAuthenticationMode = defaultAuthenticationMode;
        if (deviceString != null && !deviceString.trim().isEmpty()) {
            try {
                // Jackson is tried first. Gson is used only when Jackson throws, and a failure of
                // both is only logged.
                deviceView = objectMapper.readValue(deviceString, DeviceView.class);
            } catch (Exception e1) {
                try {
                    deviceView = new Gson().fromJson(deviceString, DeviceView.class);
                } catch (Exception e) {
                    LoggerUtil.log(LOG_TAG, "Device string: " + deviceString);
                    LoggerUtil.log(LOG_TAG, "Failed to parse the device view from preference", e);
                }
            }
        } else {
            LoggerUtil.log(LOG_TAG, "Device string is null");
        }
        // With no usable stored view, a new unregistered device is built and stored at once, so
        // the next start reads it back.
        if (deviceView == null) {
            deviceView = new DeviceView();
            deviceView.setDevice(getNewDevice(appVersion, application));
            deviceView.setRestrictedLocation(new ArrayList<>());
            deviceView.setDeviceSettings(new ArrayList<>());
            final String devString = writeJson(deviceView);
            LoggerUtil.log(LOG_TAG, "initialize before register device_string: " + devString);
            editor.putString(REGISTERED_DEVICE_VIEW, devString);
            editor.apply();
        }
        // Registration is inferred only from the stored device having a server id.
        registered = deviceView.getDevice().getDeviceId() != null;
        allPeripherals = getAllPeripherals(peripherals);
        Collection<Peripheral> peripheralList = deviceView.getDevice().getPeripherals();
        // Saved peripherals replace the defaults of the same type and keep their ids and blocked
        // flags. Saved types that are not in the given array are added as well.
        for (Peripheral peripheral : peripheralList) {
            allPeripherals.put(peripheral.getPeripheralType(), peripheral);
            LoggerUtil.log(LOG_TAG, "allPeripherals initialize: " + peripheral.getPeripheralType().name() + ' ' + peripheral.isBlocked());
        }
        initializeSettings();
        String eventlog;
        // The last event log is read the same way, and it is also published to TempEventStore.
        eventlog = preferences.getString(LAST_EVENT, null);
        if(eventlog!=null){
            try {
                lastEventlog = objectMapper.readValue(eventlog, EventlogView.class);
                TempEventStore.lastEventlogView = lastEventlog;
            } catch (Exception ex) {
                try {
                    lastEventlog = new Gson().fromJson(eventlog, EventlogView.class);
                    TempEventStore.lastEventlogView = lastEventlog;
                } catch (Exception e) {
                    LoggerUtil.log(LOG_TAG, "Last eventlog string: " + eventlog);
                    LoggerUtil.log(LOG_TAG, "Failed to read the device view from preference", e);
                    // Unlike a bad device view, an event log that neither parser can read makes
                    // initialize throw to its caller.
                    throw e;
                }
            }
        }
    }

    /**
     * Rebuilds the cache from the view's list. When a key appears twice, the later entry wins.
     */
    private static void initializeSettings() {
        deviceSettings.clear();
        if (deviceView.getDeviceSettings() != null) {
            for (DeviceSetting deviceSetting : deviceView.getDeviceSettings()) {
                deviceSettings.put(deviceSetting.getSettingKey(), deviceSetting.getSettingValue());
            }
        }
    }

    public static boolean isBlocked(IdDataSubType idDataSubType) {
        final Peripheral peripheral = allPeripherals.get(idDataSubType);
        // A peripheral counts as blocked when its type is unknown, when it has no server id yet or
        // when its blocked flag is set.
        return peripheral == null || peripheral.getPeripheralId() == null || peripheral.isBlocked();
    }

    public static boolean isEnabled() {
        return deviceView != null && deviceView.getDevice() != null && !deviceView.getDevice().isBlocked();
    }

    public static boolean isOfflineEnabled() {
        // Reads the raw cached value, not the key's default. It is true only for "true" in any
        // letter case; a missing value gives false.
        return Boolean.parseBoolean(deviceSettings.get(SettingsKey.OFFLINE_ENABLED));
    }

    public static boolean isPersonalRegistration() {
        return (registered && deviceView.getDevice().getAssignedUser() != null);
    }

    public static boolean isRegistered() {
        return registered;
    }

    /**
     * Sets registered unconditionally, replaces the view and stores it. Only peripherals with a
     * server id replace map entries; the others keep their previous entries. The settings cache is
     * rebuilt and the last event log is cleared.
     */
    public static void registerDevice(DeviceView deviceView) {
        registered = true;
        DeviceSettings.deviceView = deviceView;
        final String registeredDevice = writeJson(deviceView);
        LoggerUtil.log(LOG_TAG, "registerDevice device View gsonString: " + registeredDevice);
        editor.putString(REGISTERED_DEVICE_VIEW, registeredDevice);
        for (Peripheral peripheral : deviceView.getDevice().getPeripherals()) {
            if (peripheral.getPeripheralId() != null) {
                allPeripherals.put(peripheral.getPeripheralType(), peripheral);
            }
        }
        initializeSettings();
        lastEventlog = null;
        editor.remove(LAST_EVENT);
        // commit writes both the new view and the removal of the event log synchronously.
        editor.commit();
    }

    /**
     * Removes only the stored view. The stored event log, lastEventlog, allPeripherals and the
     * shared editor are left as they are, and getters that use deviceView need initialize to run
     * again.
     */
    public static void reset(Context context) {
        SharedPreferences.Editor editor = AppPreferences.getPreferences(context).edit();
        editor.remove(REGISTERED_DEVICE_VIEW);
        editor.commit();
        deviceSettings.clear();
        deviceView = null;
        registered = false;
    }

    /**
     * Returns true only when the connected state actually changes; an unknown type returns false.
     * The change is held in memory only.
     */
    public static boolean setConnectivity(IdDataSubType idDataSubType, boolean connected) {
        boolean configChange = false;
        Peripheral peripheral;
        if ((peripheral = allPeripherals.get(idDataSubType)) != null) {
            configChange = peripheral.isConnected() != connected;
            peripheral.setConnected(connected);
        }
        return configChange;
    }

    public static void setLastEventlog(EventlogView eventlogView) {
        if (eventlogView != null) {
            lastEventlog = eventlogView;
            // If serialization fails, apply still runs with no new value for this key, so the
            // previously stored event log remains.
            try {
                final String lastEvent = objectMapper.writeValueAsString(eventlogView);
                editor.putString(LAST_EVENT, lastEvent);
            } catch (JsonProcessingException e) {
                LoggerUtil.log(LOG_TAG, "setLastEventlog exception: ", e);
            }
            editor.apply();
        } else {
            // Passing null clears both the in-memory and the stored event log, synchronously.
            lastEventlog = null;
            editor.remove(LAST_EVENT);
            editor.commit();
        }
    }

    /**
     * Plain key/value pair of strings, built by getDeviceSettings.
     */
    public static class SettingNode {
        public String settingKey;
        public String settingValue;

        public SettingNode(String settingKey, String settingValue) {
            this.settingKey = settingKey;
            this.settingValue = settingValue;
        }
    }
}
