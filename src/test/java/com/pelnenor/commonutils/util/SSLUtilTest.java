package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSLUtilTest {

    @Test
    public void expiredCertificateIsAValidityError() {
        List<NCertificate.NCertificateError> errors = new ArrayList<>();
        SSLUtil.addError(errors, new CertificateExpiredException());
        SSLUtil.addError(errors, new CertificateEncodingException());
        assertEquals(Arrays.asList(NCertificate.NCertificateError.NOTE_YET_EXPIRED, NCertificate.NCertificateError.CERTIFICATE_ENCODING_ERROR), errors);
    }
}
