package com.pelnenor.commonutils.util;

import android.util.Pair;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * One certificate of a server chain.
 */
public class NCertificate {

    /**
     * Reasons a certificate is not trusted; stored (Gson) with the trusted signatures.
     */
    public enum NCertificateError {
        UNKNOWN,
        ILLEGAL_ARGUMENT,
        CERTIFICATE_ENCODING_ERROR,
        NOTE_YET_EXPIRED,
        CERTIFICATE_PARSING_ERROR,
        NO_SUCH_ALGORITHM,
        INVALID_KEY,
        NO_SUCH_PROVIDER,
        SIGNATURE_ERROR,
        CERTIFICATE_ERROR,
        CERTIFICATE_REVOKE_ERROR
    }

    private final X509Certificate mX509Certificate;

    public NCertificate(X509Certificate x509Certificate) {
        mX509Certificate = x509Certificate;
    }

    public X509Certificate getX509Certificate() {
        return mX509Certificate;
    }

    /**
     * @return serial number and signature of the certificate
     */
    public Pair<BigInteger, byte[]> getSignature() {
        return new Pair<>(mX509Certificate.getSerialNumber(), mX509Certificate.getSignature());
    }
}
