/*
 * Decides, during SSL certificate checking, whether a chain with errors may be used, and asks the
 * user when it cannot decide alone. trustSSLCertificate compares the event's errors and chain
 * signatures with those saved in AppSettings. A clean chain, or one whose saved signatures verify
 * with no new errors, returns at once. Otherwise a trust dialog is shown on the UI thread while
 * the calling thread blocks on the event's monitor. The dialog's button callbacks record the
 * choice on the event, update the saved settings and wake that thread with notifyAll.
 */
package com.pelnenor.registrationutils.util;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.EventPublisherEvent;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.NCertificate;
import com.pelnenor.commonutils.util.NCertificateChain;
import com.pelnenor.commonutils.util.ProgressIndicatorUtil;
import com.pelnenor.commonutils.util.SSLUtil;
import com.pelnenor.registrationutils.dialog.SSLTrustDialogFragment;

import java.util.List;

public class TrustDialogUtil {

    private static final String LOG_TAG = TrustDialogUtil.class.getSimpleName();

    /**
     * Returns true when no error list is saved, or when at least one current error is absent from
     * the saved list. For example, saved [A] and current [A, B] gives true because of B, while
     * saved [A, B] and current [A] gives false. CURRENT_ERRORS must be non-null, and the only
     * caller passes a non-empty list.
     */
    private static boolean isNewSSLErrorExist(final List<NCertificate.NCertificateError> KNOWN_ERRORS, final List<NCertificate.NCertificateError> CURRENT_ERRORS) {
        if (KNOWN_ERRORS == null) {
            return true;
        }
        for (final NCertificate.NCertificateError error : CURRENT_ERRORS) {
            if (!KNOWN_ERRORS.contains(error)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run off the UI thread. It posts the dialog with runOnUiThread and then waits on
     * CERTIFICATE_EVENT, so calling it on the UI thread would block the thread that has to show
     * the dialog and handle its buttons. The user's choice is left on the event as its trust
     * dialog state; after a cancel, the event's certificate chain is also null.
     */
    public static void trustSSLCertificate(final Activity ACTIVITY, final EventPublisherEvent CERTIFICATE_EVENT,
                                           final SSLCertificateTrustDialogCallback CALLBACK, final FragmentManager FRAGMENT_MANAGER) {
        final NCertificateChain CERTIFICATE_CHAIN = CERTIFICATE_EVENT.getNCertificateChain();
        final List<NCertificate.NCertificateError> ERRORS = CERTIFICATE_EVENT.getNErrors();
        // No errors: forget any pinned public key and saved errors. Signatures are kept only for a
        // self-signed chain, so later connections can match them; otherwise they are cleared.
        if (ERRORS == null || ERRORS.size() <= 0) {
            LoggerUtil.log(LOG_TAG, "trustSSLCertificate NO SSL certificate errors. Clearing the signatures and errors");
            AppSettings.setPublicKey(ACTIVITY, null);
            AppSettings.setCertificateSignatures(ACTIVITY, CERTIFICATE_CHAIN.isSelfSign() ?
                    CERTIFICATE_CHAIN.getSignatures() : null);
            AppSettings.setSSLCertificateErrors(ACTIVITY, null);
            CERTIFICATE_EVENT.setSSLTrustDialogState(EventPublisherEvent.TrustDialogState.POSITIVE);
            return;
        } else {
            // Skip the dialog when the saved signatures still verify against this chain and every
            // current error was already accepted before; the event's dialog state is left
            // unchanged.
            if (CERTIFICATE_CHAIN.isSignaturesVerified(AppSettings.getCertificateSignatures(ACTIVITY)) &&
                    !isNewSSLErrorExist(AppSettings.getSSlCertificateErrors(ACTIVITY), ERRORS)) {
                LoggerUtil.log(LOG_TAG, "trustSSLCertificate certificate signature verified. No new SSL errors. Trust dialog bypassed");
                return;
            }
        }
        ACTIVITY.runOnUiThread(() -> {
            final SSLTrustDialogFragment SSL_TRUST_DIALOG_FRAGMENT = SSLTrustDialogFragment.newInstance(CERTIFICATE_EVENT.getStrErrors(),
                    SSLUtil.getCertificateDetails(CERTIFICATE_CHAIN.getRootCertificate(), ACTIVITY), true, null);
            // Accepting saves this chain's signatures and errors, so the check above bypasses the
            // dialog next time for the same errors or a subset of them.
            SSL_TRUST_DIALOG_FRAGMENT.setPositiveButtonCallBack(() -> {
                CERTIFICATE_EVENT.setSSLTrustDialogState(EventPublisherEvent.TrustDialogState.POSITIVE);
                LoggerUtil.log(LOG_TAG, "trustSSLCertificate continue clicked");
                AppSettings.setPublicKey(ACTIVITY, null);
                AppSettings.setCertificateSignatures(ACTIVITY, CERTIFICATE_CHAIN.getSignatures());
                AppSettings.setSSLCertificateErrors(ACTIVITY, ERRORS);
                ProgressIndicatorUtil.resume();
                // notifyAll must be called while holding the event's monitor; it wakes the thread
                // waiting below.
                synchronized (CERTIFICATE_EVENT) {
                    CERTIFICATE_EVENT.notifyAll();
                    CALLBACK.dialogClosed(true);
                }
            });
            SSL_TRUST_DIALOG_FRAGMENT.setNegativeButtonCallback(() -> {
                CERTIFICATE_EVENT.setSSLTrustDialogState(EventPublisherEvent.TrustDialogState.NEGATIVE);
                LoggerUtil.log(LOG_TAG, "trustSSLCertificate cancel clicked");
                synchronized (CERTIFICATE_EVENT) {
                    // The chain is cleared inside the lock, so the woken thread finds no chain
                    // after a cancel.
                    CERTIFICATE_EVENT.setNCertificateChain(null);
                    CERTIFICATE_EVENT.notifyAll();
                    CALLBACK.dialogClosed(true);
                }
                ProgressIndicatorUtil.resume();
            });
            // The callback gets false when the dialog opens and true from whichever button closes
            // it. The progress indicator is paused while the dialog is up and resumed by either
            // button.
            CALLBACK.dialogClosed(false);
            ProgressIndicatorUtil.pause();
            SSL_TRUST_DIALOG_FRAGMENT.show(FRAGMENT_MANAGER, SSLTrustDialogFragment.TAG);
        });
        try {
            synchronized (CERTIFICATE_EVENT) {
                // wait here for user input
                LoggerUtil.log(LOG_TAG, "trustSSLCertificate Certificate verification failed. Waiting for user input");
                // wait releases the monitor, which lets the button callbacks enter their
                // synchronized blocks.
                CERTIFICATE_EVENT.wait();
                LoggerUtil.log(LOG_TAG, "trustSSLCertificate User input received. Continue trust manager");
            }
        } catch (Exception e) {
            // An interrupted wait, or any other exception here, is logged and rethrown unchecked,
            // so the caller does not continue as if the user had answered.
            LoggerUtil.log(LOG_TAG, "trustSSLCertificate: Exception on wait: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * dialogClosed(false) signals that the dialog was shown; dialogClosed(true) signals that the
     * user answered.
     */
    public interface SSLCertificateTrustDialogCallback {
        void dialogClosed(boolean dialogClosed);
    }

}
