/*
 * Gathers everything about one device into a single object. That covers the device record and its
 * default peripheral configuration, location, credentials, settings and update markers. It also
 * covers restricted locations, service info, the last event and the person's current status, a
 * thumbnail and a work-hour report. Each field is read and written directly, with no checks.
 * Collections and the byte array are stored and returned by reference.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.bo.view.EventlogView;
import com.pelnenor.commonutils.view.ReportView;

import java.util.Collection;
import java.util.List;

public class DeviceView {

    private PeripheralConfiguration defaultPeripheralConfiguration;

    private Device device;

    private PhysicalLocation deviceLocation;

    /**
     * The password is kept as a plain String next to deviceUsername, and the getter hands it back
     * unchanged.
     */
    private String devicePassword;

    private Collection<DeviceSetting> deviceSettings;

    /**
     * A List, so this class does not remove entries that share a key, unlike a Set that relies on
     * DeviceUpdate's key-based equals.
     */
    private List<DeviceUpdate> deviceUpdates;

    private String deviceUsername;

    private EventlogView lastEventlog;

    /**
     * The current status is an EventType, the same type that attendance events carry.
     */
    private EventType personCurrentStatus;

    /**
     * Holds a collection of locations despite the singular name.
     */
    private Collection<RestrictedLocation> restrictedLocation;

    private ServiceInfo serviceInfo;

    /**
     * Raw image bytes. The getter returns the same array, so a caller that changes it also changes
     * this view.
     */
    private byte[] thumbnail;
    private ReportView workHourReport;

    public PeripheralConfiguration getDefaultPeripheralConfiguration() {
        return defaultPeripheralConfiguration;
    }

    public Device getDevice() {
        return device;
    }

    public PhysicalLocation getDeviceLocation() {
        return deviceLocation;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public Collection<DeviceSetting> getDeviceSettings() {
        return deviceSettings;
    }

    public List<DeviceUpdate> getDeviceUpdates() {
        return deviceUpdates;
    }

    public String getDeviceUsername() {
        return deviceUsername;
    }

    public EventlogView getLastEventlog() {
        return lastEventlog;
    }

    public EventType getPersonCurrentStatus() {
        return personCurrentStatus;
    }

    public Collection<RestrictedLocation> getRestrictedLocation() {
        return restrictedLocation;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public ReportView getWorkHourReport() {
        return workHourReport;
    }

    public void setDefaultPeripheralConfiguration(PeripheralConfiguration defaultPeripheralConfiguration) {
        this.defaultPeripheralConfiguration = defaultPeripheralConfiguration;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setDeviceLocation(PhysicalLocation deviceLocation) {
        this.deviceLocation = deviceLocation;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    /**
     * Stores the caller's collection as is, with no copy and no null check.
     */
    public void setDeviceSettings(Collection<DeviceSetting> deviceSettings) {
        this.deviceSettings = deviceSettings;
    }

    public void setDeviceUpdates(List<DeviceUpdate> deviceUpdates) {
        this.deviceUpdates = deviceUpdates;
    }

    public void setDeviceUsername(String deviceUsername) {
        this.deviceUsername = deviceUsername;
    }

    public void setLastEventlog(EventlogView lastEventlog) {
        this.lastEventlog = lastEventlog;
    }

    public void setPersonCurrentStatus(EventType personCurrentStatus) {
        this.personCurrentStatus = personCurrentStatus;
    }

    public void setRestrictedLocation(Collection<RestrictedLocation> restrictedLocation) {
        this.restrictedLocation = restrictedLocation;
    }

    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    /**
     * Keeps the caller's array itself, so later writes to that array show up here.
     */
    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setWorkHourReport(ReportView workHourReport) {
        this.workHourReport = workHourReport;
    }
}
