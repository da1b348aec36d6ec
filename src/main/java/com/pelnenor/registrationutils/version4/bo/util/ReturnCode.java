package com.pelnenor.registrationutils.version4.bo.util;

/**
 * The server's &lt;Code&gt; of a reply; the text is read with valueOf, so the names are the wire names.
 */
public enum ReturnCode {
    Ok,
    Error,
    DeviceNotFound,
    DeviceNotActivated,
    UserNotFound,
    UNKNOWN_ERROR
}
