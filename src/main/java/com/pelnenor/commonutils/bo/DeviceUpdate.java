/*
 * Records when one category of device data, named by DeviceUpdateKey, was last updated. It stores
 * a timestamp and a numeric last-update id. Identity rests on the key alone: equals and hashCode
 * ignore the dates and ids. So in a hash set, a second entry with the same key counts as a
 * duplicate even when its dates differ. The date field uses the custom Jackson serializer and
 * deserializer.
 */
package com.pelnenor.commonutils.bo;

import com.pelnenor.commonutils.util.CustomDateDeserializer;
import com.pelnenor.commonutils.util.CustomDateSerializer;

import java.util.Date;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@SuppressWarnings("WeakerAccess")
public class DeviceUpdate extends BaseTimestampEntity {

    private Long deviceUpdateId;

    private DeviceUpdateKey deviceUpdateKey;

    @JsonSerialize(using = CustomDateSerializer.class)
    @JsonDeserialize(using = CustomDateDeserializer.class)
    private Date lastUpdate;

    /**
     * Stays 0 unless the three-argument constructor or the setter supplies a value.
     */
    private long lastUpdateId = 0;

    public DeviceUpdate() {
    }

    public DeviceUpdate(DeviceUpdateKey key) {
        this.deviceUpdateKey = key;
    }

    public DeviceUpdate(DeviceUpdateKey key, Date lastUpdate) {
        this.deviceUpdateKey = key;
        this.lastUpdate = lastUpdate;
    }

    public DeviceUpdate(DeviceUpdateKey deviceUpdateKey, Date lastUpdate, long lastUpdateId) {
        this.deviceUpdateKey = deviceUpdateKey;
        this.lastUpdate = lastUpdate;
        this.lastUpdateId = lastUpdateId;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the keys with ==, which matches enum constants by identity. Two updates with
        // the same key are equal whatever their dates, and two with null keys are equal too.
        return obj instanceof DeviceUpdate && ((DeviceUpdate) obj).getDeviceUpdateKey() == this.getDeviceUpdateKey();
    }

    public Long getDeviceUpdateId() {
        return deviceUpdateId;
    }

    public DeviceUpdateKey getDeviceUpdateKey() {
        return deviceUpdateKey;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public long getLastUpdateId() {
        return lastUpdateId;
    }

    @Override
    public int hashCode() {
        // Requires a non-null key. An instance made with the no-argument constructor throws
        // NullPointerException here until setDeviceUpdateKey has been called.
        return this.deviceUpdateKey.hashCode();
    }

    public void setDeviceUpdateId(Long deviceUpdateId) {
        this.deviceUpdateId = deviceUpdateId;
    }

    public void setDeviceUpdateKey(DeviceUpdateKey deviceUpdateKey) {
        this.deviceUpdateKey = deviceUpdateKey;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLastUpdateId(long lastUpdateId) {
        this.lastUpdateId = lastUpdateId;
    }

    /**
     * The categories of data whose last update is tracked; each one yields a single DeviceUpdate
     * identity.
     */
    public enum DeviceUpdateKey {
        DEFAULT_PERIPHERAL_CONFIG,
        DEVICE,
        PERSON,
        EVENTLOGS,
        SHIFT,
        ROSTER,
        ROSTER_ITEM,
        SETTINGS,
        RESTRICTED_LOCATIONS,
        GROUPS,
        GROUP_MEMBERSHIPS,
        LICENSE
    }
}
