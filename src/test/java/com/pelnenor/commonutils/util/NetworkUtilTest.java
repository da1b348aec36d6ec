/*
 * Tests NetworkUtil's certificate calls against a CloudServer started for each test. Fetching and
 * validating the server certificate must not replace the process-wide default SSLContext. An
 * address with nothing listening must give null.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    private CloudServer server;

    @Before
    public void setUp() {
        AppStorageUtil.initialize(RuntimeEnvironment.getApplication(), "data");
        // server.host() yields host:port, the form getCertificate and validateCertificate take.
        server = CloudServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readingTheServerCertificateLeavesTheDefaultTlsContextAlone() throws Exception {
        SSLContext before = SSLContext.getDefault();
        assertNotNull(NetworkUtil.getCertificate(server.host()));
        // assertSame compares identity, so even an equal but newly made context set as default
        // fails the test.
        assertSame(before, SSLContext.getDefault());
    }

    @Test
    public void validatingTheServerCertificateLeavesTheDefaultTlsContextAlone() throws Exception {
        // The public key comes from the encoded bytes that getCertificate returns, so validation
        // is checked against the server's own key.
        PublicKey key = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(NetworkUtil.getCertificate(server.host()))).getPublicKey();
        SSLContext before = SSLContext.getDefault();
        NetworkUtil.validateCertificate(server.host(), key);
        assertSame(before, SSLContext.getDefault());
    }

    @Test
    public void anAddressThatDoesNotAnswerGivesNoCertificate() throws Exception {
        int port;
        // Binding and then closing a socket on port 0 yields a port that was free and now has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNull(NetworkUtil.getCertificate("127.0.0.1:" + port));
    }
}
