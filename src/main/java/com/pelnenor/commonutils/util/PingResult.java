/*
 * Holds the outcome of one ping to the server. Status, update keys, service info and the blocked
 * flag are fixed at construction. Restricted locations, device settings, the default peripheral
 * configuration and peripherals are filled in later through setters and stay null until set.
 * Collections are kept and returned as the same references that were passed in.
 */
package com.pelnenor.commonutils.util;

import com.pelnenor.commonutils.bo.DeviceSetting;
import com.pelnenor.commonutils.bo.DeviceUpdate;
import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.bo.Peripheral;
import com.pelnenor.commonutils.bo.PeripheralConfiguration;
import com.pelnenor.commonutils.bo.RestrictedLocation;
import com.pelnenor.commonutils.bo.ServiceInfo;

import java.util.List;
import java.util.Set;

public class PingResult {

    private final ServiceInfo serviceInfo;

    private final NCheckResponseStatus status;

    private List<RestrictedLocation> restrictedLocations;

    private List<DeviceSetting> deviceSettings;

    private PeripheralConfiguration defaultPeripheralConfiguration;

    private List<Peripheral> peripherals;

    /**
     * The reference is final, but the set stays exactly as mutable as the one given to the
     * constructor.
     */
    private final Set<DeviceUpdate.DeviceUpdateKey> updates;

    private final boolean blocked;

    /**
     * Only the four final fields are set here; the other four start as null, so readers must
     * handle null unless the matching setter has run.
     */
    public PingResult(
            NCheckResponseStatus status,
            Set<DeviceUpdate.DeviceUpdateKey> updates,
            ServiceInfo serviceInfo,
            boolean blocked
    ) {
        this.status = status;
        this.updates = updates;
        this.serviceInfo = serviceInfo;
        this.blocked = blocked;
    }

    public PeripheralConfiguration getDefaultPeripheralConfiguration() {
        return defaultPeripheralConfiguration;
    }

    public List<DeviceSetting> getDeviceSettings() {
        return deviceSettings;
    }

    public List<Peripheral> getPeripherals() {
        return peripherals;
    }

    /**
     * Returns the value passed as status to the constructor.
     */
    public NCheckResponseStatus getResponseStatus() {
        return status;
    }

    public List<RestrictedLocation> getRestrictedLocations() {
        return restrictedLocations;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public Set<DeviceUpdate.DeviceUpdateKey> getUpdates() {
        return updates;
    }

    /**
     * Fixed at construction; no setter changes it.
     */
    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Each setter replaces the stored reference; passing null clears it again.
     */
    public void setDefaultPeripheralConfiguration(PeripheralConfiguration defaultPeripheralConfiguration) {
        this.defaultPeripheralConfiguration = defaultPeripheralConfiguration;
    }

    public void setDeviceSettings(List<DeviceSetting> deviceSettings) {
        this.deviceSettings = deviceSettings;
    }

    public void setPeripherals(List<Peripheral> peripherals) {
        this.peripherals = peripherals;
    }

    public void setRestrictedLocations(List<RestrictedLocation> restrictedLocations) {
        this.restrictedLocations = restrictedLocations;
    }
}
