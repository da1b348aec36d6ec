package com.pelnenor.registrationutils.version4.network.util.dotNetType;

/**
 * Return type of a call whose ReturnValue is not read (only the Code counts).
 */
public class NullObject {
}
