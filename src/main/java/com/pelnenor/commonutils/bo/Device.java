/*
 * Mutable record of one device. It holds the device's ids and codes, its software and OS versions,
 * the customer it belongs to, the user or group it is assigned to, and its attached peripherals
 * with their default configuration. It also holds blocked and registered flags and a status. The
 * timestamps are kept as Strings and never parsed here. Every accessor reads or writes its field
 * directly, with no checks or derived values.
 */
package com.pelnenor.commonutils.bo;

import java.util.Collection;

public class Device {

    private String appVersion;

    private Application application;

    /**
     * The class lets both an assigned group and an assigned user be set together; nothing here
     * makes them exclusive.
     */
    private UserGroup assignedGroup;

    private Person assignedUser;

    /**
     * A newly created device is not blocked until setBlocked(true) is called.
     */
    private boolean blocked = false;

    /**
     * Kept as text. This class does not check the format.
     */
    private String createdAt;

    private Customer customer;

    private PeripheralConfiguration defaultConfiguration;

    private String description;

    private String deviceCode;

    private Long deviceId;

    private String hardwareId;

    /**
     * Another String timestamp next to modifiedAt. The two are stored independently and never
     * compared or synced.
     */
    private String lastModifiedTime;

    private String modifiedAt;

    private String networkid;

    private String operatingSystem;

    private String osVersion;

    /**
     * The setter stores the caller's collection as is. Later changes to that collection show
     * through getPeripherals.
     */
    private Collection<Peripheral> peripherals;

    /**
     * Starts false, so a new device counts as unregistered until it is set.
     */
    private boolean registered = false;

    private DeviceStatus status;

    public String getAppVersion() {
        return appVersion;
    }

    public Application getApplication() {
        return application;
    }

    public UserGroup getAssignedGroup() {
        return assignedGroup;
    }

    public Person getAssignedUser() {
        return assignedUser;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Customer getCustomer() {
        return customer;
    }

    public PeripheralConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public String getDescription() {
        return description;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public String getModifiedAt() {
        return modifiedAt;
    }

    public String getNetworkid() {
        return networkid;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Collection<Peripheral> getPeripherals() {
        return peripherals;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setAssignedGroup(UserGroup assignedGroup) {
        this.assignedGroup = assignedGroup;
    }

    public void setAssignedUser(Person assignedUser) {
        this.assignedUser = assignedUser;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setDefaultConfiguration(PeripheralConfiguration defaultConfiguration) {
        this.defaultConfiguration = defaultConfiguration;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public void setModifiedAt(String modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setNetworkid(String networkid) {
        this.networkid = networkid;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * Assigns the given reference without copying, and accepts null.
     */
    public void setPeripherals(Collection<Peripheral> peripherals) {
        this.peripherals = peripherals;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setStatus(DeviceStatus status) {
        this.status = status;
    }

}
