package com.pelnenor.commonutils.bo;

/**
 * The product a device is registered for. Passed by name() in intents and as a Serializable in
 * fragment arguments.
 */
public enum Application {
    BIO_ATTENDANCE, VISITOR_CONTROL, VISITOR_CONTROL_LITE
}
