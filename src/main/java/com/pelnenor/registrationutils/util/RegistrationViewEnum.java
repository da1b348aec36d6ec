package com.pelnenor.registrationutils.util;

public enum RegistrationViewEnum {
    REGISTRATION_TYPE_VIEW,  // The type of the registration
    TOKEN_VIEW,             // Token Entry view
    REGISTRATION_LOGIN_VIEW, // Registration credential Entry view
    CLOUD_SIGNUP_VIEW,
    V4_USER_CREDENTIALS;     // v4 credential view

}
