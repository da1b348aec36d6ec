package com.pelnenor.registrationutils.version4.network.util.dotNetType;

import com.pelnenor.registrationutils.version4.bo.internal.WrapObject;

import org.simpleframework.xml.Root;

/**
 * A BARE parameter holding several values; it is written like a WRAPPED message.
 */
@Root
public class ArrayObject extends WrapObject {
}
