package com.pelnenor.registrationutils.version4.bo.util;

/**
 * Outcome of a device registration (TaskState) or of a user verification (Status).
 */
public enum TaskEnrollmentStatusCode {
    Success,
    Error,
    EnrolledForEvent,
    LocationRestricted,
    UserAlreadyCheckedIn,
    UserAlreadyCheckedOut,
    TasksNotFound,
    DeviceNotFound,
    DeviceNotActivated,
    RestrictedTimestamp,
    PasswordLoginDisabled,
    UserBlockedFromDevice,
    UserBlocked,
    VerificationFailed,
    UserNotFound
}
