package com.pelnenor.registrationutils.viewmodel;

import androidx.lifecycle.ViewModel;

import com.pelnenor.registrationutils.util.RegistrationType;

/**
 * Keeps the registration choices of RegistrationActivity and its screens.
 */
public class RegistrationViewModel extends ViewModel {

    private RegistrationType registrationType;
    // host (and port) of the server, without scheme
    private String serverUrl;

    public RegistrationType getRegistrationType() {
        return registrationType;
    }

    public void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
