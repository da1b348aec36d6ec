package com.pelnenor.commonutils.util;

import java.util.List;

/**
 * Published when a server certificate needs the user's trust. The subscriber that shows the
 * dialog sets the state and notifies on this object; SSLUtil reads the state after publishing.
 */
public class EventPublisherEvent {

    private NCertificateChain nCertificateChain;

    private List<NCertificate.NCertificateError> nErrors;

    private List<String> strErrors;

    private TrustDialogState sSLTrustDialogState = TrustDialogState.PENDING;

    public NCertificateChain getNCertificateChain() {
        return nCertificateChain;
    }

    public void setNCertificateChain(NCertificateChain nCertificateChain) {
        this.nCertificateChain = nCertificateChain;
    }

    public List<NCertificate.NCertificateError> getNErrors() {
        return nErrors;
    }

    public void setNErrors(List<NCertificate.NCertificateError> nErrors) {
        this.nErrors = nErrors;
    }

    public List<String> getStrErrors() {
        return strErrors;
    }

    public void setStrErrors(List<String> strErrors) {
        this.strErrors = strErrors;
    }

    public TrustDialogState getSSLTrustDialogState() {
        return sSLTrustDialogState;
    }

    public void setSSLTrustDialogState(TrustDialogState sSLTrustDialogState) {
        this.sSLTrustDialogState = sSLTrustDialogState;
    }

    public enum TrustDialogState {
        PENDING, POSITIVE, NEGATIVE
    }
}
