/*
 * Static network helpers for reaching a server over HTTPS and finding it on the local network.
 * getCertificate fetches a server's leaf certificate by making the handshake fail on purpose.
 * checkSelfSignedCertificate tells whether the platform's default trust rejects that server, and
 * validateCertificate accepts a connection only when the leaf is signed by a given public key; all
 * three request the /health path of the host. sendAndRecieveDatagram broadcasts DATA over UDP and
 * returns the replying sender's address with a port parsed by getPortnumber, and isOnline asks
 * Android for a connected active network. The class keeps no mutable state between calls.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    /**
     * Payload of every discovery broadcast, sent as its UTF-8 bytes, and also the marker a reply
     * must contain to be accepted.
     */
    private static final String DATA = "NCheck5";

    /**
     * Returns the DER encoding of the server's leaf certificate, or null when none was seen, for
     * example when the connection fails or times out before the handshake. url is a host,
     * optionally with a port, without a scheme. The request itself fails: the trust manager below
     * records the certificate and then rejects it, so execute throws an SSLHandshakeException,
     * which is caught as an IOException, and the certificate is read afterwards.
     */
    public static byte[] getCertificate(String url) {
        // A one-element array, so the anonymous trust manager can store the certificate where the
        // enclosing method can still read it after the call.
        final Certificate[] testCertificate = new Certificate[1];
        // Captures the server certificate and then aborts the handshake
        X509TrustManager capturingTrustManager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // chain[0] is the server's own (leaf) certificate; throwing right after storing it
                // ends the handshake before any HTTP data is exchanged.
                testCertificate[0] = chain[0];
                throw new CertificateException();
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // The capturing manager is the only trust manager, so no default trust check runs on
            // the server chain.
            sc.init(null, new TrustManager[]{capturingTrustManager}, null);
            // The same manager goes to OkHttp with the socket factory; host names are not matched
            // against the certificate; connect times out after 10 s and reads after 1 min.
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(sc.getSocketFactory(), capturingTrustManager)
                    .hostnameVerifier((host, session) -> true)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .build();
            Request request = new Request.Builder()
                    .url("https://" + url + "/health")
                    .build();

            Response response = client.newCall(request)
                    .execute();
            // Reached only if the call completes; the response is only logged.
            LoggerUtil.log(TAG, response.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
        }
        try {
            // A null slot means checkServerTrusted never ran, so null is returned instead of an
            // encoding.
            return testCertificate[0] != null ? testCertificate[0].getEncoded() : null;
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Trust manager that hands the first certificate of a client chain to the callback, if one is
     * set, and then always rejects it, while it accepts any server chain without checks.
     */
    private static class CustomX509TrustManager implements X509TrustManager {
        private CustomX509TrustManagerCallback callback;

        public CustomX509TrustManager(CustomX509TrustManagerCallback cb) {
            callback = cb;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (callback != null) {
                callback.certificateAvailable(chain[0]);
            }

            throw new CertificateException();
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Reads the port from the second '_'-separated field: "x_8443_y" gives 8443, and a message
     * without '_' gives -1. A non-numeric second field throws NumberFormatException, which the
     * datagram code catches.
     */
    private static int getPortnumber(String message) {
        String messages[] = message.split("_");
        if (messages.length >= 2) {
            return Integer.valueOf(messages[1]);
        }
        return -1;
    }

    /**
     * Receives the certificate that CustomX509TrustManager takes before it rejects the chain.
     */
    private interface CustomX509TrustManagerCallback {
        void certificateAvailable(X509Certificate chain);
    }

    /**
     * False when there is no active network (getActiveNetworkInfo returns null) or when it is not
     * connected yet.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    // Returns true when the handshake with the default trust fails, i.e. the certificate is not trusted
    public static boolean checkSelfSignedCertificate(String selfsignedURL) throws IOException {
        // Default platform trust with host name checks off, so only the certificate chain decides
        // whether the handshake fails.
        OkHttpClient client = new OkHttpClient.Builder()
                .hostnameVerifier((host, session) -> true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(1, TimeUnit.MINUTES)
                .build();

        String urlToUse = selfsignedURL != null && !selfsignedURL.startsWith("https://") && !selfsignedURL.startsWith("http://") ? "https://" + selfsignedURL : selfsignedURL;

        Request request = new Request.Builder()
                .url(urlToUse + "/health")
                .build();

        // Any other IOException, such as a timeout or an unknown host, reaches the caller. A
        // completed response counts as trusted whatever its HTTP status.
        try {
            client.newCall(request).execute();

            return false;
        } catch (SSLHandshakeException e) {
            return true;
        }
    }

    public static String[] sendAndRecieveDatagram() {
        String result = null;

        try (DatagramSocket c = new DatagramSocket()) {
            // Broadcast must be enabled before sending to a broadcast address; the 5000 ms timeout
            // makes receive throw SocketTimeoutException instead of blocking forever.
            c.setBroadcast(true);
            c.setSoTimeout(5000);

            byte[] sendData = DATA.getBytes(StandardCharsets.UTF_8);

            // A timeout or any other failure in this block is swallowed, so the per-interface
            // broadcasts still run.
            try {

                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName("255.255.255.255"), 35892);
                c.send(sendPacket);

                byte[] recvBuff = new byte[50000];

                DatagramPacket receivePacket = new DatagramPacket(recvBuff, recvBuff.length);
                c.receive(receivePacket);

                // getData() returns the whole 50000-byte buffer, not only the received length;
                // trim() removes the unused zero bytes after the text, since it strips every char
                // up to U+0020.
                String message = new String(receivePacket.getData()).trim();

                if (message.contains(DATA)) {
                    result = receivePacket.getAddress().getHostAddress();
                    int port = getPortnumber(message);
                    // A reply that has the marker but no usable port falls through to logging, and
                    // the interface loop then runs.
                    if (port > 0) return new String[]{result, String.valueOf(port)};
                    LoggerUtil.log(TAG, ">>> Server IP: " + receivePacket.getAddress().getHostAddress());
                } else {
                    LoggerUtil.log(TAG, ">>> Message: " + message);
                }

                LoggerUtil.log(TAG, ">>> Request packet sent to: 255.255.255.255 (DEFAULT)");
            } catch (Exception e) {
            }
            // Broadcast the message over all the network interfaces
            Enumeration interfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {

                NetworkInterface networkInterface = (NetworkInterface) interfaces
                        .nextElement();

                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue; // Don't want to broadcast to the loopback interface
                }

                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress broadcast = interfaceAddress.getBroadcast();

                    // Interfaces without broadcast support and IPv6 addresses have no broadcast
                    // address and are skipped.
                    if (broadcast == null) {
                        continue;
                    }

                    // Use this address
                    try {
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, 35891);
                        c.send(sendPacket);

                        byte[] recvBuff = new byte[50000];
                        DatagramPacket receivePacket = new DatagramPacket(recvBuff, recvBuff.length);
                        c.receive(receivePacket);

                        String message = new String(receivePacket.getData()).trim();
                        // Same acceptance rule as the first broadcast: the marker must be present
                        // and the port positive.
                        if (message.contains(DATA)) {
                            result = receivePacket.getAddress().getHostAddress();
                            int port = getPortnumber(message);
                            if (port > 0) return new String[]{result, String.valueOf(port)};

                        } else {
                            LoggerUtil.log(TAG, ">>> Message: " + message);
                        }
                    } catch (Exception ex) {

                    }
                    // Logged after each attempt that did not return, including attempts whose send
                    // or receive threw.
                    LoggerUtil.log(TAG, ">>> Request packet sent to: "
                            + broadcast.getHostAddress() + "; Interface: "
                            + networkInterface.getDisplayName());
                }
            }

            LoggerUtil.log(TAG,
                    ">>> Done looping over all network interfaces. Now waiting for a reply!");

        } catch (IOException ex) {
            LoggerUtil.log(TAG, ex.toString());
        }

        return null;
    }

    public static void validateCertificate(String url, PublicKey publicKey) throws SSLHandshakeException {
        final X509Certificate[] testCertificate = new X509Certificate[1];
        // Accepts the server certificate only if it is signed with the given public key
        X509TrustManager publicKeyTrustManager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // With no key nothing can be verified, so every server is rejected.
                if (publicKey == null) {
                    LoggerUtil.log(TAG, "URL not trusted!");
                    throw new CertificateException("URL not trusted");
                }
                testCertificate[0] = chain[0];
                try {
                    X509Certificate cert = chain[0];
                    // verify throws when the signature does not match publicKey; the exception is
                    // wrapped so the handshake fails.
                    cert.verify(publicKey);
                    LoggerUtil.log(TAG, "Self Signed Certificate Public key verified");
                } catch (Exception e) {
                    LoggerUtil.log(TAG, "Exception on getSslForTrustedSites checkServerTrusted ", e);
                    throw new CertificateException("Certificate not trusted", e);
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, new TrustManager[]{publicKeyTrustManager}, null);
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(sc.getSocketFactory(), publicKeyTrustManager)
                    .hostnameVerifier((host, session) -> true)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .build();

            Request request = new Request.Builder()
                    .url("https://" + url + "/health")
                    .build();

            Response response = client.newCall(request).execute();

            LoggerUtil.log(TAG, response.toString());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        } catch (SSLHandshakeException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
