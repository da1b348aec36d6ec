package com.pelnenor.registrationutils.version4.network.util;

/**
 * BARE: the message is the object itself. WRAPPED: the object sits in an element named after the
 * method, its parts named after the parameters.
 */
public enum XmlFormat {
    BARE,
    WRAPPED
}
