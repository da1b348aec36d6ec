/*
 * Unregisters the device from the server in the background and reports the outcome through a
 * callback. onPreExecute shows a progress indicator. doInBackground picks a status from local
 * registration state, a health check and the unregister call. onPostExecute dismisses the
 * indicator and either reports success directly or, on any other status, shows an error toast and
 * a confirmation dialog whose answer decides the reported status. The URL, public key and
 * signatures given to the constructor are passed unchanged to both server calls.
 */
package com.pelnenor.registrationutils.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.pelnenor.commonutils.bo.NCheckResponseStatus;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.AsyncTaskExecutorService;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LoggerUtil;
import com.pelnenor.commonutils.util.ProgressIndicatorUtil;
import com.pelnenor.registrationutils.R;
import com.pelnenor.registrationutils.network.DeviceControllerUtil;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

public class UnregistrationTask extends AsyncTaskExecutorService<Void, Void, NCheckResponseStatus> {

    private static final String LOG_TAG = UnregistrationTask.class.getSimpleName();
    /**
     * Used for strings, the progress indicator and the dialog, and cast to Activity for the toast,
     * so it has to be an Activity.
     */
    private Context context;
    private String URL;
    private PublicKey publicKey;
    private HashMap<BigInteger, byte[]> signatures;
    private UnregistrationCompleteCallback callback;
    /**
     * Not read here except to be handed back unchanged in every callback call.
     */
    private boolean forceClose;

    @Override
    protected NCheckResponseStatus doInBackground(Void voids) {
        NCheckResponseStatus unregisterStatus;
        // Default result when the device is not registered locally; no server call is made in that
        // case.
        unregisterStatus = NCheckResponseStatus.DEVICE_NOT_REGISTERED;
        if (DeviceSettings.isRegistered()) {
            // Standalone mode never contacts the server and yields ERROR.
            if (!AppSettings.isStandaloneMode(context)) {
                try {
                    // A failed health check gives SYSTEM_ERROR without trying to unregister;
                    // otherwise the server's status code is the result.
                    if (DeviceControllerUtil.healthCheck(URL, publicKey, signatures)) {
                        unregisterStatus = DeviceControllerUtil.unRegisterUserDevice(URL,
                                publicKey, signatures).getStatusCode();
                    } else {
                        unregisterStatus = NCheckResponseStatus.SYSTEM_ERROR;
                    }
                } catch (SSLHandshakeException e) {
                    LoggerUtil.log(LOG_TAG, "Exception on health check: " + e);
                    unregisterStatus = NCheckResponseStatus.DEVICE_NOT_REGISTERED;
                }
            } else {
                unregisterStatus = NCheckResponseStatus.ERROR;
            }
        }
        LoggerUtil.log(LOG_TAG, "is registered " + DeviceSettings.isRegistered());
        LoggerUtil.log(LOG_TAG, "is standalone registered " + AppSettings.isStandaloneMode(context));
        LoggerUtil.log(LOG_TAG, "unregistration failed: " + unregisterStatus.name());
        return unregisterStatus;
    }

    @Override
    protected void onPostExecute(NCheckResponseStatus result) {
        ProgressIndicatorUtil.dismiss();
        if (result != NCheckResponseStatus.SUCCESS) {
            String errorMessage;
            // Each status other than SUCCESS maps to a message; for example, SOCKET_TIMEOUT gives
            // the cannot-connect text. ERROR from standalone mode and any unlisted status fall
            // through to the generic failure text.
            switch (result) {
                case DEVICE_NOT_REGISTERED:
                    errorMessage = context.getString(R.string.device_not_registered);
                    break;
                case SOCKET_TIMEOUT:
                    errorMessage = context.getString(R.string.can_not_connect_with_the_server);
                    break;
                case SYSTEM_ERROR:
                    errorMessage = context.getString(R.string.server_offline);
                    break;
                default:
                    errorMessage = context.getString(R.string.device_unregistration_failed);
                    break;
            }
            EventToast.showToast(EventToast.EventToastLevel.ERROR, errorMessage, (Activity) context);
            // The dialog is not cancelable, so only its buttons close it. Yes reports STATUS true
            // despite the failure, and no reports false.
            new AlertDialog.Builder(context).setTitle(R.string.confirmation_unregister_title)
                    .setMessage(context.getString(R.string.confirmation_unregister_desc, errorMessage))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, (DialogInterface dialog, int which) -> {
                        if (callback != null) {
                            callback.unregistrationCompleted(true, null, forceClose);
                        }
                    })
                    .setNegativeButton(android.R.string.no, (DialogInterface dialog, int which) -> {
                        if (callback != null) {
                            callback.unregistrationCompleted(false, null, forceClose);
                        }
                    })
                    .show();
            return;
        }
        // Success reports true without asking.
        if (callback != null) {
            callback.unregistrationCompleted(true, null, forceClose);
        }
    }

    /**
     * Nothing is validated. A null callback is allowed and is simply skipped when reporting.
     */
    public UnregistrationTask(Context context, final String URL, final PublicKey PUBLIC_KEY,
                              final HashMap<BigInteger, byte[]> SIGNATURES, final boolean FORCE_CLOSE,
                              final UnregistrationCompleteCallback CALLBACK) {
        this.context = context;
        this.URL = URL;
        this.publicKey = PUBLIC_KEY;
        this.signatures = SIGNATURES;
        this.callback = CALLBACK;
        this.forceClose = FORCE_CLOSE;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // A cancelled task still removes the progress indicator that onPreExecute showed, but
        // reports nothing to the callback.
        ProgressIndicatorUtil.dismiss();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown before doInBackground starts; dismissed in onPostExecute or onCancelled.
        ProgressIndicatorUtil.showProgressIndicator(context, null, context.getString(R.string.unregistering_device), false);
    }

    /**
     * STATUS true means unregistration succeeded or the user chose to go on after a failure.
     * ERROR_MESSAGE is null in every call here, and FORCE_CLOSED echoes the constructor flag.
     */
    public interface UnregistrationCompleteCallback {
        void unregistrationCompleted(final boolean STATUS, final String ERROR_MESSAGE, final boolean FORCE_CLOSED);
    }

}
