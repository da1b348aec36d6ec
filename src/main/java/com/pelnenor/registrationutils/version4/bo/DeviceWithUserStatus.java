package com.pelnenor.registrationutils.version4.bo;

import com.pelnenor.registrationutils.version4.bo.util.TaskEnrollmentStatusCode;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Reply to a device registration: the outcome and the device code the server knows the device by.
 */
@Root(name = "DeviceWithUserStatus", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class DeviceWithUserStatus {

    @Element(required = false)
    private String DeviceCode;
    @Element(required = false)
    private TaskEnrollmentStatusCode TaskState;

    public String getDeviceCode() {
        return DeviceCode;
    }

    public TaskEnrollmentStatusCode getTaskState() {
        return TaskState;
    }
}
