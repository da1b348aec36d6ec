package com.pelnenor.registrationutils.util;

public enum RegistrationType {
    CLOUD,          // NCheck cloud server
    ON_PREMISES,    // own server, URL entered by the user
    STANDALONE,     // no server
    V4              // standard (version 4) server
}
