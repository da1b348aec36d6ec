package com.pelnenor.registrationutils.util;

/**
 * Moves the registration flow to another screen; implemented by the hosting activity.
 */
public interface ActionCallbacks {
    void actionCallback(RegistrationViewEnum view);
}
