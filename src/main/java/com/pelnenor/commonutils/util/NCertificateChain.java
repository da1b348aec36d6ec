/*
 * Wraps an X.509 chain so it can be checked against signatures stored earlier or against a given
 * public key. The constructor logs each certificate's public key and details and wraps the
 * certificate as an NCertificate. The list and the self-signed flag set there are what every other
 * method reads. getSignatures turns the chain into a serial-number-to-signature map, which
 * isSignaturesVerified and verify compare with a map supplied by the caller. verify also checks
 * each certificate's validity dates and gathers errors instead of throwing.
 */
package com.pelnenor.commonutils.util;

import android.util.Base64;
import android.util.Pair;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NCertificateChain {
	public static final String LOG_TAG = NCertificateChain.class.getSimpleName();

	private List<NCertificate> mNCertificates;
	private boolean mIsSelfSign;

	/**
	 * A null array throws from the loop. An empty array gives an empty chain, for which
	 * getRootCertificate throws when self-signed and returns null otherwise.
	 */
	public NCertificateChain(boolean isSelfSigned, X509Certificate[] x509Certificates) {

		this.mIsSelfSign = isSelfSigned;
		this.mNCertificates = new ArrayList<>();

		for (X509Certificate certificate : x509Certificates) {
			
			LoggerUtil.log("NCertificateChain PUBLIC KEY encodedKey incoming", Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP));
			LoggerUtil.log("NCertificateChain PUBLIC KEY public_key_format incoming", certificate.getPublicKey().getFormat());
			LoggerUtil.log("NCertificateChain PUBLIC KEY public_key_algorithm incoming", certificate.getPublicKey().getAlgorithm());
			LoggerUtil.log("NCertificateChain PUBLIC KEY certificate info incoming", SSLUtil.getCertificateDetailsForLog(certificate));
			LoggerUtil.log("NCertificateChain PUBLIC KEY num of certificates in the chain", String.valueOf(x509Certificates.length));
			
			this.mNCertificates.add(new NCertificate(certificate));
		}
	}

	/**
	 * Without the self-signed flag, this returns the first certificate whose subject is the issuer
	 * of no other certificate in the list. For a leaf-then-CA chain that is the leaf, since the
	 * CA's subject matches the leaf's issuer. It returns null if each certificate issued another
	 * or the list is empty. When self-signed it ignores the list and returns the chain's first
	 * certificate.
	 */
	private NCertificate findRootCert(List<NCertificate> list) {
		NCertificate foundCert = null;

		if (!mIsSelfSign) {
			for (NCertificate cert1 : list) {
				foundCert = cert1;
				final NCertificate cert2 = findSignedCert(foundCert, list);
				if ((cert2 == null) || (cert2.equals(foundCert))) {
					break;
				}
				// Resetting here makes a loop that ends without a break return null rather than
				// the last certificate tried.
				foundCert = null;
			}
		} else {
			foundCert = mNCertificates.get(0);
		}

		return foundCert;
	}

	/**
	 * This is a linear scan that compares issuer and subject names only, with no signature check;
	 * the first match other than signingCert wins.
	 */
	private NCertificate findSignedCert(NCertificate signingCert, List<NCertificate> list) {
		NCertificate signedCert = null;
		for (NCertificate cert : list) {
			Principal subject = signingCert.getX509Certificate().getSubjectDN();
			Principal issuer = cert.getX509Certificate().getIssuerDN();
			if (issuer.equals(subject) && !cert.equals(signingCert)) {
				signedCert = cert;
				break;
			}
		}

		return signedCert;
	}

	public NCertificate getRootCertificate() {
		return findRootCert(mNCertificates);
	}

	/**
	 * Keys are serial numbers, so certificates that share a serial keep only the last one's
	 * signature.
	 */
	public HashMap<BigInteger, byte[]> getSignatures() {
		HashMap<BigInteger, byte[]> signatures = new HashMap<>();
		for(NCertificate certificate: mNCertificates) {
			signatures.put(certificate.getSignature().first, certificate.getSignature().second);
		}
		return signatures;
	}

	public boolean isSelfSign() {
		return mIsSelfSign;
	}

	/**
	 * Returns true only if every serial in the stored map appears in the chain with a byte-equal
	 * signature; extra chain certificates are ignored and an empty stored map passes. For example,
	 * stored {5: A} against chain {5: A, 7: B} is true, against {5: C} it is false, and a null map
	 * is false.
	 */
	public boolean isSignaturesVerified(HashMap<BigInteger, byte[]> existingSignatures) {
		HashMap<BigInteger, byte[]> incomingSignatures = getSignatures();
		boolean verified = true;

		if (existingSignatures != null) {
			for (BigInteger serialNumber : existingSignatures.keySet()) {
				if (!incomingSignatures.containsKey(serialNumber) ||
						!Arrays.equals(incomingSignatures.get(serialNumber), existingSignatures.get(serialNumber))) {
					verified = false;
					break;
				}
			}
		} else {
			verified = false;
		}

		return verified;
	}

	public Pair<List<NCertificate.NCertificateError>, List<String>> verify(HashMap<BigInteger, byte[]> existingSignatures, PublicKey publicKey) {

		List<NCertificate.NCertificateError> errors = new ArrayList<>();
		List<String> errorMessages = new ArrayList<>();

		for (NCertificate cert : mNCertificates) {

			X509Certificate certificate = cert.getX509Certificate();

			try {
				// With a null key, a self-signed chain falls through to the stored-signature
				// checks below.
				if ((mIsSelfSign) && (publicKey != null)) {
					try {
						certificate.verify(publicKey);
					} catch (Exception e) {
						LoggerUtil.log(LOG_TAG, "verify certificate verify fail with public key: ", e);
						SSLUtil.addError(errors, e);
						SSLUtil.addStringError(errorMessages, e.getLocalizedMessage());
					}
				} else if ((existingSignatures == null) || (existingSignatures.size() <= 0)) {
					LoggerUtil.log(LOG_TAG, "verify no existing certificates. Adding as new certificate");
					SSLUtil.addError(errors, NCertificate.NCertificateError.SIGNATURE_ERROR);
					SSLUtil.addStringError(errorMessages, "Signature error");
				} else if (Arrays.equals(existingSignatures.get(certificate.getSerialNumber()), certificate.getSignature())) {

					LoggerUtil.log(LOG_TAG, "verify certificate matched with existing");

				} else {
					// This branch is also reached when the serial is absent from the stored map,
					// since the null lookup never equals the certificate's signature array.
					LoggerUtil.log(LOG_TAG, "verify certificate serial number match. But signature does not match");
					SSLUtil.addError(errors, NCertificate.NCertificateError.SIGNATURE_ERROR);
					SSLUtil.addStringError(errorMessages, "Signature error");
				}
			} catch (Exception e) {
				LoggerUtil.log(LOG_TAG, "verify: Exception on verify certificate", e);
				SSLUtil.addError(errors, e);
				SSLUtil.addStringError(errorMessages, e.getLocalizedMessage());
				// validity is not checked once the signature check itself failed
				continue;
			}

			try {

				// Checks against the current time; an expired or not-yet-valid certificate adds an
				// error, and the loop still moves on to the next certificate.
				certificate.checkValidity();
			} catch (CertificateExpiredException | CertificateNotYetValidException e) {
				LoggerUtil.log(LOG_TAG, "verify Exception on check certificate validity", e);
				SSLUtil.addError(errors, e);
				SSLUtil.addStringError(errorMessages, e.getLocalizedMessage());
			} catch (Exception e) {
				LoggerUtil.log(LOG_TAG, "verify: Exception on verify certificate", e);
				SSLUtil.addError(errors, e);
				SSLUtil.addStringError(errorMessages, e.getLocalizedMessage());
			}
		}

		// An empty error list means every certificate passed both the signature and validity
		// checks.
		return new Pair<>(errors, errorMessages);
	}
}
