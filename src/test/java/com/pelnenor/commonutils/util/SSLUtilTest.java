/*
 * Checks SSLUtil's trust handling. A chain is read from a local CloudServer, and the trust manager
 * from getSslForTrustedSites is driven with it directly, with an EventBus subscriber giving the
 * user's answer. An accepted chain must be asked about once, and concurrent handshakes must ask
 * one at a time. Other tests check exception-to-error mapping, the process default SSLContext, and
 * failure on bad certificate input.
 */
package com.pelnenor.commonutils.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SSLUtilTest {

    @Before
    public void setUp() {
        AppStorageUtil.initialize(RuntimeEnvironment.getApplication(), "data");
    }

    /** Accepts every certificate it is asked about, after a pause, and counts the questions. */
    public static class AcceptingScreen {
        /**
         * asked counts every question; open counts answers in progress, and mostOpen records the
         * highest value open reached.
         */
        final AtomicInteger asked = new AtomicInteger();
        final AtomicInteger open = new AtomicInteger();
        /**
         * volatile, so the test thread sees the last value written by a handshake thread.
         */
        volatile int mostOpen;

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onEvent(EventPublisherEvent event) {
            asked.incrementAndGet();
            mostOpen = Math.max(mostOpen, open.incrementAndGet());
            try {
                // The half-second pause holds each answer open long enough for a second handshake
                // to overlap it, if the trust manager lets it.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
            open.decrementAndGet();
            event.setSSLTrustDialogState(EventPublisherEvent.TrustDialogState.POSITIVE);
        }
    }

    /** The self-signed chain that the cloud stand-in presents. */
    private static X509Certificate[] standInChain() throws Exception {
        CloudServer server = CloudServer.start(0);
        // The handshake uses the context from getSslForTrustedSites(true, ...) with no subscriber
        // registered, and only the peer chain it received is kept.
        try (SSLSocket socket = (SSLSocket) SSLUtil.getSslForTrustedSites(true, null, null).first
                .createSocket("127.0.0.1", Integer.parseInt(server.host().split(":")[1]))) {
            socket.startHandshake();
            Certificate[] chain = socket.getSession().getPeerCertificates();
            // Copies into the X509Certificate array type that checkServerTrusted takes; an entry
            // of any other type would raise ArrayStoreException.
            return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        } finally {
            server.stop();
        }
    }

    @Test
    public void expiredCertificateIsAValidityError() {
        List<NCertificate.NCertificateError> errors = new ArrayList<>();
        // addError appends one error per exception, in call order; an expiry exception maps to
        // NOTE_YET_EXPIRED.
        SSLUtil.addError(errors, new CertificateExpiredException());
        SSLUtil.addError(errors, new CertificateEncodingException());
        assertEquals(Arrays.asList(NCertificate.NCertificateError.NOTE_YET_EXPIRED, NCertificate.NCertificateError.CERTIFICATE_ENCODING_ERROR), errors);
    }

    @Test
    public void trustedSitesContextIsNotMadeTheProcessDefault() throws Exception {
        SSLContext before = SSLContext.getDefault();
        SSLUtil.getSslForTrustedSites(false, null, null);
        assertSame(before, SSLContext.getDefault());
    }

    @Test
    public void anAcceptedSelfSignedChainIsNotAskedForAgain() throws Exception {
        X509Certificate[] chain = standInChain();
        X509TrustManager trustManager = SSLUtil.getSslForTrustedSites(false, null, null).second;
        AcceptingScreen screen = new AcceptingScreen();
        EventBus.getDefault().register(screen);
        try {
            // Both calls pass the same chain to one trust manager; asked staying at 1 shows the
            // second is settled by the first acceptance.
            trustManager.checkServerTrusted(chain, "RSA");
            trustManager.checkServerTrusted(chain, "RSA");
        } finally {
            EventBus.getDefault().unregister(screen);
        }
        assertEquals(1, screen.asked.get());
    }

    @Test
    public void handshakesOnOneTrustManagerAskOneAtATime() throws Exception {
        X509Certificate[] chain = standInChain();
        X509TrustManager trustManager = SSLUtil.getSslForTrustedSites(false, null, null).second;
        AcceptingScreen screen = new AcceptingScreen();
        EventBus.getDefault().register(screen);
        try {
            // This thread and the test thread check the chain on one trust manager at about the
            // same time; with the 500 ms pause their questions overlap unless they are serialised.
            Thread other = new Thread(() -> {
                try {
                    trustManager.checkServerTrusted(chain, "RSA");
                } catch (CertificateException e) {
                    throw new IllegalStateException(e);
                }
            });
            other.start();
            trustManager.checkServerTrusted(chain, "RSA");
            other.join();
        } finally {
            EventBus.getDefault().unregister(screen);
        }
        // mostOpen of 1 means no two answers were ever in progress at once.
        assertEquals(1, screen.mostOpen);
    }

    @Test
    public void aMissingAssetCertificateIsNotReplacedBySystemTrust() {
        // Loading from an asset name that does not exist must throw rather than return a context
        // built on the system's trusted roots.
        assertThrows(RuntimeException.class,
                () -> SSLUtil.getSslContextForCertificateFile(RuntimeEnvironment.getApplication(), "missing.crt"));
    }

    @Test
    public void unreadableCertificateBytesAreNotReplacedBySystemTrust() {
        assertThrows(RuntimeException.class, () -> SSLUtil.getSslContextForCertificateFile(new byte[]{1, 2, 3}));
    }
}
