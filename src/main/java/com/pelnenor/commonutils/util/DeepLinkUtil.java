/*
 * Parses a deep-link Intent that launches the app into one of two registration requests. The URI
 * path selects registering an event or registering a device, and the required query parameters are
 * read under keys taken from string resources. The result is an ExplicitIntentData carrying the
 * type, a Bundle of values when validation passes, and otherwise a localized error message.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenor.commonutils.R;

public class DeepLinkUtil {
    /**
     * Uses DeepLinkType's simple name, so log lines are tagged "DeepLinkType".
     */
    private static final String LOG_TAG = DeepLinkType.class.getSimpleName();

    public enum DeepLinkType {
        REGISTER_DEVICE,
        REGISTER_EVENT,
        NONE
    }

    /**
     * Result holder: bundle is set only when a known path passed validation, error only when it
     * failed, and both stay null for an unknown path.
     */
    public static class ExplicitIntentData {
        private Bundle mBundle;
        private String mError;
        private DeepLinkType mType;

        public ExplicitIntentData(DeepLinkType type, Bundle bundle, String error) {
            mType = type;
            mBundle = bundle;
            mError = error;
        }

        public Bundle getBundle() {
            return mBundle;
        }

        public String getError() {
            return mError;
        }

        public DeepLinkType getType() {
            return mType;
        }
    }

    /**
     * App can handle registration events of two types. This function parses intent and returns
     * Intent DeepLinkType and parameters.
     *
     * @param intent intent launching the app
     */
    public static ExplicitIntentData getIntentData(Intent intent, Context context) {
        String error = null;
        Bundle bundle = null;
        DeepLinkType type = DeepLinkType.NONE;

        // Returns null, not an ExplicitIntentData, when there is no intent or no data URI.
        if(intent == null || intent.getData() == null) {
            return null;
        }
        try {
            Uri data = intent.getData();
            String path = data.getPath();
            // An empty path is treated as an event registration.
            if (path.length() == 0) path = "/registerevent";
            if (path.equals("/registerevent")) {
                type = DeepLinkType.REGISTER_EVENT;
                String empId = data.getQueryParameter(context.getString(R.string.register_event_data_key_emp_id));
                String eventType = data.getQueryParameter(context.getString(R.string.register_event_data_key_event_type));
                // A missing or empty event type is an error, while a missing employee id is stored
                // as an empty string.
                if (eventType == null) {
                    error = context.getString(R.string.paramter_missing,
                            context.getString(R.string.register_event_data_key_event_type));
                } else if (eventType.length() == 0) {
                    error = context.getString(R.string.paramter_missing,
                            context.getString(R.string.register_event_data_key_event_type));
                }
                if (error == null) {
                    bundle = new Bundle();
                    bundle.putString(context.getString(R.string.register_event_data_key_emp_id), (empId == null) ? "" : empId);
                    bundle.putString(context.getString(R.string.register_event_data_key_event_type), eventType);
                    LoggerUtil.log(LOG_TAG, "Intent type : " + type.name());
                    LoggerUtil.log(LOG_TAG, "Intent parameter SERVER_URL : " + empId);
                    LoggerUtil.log(LOG_TAG, "Intent parameter EVENT_TYPE : " + eventType);
                }
            } else if (path.equals("/registerdevice")) {
                type = DeepLinkType.REGISTER_DEVICE;
                String serverUrl = data.getQueryParameter(context.getString(R.string.register_device_url));
                if (serverUrl != null) serverUrl = serverUrl.replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", "");
                String token = data.getQueryParameter(context.getString(R.string.register_device_token));
                if (serverUrl == null) {
                    error = context.getString(R.string.paramter_missing, context.getString(R.string.register_device_url));
                } else if (serverUrl.length() == 0) {
                    error = context.getString(R.string.paramter_missing, context.getString(R.string.register_device_url));
                }
                // The token check runs after the URL check, so when both are missing the token
                // error replaces the URL error.
                if (token == null) {
                    error = context.getString(R.string.paramter_missing, context.getString(R.string.register_device_token));
                } else if (token.length() == 0) {
                    error = context.getString(R.string.paramter_missing, context.getString(R.string.register_device_token));
                }
                if (error == null) {
                    bundle = new Bundle();
                    bundle.putString(context.getString(R.string.register_device_url), serverUrl);
                    bundle.putString(context.getString(R.string.register_device_token), token);
                    LoggerUtil.log(LOG_TAG, "Intent type : " + type.name());
                    LoggerUtil.log(LOG_TAG, "Intent parameter SERVER_URL : " + serverUrl);
                    // The token value is masked in the log.
                    LoggerUtil.log(LOG_TAG, "Intent parameter TOKEN : ***");
                }
            } else {
                // An unknown path leaves type NONE with no bundle and no error.
                error = null;
            }
        } catch (Exception e) {
            LoggerUtil.log(LOG_TAG, "Exception in reading explicit data", e);
            error = context.getString(R.string.unidentified_error_occured, e.getClass().getSimpleName());
        } finally {
            // Returning from finally means the method always returns a result here and never lets
            // an exception escape.
            return new ExplicitIntentData(type, bundle, error);
        }
    }
}
