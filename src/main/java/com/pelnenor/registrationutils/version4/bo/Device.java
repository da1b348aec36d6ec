/*
 * Simple XML mapping of a device sent to the standard server. Every element is optional, and
 * strict = false skips unknown elements when reading. The setters fill it for sending, and
 * DeviceId is its only getter.
 */
package com.pelnenor.registrationutils.version4.bo;

import com.pelnenor.registrationutils.version4.bo.common.DeviceStatus;
import com.pelnenor.registrationutils.version4.bo.common.DeviceType;
import com.pelnenor.registrationutils.version4.util.DateUtil;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Device", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class Device {

    /**
     * Simple XML takes element names from field names, so these capitalised names are the wire
     * names and must not be renamed.
     */
    @Element(required = false)
    private String CreatedDate;
    @Element(required = false)
    private long CustomerId;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private String DeviceCode;
    @Element(required = false)
    private long DeviceId;
    @Element(required = false)
    private DeviceType DeviceType;
    @Element(required = false)
    private String ModifiedDate;
    @Element(required = false)
    private DeviceStatus Status;

    public long getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(long deviceId) {
        this.DeviceId = deviceId;
    }

    public void setDeviceCode(String deviceCode) {
        this.DeviceCode = deviceCode;
    }

    /**
     * The Date is turned into text by DateUtil as it is set, so the field already holds the form
     * that is written out; ModifiedDate works the same way.
     */
    public void setCreatedDate(Date createdDate) {
        this.CreatedDate = DateUtil.getDate(createdDate);
    }

    public void setModifiedDate(Date modifiedDate) {
        this.ModifiedDate = DateUtil.getDate(modifiedDate);
    }

    public void setCustomerId(long customerId) {
        this.CustomerId = customerId;
    }

    public void setStatus(DeviceStatus status) {
        this.Status = status;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.DeviceType = deviceType;
    }

    public void setDescription(String description) {
        this.Description = description;
    }
}
