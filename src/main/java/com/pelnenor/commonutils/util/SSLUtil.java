/*
 * Builds SSLSocketFactory and X509TrustManager pairs for HTTPS clients, and formats certificate
 * details as text. Two builders trust only one X.509 certificate, read from an asset or from
 * bytes, by loading it into an in-memory key store and initialising a TrustManagerFactory with
 * that store. getSslForTrustedSites instead wraps the platform trust manager. When the platform
 * rejects a chain, the chain is checked again through NCertificateChain or turned into error codes
 * by addError, and the result is published as an EventPublisherEvent whose trust dialog state
 * decides whether the handshake fails. The detail methods turn dates, distinguished names and SHA
 * fingerprints into one text line each.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Pair;

import com.pelnenor.commonutils.R;


import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSLUtil is utility class for SSL.
 */
public class SSLUtil {

    private static final String TAG = SSLUtil.class.getSimpleName();

    /**
     * Adds the error only when no equal entry is already listed, so each code appears at most
     * once; the list must be non-null and mutable.
     */
    public static void addError(List<NCertificate.NCertificateError> errors, NCertificate.NCertificateError error) {
        if (!errors.contains(error)) {
            errors.add(error);
        }
    }

    /**
     * Maps an exception to one error code and adds it through the deduplicating overload. The
     * certificate subclasses are tested before CertificateException because they extend it; placed
     * after it, they would all become CERTIFICATE_ERROR. For example, both
     * CertificateExpiredException and CertificateNotYetValidException give NOTE_YET_EXPIRED.
     */
    public static void addError(List<NCertificate.NCertificateError> errors, Exception ex) {
        NCertificate.NCertificateError error = NCertificate.NCertificateError.UNKNOWN;
        if (ex instanceof IllegalArgumentException) {
            error = NCertificate.NCertificateError.ILLEGAL_ARGUMENT;
        } else if (ex instanceof CertificateEncodingException) {
            error = NCertificate.NCertificateError.CERTIFICATE_ENCODING_ERROR;
        } else if (ex instanceof CertificateExpiredException || ex instanceof CertificateNotYetValidException) {
            error = NCertificate.NCertificateError.NOTE_YET_EXPIRED;
        } else if (ex instanceof CertificateParsingException) {
            error = NCertificate.NCertificateError.CERTIFICATE_PARSING_ERROR;
        } else if (ex instanceof NoSuchAlgorithmException) {
            error = NCertificate.NCertificateError.NO_SUCH_ALGORITHM;
        } else if (ex instanceof InvalidKeyException) {
            error = NCertificate.NCertificateError.INVALID_KEY;
        } else if (ex instanceof NoSuchProviderException) {
            error = NCertificate.NCertificateError.NO_SUCH_PROVIDER;
        } else if (ex instanceof SignatureException) {
            error = NCertificate.NCertificateError.SIGNATURE_ERROR;
        } else if (ex instanceof InvalidKeyException) {
            error = NCertificate.NCertificateError.INVALID_KEY;
        } else if (ex instanceof CertificateException) {
            error = NCertificate.NCertificateError.CERTIFICATE_ERROR;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Android N
            error = NCertificate.NCertificateError.CERTIFICATE_REVOKE_ERROR;
        }
        addError(errors, error);
    }

    /**
     * String counterpart of addError: a message equal to one already listed is skipped.
     */
    public static void addStringError(List<String> errors, String error) {
        if (!errors.contains(error)) {
            errors.add(error);
        }
    }

    /**
     * Trusts only chains that end at the single certificate read from the named asset, because the
     * TrustManagerFactory is initialised with that one-entry key store instead of the system
     * store. Failures from getKeyStore are caught here too, so every error reaches the caller as a
     * RuntimeException whose cause is only logged.
     */
    public static Pair<SSLSocketFactory, X509TrustManager> getSslContextForCertificateFile(Context context, String fileName) {
        try {
            KeyStore keyStore = getKeyStore(context, fileName);
            SSLContext sslContext = SSLContext.getInstance("SSL");

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            TrustManager[] trustManagers = tmf.getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());

            // The cast assumes the factory's first trust manager is an X509TrustManager; if it is
            // not, the ClassCastException ends up as the RuntimeException below.
            return new Pair<SSLSocketFactory, X509TrustManager>(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
        } catch (Exception e) {
            LoggerUtil.log(TAG, "Error during creating SslContext for certificate from assets", e);
            throw new RuntimeException("Error during creating SslContext for certificate from assets");
        }
    }

    /**
     * @param forceTrustSelfSigned when true, server certificates are not checked at all
     * @param serverPublicKey      public key used to verify a self signed chain
     * @param hashMapSignatures    signatures used to verify a self signed chain
     * @return Pair SSLSocketFactory and X509TrustManager
     */
    public static Pair<SSLSocketFactory, X509TrustManager> getSslForTrustedSites(boolean forceTrustSelfSigned, final PublicKey serverPublicKey, final HashMap<BigInteger, byte[]> hashMapSignatures) {
        try {
            // This one event object is shared by every checkServerTrusted call of the trust
            // manager built here, and each call overwrites its chain and error lists before
            // publishing.
            final EventPublisherEvent publisherEvent = new EventPublisherEvent();
            X509TrustManager tm = new X509TrustManager() {
                // With an empty array, getAcceptedIssuers names no issuer.
                private final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};

                // Mutable state of this trust manager: both fields are cleared after the platform
                // accepts a chain, and they are replaced when the user accepts a chain, so later
                // checks on the same factory see the updated values.
                public PublicKey mServerPublicKey = serverPublicKey;
                public HashMap<BigInteger, byte[]> signatures = hashMapSignatures;

                @Override
                public void checkClientTrusted(
                        java.security.cert.X509Certificate[] xcs, String string)
                        throws CertificateException {
                    // Client certificates are not checked.
                }

                // Synchronized because it reads and writes the shared fields and the shared event,
                // so handshakes from several sockets of one factory pass through it one at a time.
                @Override
                public synchronized void checkServerTrusted(
                        java.security.cert.X509Certificate[] xcs, String string)
                        throws CertificateException {
                    // With the flag set, the chain is accepted without any check and no event is
                    // published.
                    if (forceTrustSelfSigned) {
                        return;
                    }
                    // An empty chain or an empty auth type raises IllegalArgumentException, which
                    // is unchecked and not a CertificateException.
                    if (xcs == null || xcs.length == 0 || string == null || string.isEmpty()) {
                        LoggerUtil.log(TAG, "Invalid xcs or authType");
                        throw new IllegalArgumentException("Invalid parameters");
                    }

                    // The platform trust manager is consulted first; the stored key and signatures
                    // are used only when it rejects the chain.
                    X509TrustManager pkixTrustManager = getSystemTrustManager();
                    if (pkixTrustManager != null) {
                        try {
                            pkixTrustManager.checkServerTrusted(xcs, string);
                            // the chain is valid, so the event carries the certificates without errors.
                            LoggerUtil.log(TAG, "getSslForTrustedSites Valid SSL certificate");
                            // Passing false marks the chain as not self-signed, and the event is
                            // published with null error lists.
                            NCertificateChain certificateChain = new NCertificateChain(false, xcs);
                            publisherEvent.setNCertificateChain(certificateChain);
                            publisherEvent.setNErrors(null);
                            publisherEvent.setStrErrors(null);
                            EventPublisher.getInstance().publish(publisherEvent);
                            // the public key and signatures are no longer needed
                            mServerPublicKey = null;
                            signatures = null;
                        } catch (GeneralSecurityException e) {
                            LoggerUtil.log(TAG, "getSslForTrustedSites default trust manager failed: ", e);
                            // The leaf certificate counts as self-signed when its issuer and
                            // subject names are equal; only then is the chain verified against the
                            // stored signatures and key.
                            boolean selfSign = xcs[0].getIssuerX500Principal().equals(xcs[0].getSubjectX500Principal());
                            LoggerUtil.log(TAG, "getSslForTrustedSites self sign: " + selfSign);
                            NCertificateChain certificateChain = new NCertificateChain(selfSign, xcs);
                            List<NCertificate.NCertificateError> errors;
                            if (selfSign) {
                                // if certificate is self sign verify the certificate chain.
                                Pair<List<NCertificate.NCertificateError>, List<String>> pairErrors = certificateChain.verify(signatures, mServerPublicKey);
                                // verify returns error codes in first and readable messages in
                                // second, and both go into the event.
                                errors = pairErrors.first;
                                List<String> strErrors = pairErrors.second;
                                publisherEvent.setNErrors(errors);
                                publisherEvent.setStrErrors(strErrors);
                            } else {
                                // otherwise report the error of the default trust manager
                                errors = new ArrayList<NCertificate.NCertificateError>();
                                // Maps the platform failure to one error code and keeps its
                                // localized message, so in this branch the event carries one code
                                // and one message.
                                addError(errors, e);
                                publisherEvent.setNErrors(errors);
                                List<String> strErrors = new ArrayList<String>();
                                strErrors.add(e.getLocalizedMessage());
                                publisherEvent.setStrErrors(strErrors);
                            }
                            // The event is published only when there are errors or a public key is
                            // still held; with no errors and no key, the method returns and the
                            // chain is accepted without an event. For example, a self-signed chain
                            // that verify passes with an empty list, after the key was cleared,
                            // returns without publishing.
                            if (errors.size() > 0 || mServerPublicKey != null) {
                                // set cert chain.
                                publisherEvent.setNCertificateChain(certificateChain);
                                EventPublisher.getInstance().publish(publisherEvent);
                                // The dialog state is read as soon as publish returns. POSITIVE
                                // clears the key and stores this chain's signatures so later
                                // checks verify against them, NEGATIVE fails the handshake, and
                                // any other state returns without throwing.
                                if (publisherEvent.getSSLTrustDialogState() == EventPublisherEvent.TrustDialogState.POSITIVE) {
                                    mServerPublicKey = null;
                                    signatures = certificateChain.getSignatures();
                                } else if (publisherEvent.getSSLTrustDialogState() == EventPublisherEvent.TrustDialogState.NEGATIVE) {
                                    LoggerUtil.log(TAG, "getSslForTrustedSites certificate is not trusted.");
                                    throw new CertificateException("Certificate not trusted");
                                }
                            }
                        }
                    } else {
                        LoggerUtil.log(TAG, "X509TrustManager default trust manager is null");
                        // Without a platform trust manager, every server check fails with
                        // CertificateException.
                        throw new CertificateException("Default trust manager is bull");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return this._AcceptedIssuers;
                }
            };

            // No key managers are given, so no client certificate is offered; a null SecureRandom
            // makes SSLContext use its default source.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{tm}, null);

            // Returns the same trust manager object the factory uses, so a client given both
            // shares one set of stored state.
            return new Pair<SSLSocketFactory, X509TrustManager>(sslContext.getSocketFactory(), tm);
        } catch (Exception e) {
            LoggerUtil.log(TAG, "Error during creating SslContext for certificate from assets", e);
            throw new RuntimeException("Error during creating SslContext for certificate from assets");
        }
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Package-level access to the platform trust manager; it returns null when none could be
     * built.
     */
    static X509TrustManager getSystemTrustManager() {
        return getDefaultTrustManager();
    }

    private static X509TrustManager getDefaultTrustManager() {
        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trusted CAs.
            tmf.init((KeyStore) null);

            // Returns the first X509TrustManager found; if there is none, or the factory throws,
            // the method falls through to null.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one X.509 certificate from the asset file and stores it under the alias ca in a new,
     * empty key store of the default type. Any failure, such as a missing asset or unparsable
     * data, becomes an IllegalStateException with the cause attached.
     */
    private static KeyStore getKeyStore(Context context, String certificateFile) {
        KeyStore keyStore = null;
        try {
            AssetManager assetManager = context.getAssets();

            // Create a KeyStore containing our trusted CAs
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;

            // try-with-resources closes the asset stream even when parsing fails, and the cast in
            // the log line holds because the factory is X.509.
            try (InputStream caInput = assetManager.open(certificateFile)) {
                ca = cf.generateCertificate(caInput);
                LoggerUtil.log(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
            }

            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty key store; setCertificateEntry would throw on
            // a store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

        } catch (Exception e) {
            LoggerUtil.log(TAG, "Error during getting keystore", e);
            throw new IllegalStateException("Error during getting keystore", e);
        }
        return keyStore;
    }

    /**
     * Same trust setup as the asset overload, but the certificate arrives as encoded bytes. Key
     * store errors escape as IllegalStateException because that block sits outside the second try,
     * while context errors become a RuntimeException without a cause.
     */
    public static Pair<SSLSocketFactory, X509TrustManager> getSslContextForCertificateFile(byte[] xcs) {
        KeyStore keyStore = null;
        try {
            // Create a KeyStore containing our trusted CAs
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;

            try (InputStream caInput = new ByteArrayInputStream(xcs)) {
                ca = cf.generateCertificate(caInput);
                LoggerUtil.log(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
            }

            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

        } catch (Exception e) {
            LoggerUtil.log(TAG, "Error during getting keystore", e);
            throw new IllegalStateException("Error during getting keystore", e);
        }

        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            TrustManager[] trustManagers = tmf.getTrustManagers();
            sslContext.init(null, trustManagers, new SecureRandom());

            return new Pair<SSLSocketFactory, X509TrustManager>(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
        } catch (Exception e) {
            LoggerUtil.log(TAG, "Error during creating SslContext for certificate from assets", e);
            throw new RuntimeException("Error during creating SslContext for certificate from assets");
        }
    }

    /**
     * Turns bytes into upper-case two-digit hex pairs joined by colons. Integer.toHexString
     * sign-extends negative bytes, so -128 gives ffffff80 and only the last two characters, 80,
     * are kept; 10 gives a, which is padded to 0a and printed as 0A. Thus {10, -128} becomes
     * 0A:80, and an empty array gives an empty string.
     */
    private static String byte2HexFormatted(byte[] bytes) {
        StringBuilder str = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            String h = Integer.toHexString(bytes[i]);
            int l = h.length();
            if (l == 1) h = "0" + h + ""; //00 ~ 0f
            if (l > 2) h = h.substring(l - 2, l); //fix for negative numbers
            str.append(h.toUpperCase());
            // No colon is added after the last byte.
            if (i < (bytes.length - 1))
                str.append(':');
        }
        return str.toString();
    }

    /**
     * Digests the certificate's encoded form with the named algorithm and formats the result; any
     * failure is logged and yields null, and the detail builders skip a null value.
     */
    private static String getShaFingerprint(X509Certificate xcs, String shaName) {
        try {
            MessageDigest md = MessageDigest.getInstance(shaName);
            return byte2HexFormatted(md.digest(xcs.getEncoded()));
        } catch (NoSuchAlgorithmException e1) {
            LoggerUtil.log(TAG, "NoSuchAlgorithmException on getShaFingerprint " + shaName, e1);
        } catch (CertificateEncodingException e) {
            LoggerUtil.log(TAG, "CertificateEncodingException on getShaFingerprint " + shaName, e);
        } catch (Exception e) {
            LoggerUtil.log(TAG, "Exception on getShaFingerprint " + shaName, e);
        }
        return null;
    }

    /**
     * Removes the attribute prefixes wherever they occur, including inside values, and keeps the
     * separators: CN=host, O=Org, C=US becomes host, Org, US.
     */
    private static String ReplaceCertificationAttributes(String issueToStr) {
        issueToStr = issueToStr.replace("CN=", "");
        issueToStr = issueToStr.replace("OU=", "");
        issueToStr = issueToStr.replace("O=", "");
        issueToStr = issueToStr.replace("L=", "");
        issueToStr = issueToStr.replace("S=", "");
        issueToStr = issueToStr.replace("ST=", "");
        issueToStr = issueToStr.replace("C=", "");
        return issueToStr;
    }

    /**
     * Builds one line per available field, with fixed English labels, for logging. Dates use
     * DateUtil's year-month-day format, and the two fingerprints are computed separately. A field
     * whose value is null is left out, so a failed digest just drops its line.
     */
    public static String getCertificateDetailsForLog(X509Certificate xcs) {
        String certificateDetailsStr = "";
        String validFrom = DateUtil.getYMDFormat().format(xcs.getNotBefore());
        String validUntil = DateUtil.getYMDFormat().format(xcs.getNotAfter());
        String issuedBy = ReplaceCertificationAttributes(xcs.getIssuerDN().getName());
        String issuedTo = ReplaceCertificationAttributes(xcs.getSubjectDN().getName());
        String fingerPrintSHA256 = getShaFingerprint(xcs, "SHA-256");
        String fingerPrintSHA1 = getShaFingerprint(xcs, "SHA-1");
        if (validFrom != null) {
            certificateDetailsStr += "Start date = " + validFrom + "\n";
        }
        if (validUntil != null) {
            certificateDetailsStr += "End date = " + validUntil + "\n";
        }
        if (issuedBy != null) {
            certificateDetailsStr += "Issued by = " + issuedBy + "\n";
        }
        if (issuedTo != null) {
            certificateDetailsStr += "Issued to = " + issuedTo + "\n";
        }
        if (fingerPrintSHA256 != null) {
            certificateDetailsStr += "SHA-256 Fingerprint = " + fingerPrintSHA256 + "\n";
        }
        if (fingerPrintSHA1 != null) {
            certificateDetailsStr += "SHA-1 Fingerprint = " + fingerPrintSHA1 + "\n";
        }
        return certificateDetailsStr;
    }

    /**
     * Same layout as getCertificateDetailsForLog, but the date and name labels come from the app's
     * string resources through the context; the fingerprint labels stay fixed.
     */
    public static String getCertificateDetails(NCertificate certificate, Context context) {
        X509Certificate xcs = certificate.getX509Certificate();
        String certificateDetailsStr = "";
        String validFrom = DateUtil.getYMDFormat().format(xcs.getNotBefore());
        String validUntil = DateUtil.getYMDFormat().format(xcs.getNotAfter());
        String issuedBy = ReplaceCertificationAttributes(xcs.getIssuerDN().getName());
        String issuedTo = ReplaceCertificationAttributes(xcs.getSubjectDN().getName());
        String fingerPrintSHA256 = getShaFingerprint(xcs, "SHA-256");
        String fingerPrintSHA1 = getShaFingerprint(xcs, "SHA-1");
        if (validFrom != null) {
            certificateDetailsStr += context.getString(R.string.certificate_start_date) + " = " + validFrom + "\n";
        }
        if (validUntil != null) {
            certificateDetailsStr += context.getString(R.string.certificate_end_date) + " = " + validUntil + "\n";
        }
        if (issuedBy != null) {
            certificateDetailsStr += context.getString(R.string.issued_by) + " = " + issuedBy + "\n";
        }
        if (issuedTo != null) {
            certificateDetailsStr += context.getString(R.string.issued_to) + " = " + issuedTo + "\n";
        }
        if (fingerPrintSHA256 != null) {
            certificateDetailsStr += "SHA-256 Fingerprint = " + fingerPrintSHA256 + "\n";
        }
        if (fingerPrintSHA1 != null) {
            certificateDetailsStr += "SHA-1 Fingerprint = " + fingerPrintSHA1 + "\n";
        }
        return certificateDetailsStr;
    }

    /**
     * Appends each certificate's details followed by an extra newline, so entries are separated by
     * a blank line; an empty list gives an empty string.
     */
    public static String getCertificateDetails(List<NCertificate> xcss, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        for (NCertificate xcs : xcss) {
            stringBuilder.append(getCertificateDetails(xcs, context)).append("\n");
        }
        return stringBuilder.toString();
    }
}
