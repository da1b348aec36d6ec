/*
 * Pairs a list of device updates with service information in one object filled through setters;
 * both fields stay null until set.
 */
package com.pelnenor.commonutils.bo;

import java.util.List;

public class PingView {
    private List<DeviceUpdate> deviceUpdates;
    private ServiceInfo serviceInfo;

    public PingView() {
    }

    public List<DeviceUpdate> getDeviceUpdates() {
        return deviceUpdates;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public void setDeviceUpdates(List<DeviceUpdate> deviceUpdates) {
        this.deviceUpdates = deviceUpdates;
    }

    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }
}
